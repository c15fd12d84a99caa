package modules.viart;

import app.core.Graphics2;
import app.core.TextFont;
import app.compat.BaseCanvas;
import app.compat.Strings;
import app.ui.Palette;
import app.ui.SelectionListener;
import app.ui.Settings;
import app.ui.BouncingAnimation;

import java.util.Random;

/* ArtMenu - special helper menu for ViArt for demonstration purposes */
public final class ArtMenu extends BaseCanvas implements Runnable
{
	/* Generate random integer within the specified range. 0 to maximum. */
	private static int randomInt(int min, int max)
	{
		// The min argument is ignored. The shift clears the sign bit so the result is in 0..max-1,
		// and a max of 0 gives 0. A negative max can give a negative result.
		return max == 0 ? 0 : (random.nextInt() >>> 1) % max;
	}

	/* Initialization */
	public ArtMenu()
	{
		setFullScreen(true);

		// Get screen size
		screenWidth = getScreenWidth();
		screenHeight = getScreenHeight();

		// Initialize animation
		animation = new BouncingAnimation(1, 1, screenWidth - 2, screenHeight - 2);
		frameDelay = animation.getDelay();

		// Create fonts
		titleFont = TextFont.getFont(0, 0, 8);
		subtitleFont = TextFont.getFont(0, 0, 8);
		bigFont = TextFont.getFont(0, 0, 16);

		// Set title properties
		menuTop = bigFont.getHeight() + (subtitleFont.getHeight() << 1);
		// The title is centred on the big font; the subtitle is centred on its own font and placed
		// one big-font line lower.
		titlePositions[0] = (screenWidth - bigFont.stringWidth("VIArt")) / 2;
		titlePositions[1] = 0;
		titlePositions[2] = (screenWidth - subtitleFont.stringWidth("The Art of Vector Animation")) / 2;
		titlePositions[3] = bigFont.getHeight();

		// Set properties for selected item set
		selectedSet = 0;
		// For each item in the set
		itemBounds = new int[itemSets[selectedSet].length][6];
		// Start the selection form first command
		selectedIndex = 0;
	}

	/* Set listener to notify about selection */
	public void setListener(SelectionListener listener)
	{
		this.listener = listener;
	}

	/* Key processing */
	public void onKeyPressed(int code)
	{
		if(editing)
		{
			editing = false;
			// Key code 42 is '*' and 49 is '1', so '1' picks the first item of the set.
			if(code == 42)
			{
				ViartMain.setListener(this);
				return;
			}
			// Check for number keys starting from 1
			int index;
			if((index = (code - 49)) >= 0 && index < itemSets[selectedSet].length)
			{
				// Invoke handler with selected from set item
				if(listener != null)
					listener.onSelected(itemSets[selectedSet][index]);
			}
			// In editing mode any key ends editing, and the key is not also treated as navigation.
			return;
		}

		// Get action
		code = gameActionToKey(code);

		// Select item
		if(code == keyFire)
		{
			if(listener != null)
				listener.onSelected(itemSets[selectedSet][selectedIndex]);
		}
		// Move selection back
		else if(code == keyLeft || code == keyUp)
		{
			// Selection wraps around at both ends of the item set.
			if(--selectedIndex < 0)
				selectedIndex = itemSets[selectedSet].length - 1;
		}
		// Move selection forward
		else if(code == keyRight || code == keyDown)
		{
			if(++selectedIndex >= itemSets[selectedSet].length)
				selectedIndex = 0;
		}
		else if(code == 35)
			editing = !editing;

		// Reshuffle items
		if(animating && !Settings.animations)
			show();
	}

	/* Start animation */
	public void startAnimation()
	{
		// Calculate item heights
		int itemHeight = (screenHeight - menuTop) / itemSets[selectedSet].length;
		int lineHeight = titleFont.getHeight();

		// For each item in the set calculate text size, animation speed and starting position
		for(int i = 0; i < itemSets[selectedSet].length; i++)
		{
			int textW = titleFont.stringWidth(Strings.getString(this, itemSets[selectedSet][i]));
			// Each box is one line height wider than its text and 1.5 line heights tall; entries 4
			// and 5 hold the centred text origin.
			itemBounds[i][2] = textW + lineHeight;
			itemBounds[i][3] = lineHeight + lineHeight / 2;
			// Get a random vector
			itemBounds[i][0] = randomInt(0, screenWidth - itemBounds[i][2]);
			itemBounds[i][1] = menuTop + (itemHeight * i) + randomInt(0, itemHeight - (itemBounds[i][3]));
			itemBounds[i][4] = itemBounds[i][0] + (itemBounds[i][2] - textW) / 2;
			itemBounds[i][5] = itemBounds[i][1] + (itemBounds[i][3] - lineHeight) / 2;
		}

		animating = true;
		if(Settings.animations)
			(new Thread(this)).start();
	}

	/* Stop animation */
	public void stopAnimation()
	{
		animating = false;
	}

	/* The items are laid out and the animation runs while the menu is on screen */
	public void onShow()
	{
		startAnimation();
	}

	public void onHide()
	{
		stopAnimation();
	}

	/* Paint the menu */
	public void render(Graphics2 g)
	{
		// Clip to the screen
		g.setClip(0, 0, screenWidth, screenHeight);

		// Draw background
		g.setColor(Palette.colors[7]);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Draw animation
		if(Settings.animations)
		{
			g.setColor(Palette.colors[3]);
			animation.draw(g);
		}

		// Draw title
		g.setFont(bigFont);

		if(Settings.animations)
		{
			g.setColor(Palette.colors[7]);
			BouncingAnimation.drawOutlinedText(g, "VIArt", titlePositions[0], titlePositions[1]);
		}
		g.setColor(Palette.colors[0]);
		g.drawString("VIArt", titlePositions[0], titlePositions[1], 20);

		g.setFont(subtitleFont);
		if(Settings.animations)
		{
			g.setColor(Palette.colors[7]);
			BouncingAnimation.drawOutlinedText(g, "The Art of Vector Animation", titlePositions[2], titlePositions[3]);
		}
		g.setColor(Palette.colors[0]);
		g.drawString("The Art of Vector Animation", titlePositions[2], titlePositions[3], 20);

		// Draw items
		g.setFont(titleFont);
		for(int i = 0; i < itemSets[selectedSet].length; i++)
		{
			// Selected item
			if(i == selectedIndex)
			{
				g.setColor(Palette.colors[10]);
				g.fillRect(itemBounds[i][0], itemBounds[i][1], itemBounds[i][2], itemBounds[i][3]);

				g.setColor(Palette.colors[9]);
				g.drawString(Strings.getString(this, itemSets[selectedSet][i]), itemBounds[i][4], itemBounds[i][5], 20);
			}
			else
			{
				g.setColor( Palette.colors[7] );
				g.fillRect(itemBounds[i][0], itemBounds[i][1], itemBounds[i][2], itemBounds[i][3]);

				g.setColor( Palette.colors[0] );
				g.drawString( Strings.getString(this, itemSets[selectedSet][i]), itemBounds[i][4], itemBounds[i][5], 20 );
			}

			g.setColor(Palette.colors[3]);
			// The outline is one pixel smaller so it stays inside the filled box.
			g.drawRect(itemBounds[i][0], itemBounds[i][1], itemBounds[i][2] - 1, itemBounds[i][3] - 1);
		}
	}

	/* Animation thread */
	public void run()
	{
		try
		{
			// The loop ends at the first check after stopAnimation, at most one frame later.
			while(animating)
			{
				// Wait
				Thread.sleep(frameDelay);

				// Perform animation
				animation.step();

				show();
			}
		}
		catch(InterruptedException ie) {}
	}

	// Items for specific set
	private static int[][] itemSets = {
		{0, 1, 15, 8, 2, 4}
    };

	private TextFont titleFont;                  // Font for items
	private TextFont subtitleFont;

	private TextFont bigFont;                    // Big font
	private int screenWidth, screenHeight;       // Screen size
	private int menuTop;                         // Menu top coordinate
	private int[] titlePositions = new int[4];   // Title props

	private SelectionListener listener;          // Listener for selection events
	private int selectedSet;                     // Currently selected set of items
	private int[][] itemBounds;
	private int selectedIndex;
	private boolean editing;

	private BouncingAnimation animation;                   // Animation
	private boolean animating = false;                // Animation flag
	private long frameDelay;                     // Delay between two animation frames

	private static Random random = new Random();
}
