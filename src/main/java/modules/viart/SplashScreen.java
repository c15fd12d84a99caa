package modules.viart;

import app.core.Graphics2;
import app.core.Screen;
import app.core.TextFont;
import app.svg.MviDocument;
import app.compat.AppUtil;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/* SplashScreen - splash screen */
public final class SplashScreen extends Screen
{
	/* Initialization */
	public SplashScreen()
	{
		// Full screen is set before the size queries below, so the layout uses the whole display.
		setFullScreen(true);

		// Preparation
		screenWidth = getScreenWidth();
		screenHeight = getScreenHeight();
		font = TextFont.getDefault();
		fontHeight = font.getHeight();
		// The bar is inset by half a font height on each side, e.g. 240 wide with a 16 font gives
		// a 224 bar at x 8.
		barWidth = screenWidth - fontHeight;
		barHeight = fontHeight / 2;
		barX = (screenWidth - barWidth) / 2;
		barY = screenHeight - fontHeight;
		// The corner arc is half the smaller bar side, so with an 8 high bar the radius is 4.
		arcRadius = Math.min(barWidth, barHeight) / 2;

		// Parameters
		step = 0;
		maxStep = 1;
		// The empty string marks the text as not default, so a key press before any reset calls
		// refreshDrawing, not stop.
		setText("");

		// Load and draw image
		try
		{
			// Load
			DataInputStream dis = new DataInputStream( AppUtil.openResource("/modules/viart/img/splash.mvi") );
			// The stream is closed only after a successful parse; on failure the catch below
			// leaves it open.
			MviDocument mvi = new MviDocument(dis);
			dis.close();

			// Scale
			mvi.fitToSize(screenWidth - (fontHeight << 1), screenHeight - (fontHeight << 1));

			// Background
			bgColor = mvi.getBackground();
			// The text colour is the background with its RGB bits inverted, e.g. 0x202020 gives
			// 0xDFDFDF.
			fgColor = bgColor ^ 0xffffff;

			// Render
			splashImage = Image.createImage(mvi.width, mvi.height);
			mvi.paint(splashImage.getGraphics(), 0, 0);

			// Center
			imageX = (screenWidth - splashImage.getWidth()) / 2;
			imageY = (screenHeight - splashImage.getHeight()) / 2;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			// On any load failure there is no image, and a black background is drawn with a white
			// (-1) foreground.
			bgColor = 0;
			fgColor = -1;
		}
	}

	/* Finish */
	public void finish(int step)
	{
		// The step argument is ignored; only maxStep changes, and the bar becomes step/8 of its
		// width.
		this.maxStep = 8;
		show();
	}

	/* Reset */
	public void reset(int _maxStep)
	{
		// A step of -1 is outside the bar range, so paint shows the text and key presses are
		// handled again.
		this.step = -1;
		this.maxStep = _maxStep;
		show();
	}

	/* Make next step */
	public void advance()
	{
		step++;
		show();
	}

	/* Set text to indicate download */
	public void setText(String text)
	{
		if(text != null)
		{
			this.text = text;
			textIsDefault = false;
		}
		else
		{
			this. text = '-' + Integer.toString(step) + '-';
			textIsDefault = true;
		}

		// The text is centred again on every change because its width depends on the new string.
		textX = (screenWidth - font.stringWidth(this.text)) / 2;
		// The text baseline sits above the bar by half the gap between the font and bar heights.
		textY = barY - (fontHeight - barHeight) / 2;
		show();
	}

	/* Key processing */
	public void onKeyPressed(int code)
	{
		// Exit once the progress is over
		if(step < 0 || step > maxStep)
		{
			// Stop if the default text is shown
			if(textIsDefault)
				ViartMain.stop();
			// Proceed
			else
				ViartMain.refreshDrawing();
		}
	}

	/* Draw screen */
	public void render(Graphics2 g)
	{
		// Background
		g.setColor(bgColor);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Image
		if(splashImage != null)
			g.drawImage(splashImage, imageX, imageY, 20);

		// Set parameters
		g.setColor(fgColor);

		// Progress bar
		if(step >= 0 && step <= maxStep)
			g.fillRoundRect(barX, barY, barWidth * step / maxStep, barHeight, arcRadius, arcRadius);
		// Text
		else
		{
			g.setFont(font);
			g.drawString(text, textX, textY, 20);
		}
	}

	private Image splashImage;                        // Image for drawing
	private int screenWidth, screenHeight;            // Screen width and height
	private int step;                                 // Download step
	private int maxStep;                              // Maximum step
	private TextFont font;                                // Font for drawing text
	private int barX, barY, barWidth, barHeight;      // Progress bar bounds
	private int bgColor, fgColor;                     // Background and foreground colors
	private int imageX, imageY;                       // Image coordinates
	private int fontHeight;
	private int textX, textY;
	private String text;
	private int arcRadius;
	private boolean textIsDefault;
}
