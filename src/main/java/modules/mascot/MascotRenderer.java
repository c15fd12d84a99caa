/*
 * Shows one MascotCapsule figure on a full-screen canvas kept as a single shared instance. The
 * viewer modules call load, and render rebuilds the model and view matrices from the rotation,
 * scale and pan fields on each paint. Keys edit those fields, start or stop the animation thread,
 * or hand playlist moves to PlaybackTask. The animating flag is shared by the key handler, run and
 * PlaybackTask, and clearing it is how a running animation loop ends.
 */
package modules.mascot;

import app.core.Carousel;
import app.core.Graphics2;
import app.core.TextFont;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import app.compat.AppUtil;
import app.compat.BaseCanvas;
import app.compat.Strings;

import app.ui.AppContext;
import app.ui.PlayerUiTheme;
import app.ui.Settings;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *  Class to render a MascotCapsule object in 3D interactively.
 */
public final class MascotRenderer extends BaseCanvas implements Runnable
{
	private ActionTable	actionTable;
	/**
	 * viewTrans receives the camera lookAt and is then multiplied by modelTrans; tempTrans is
	 * scratch space for building one factor at a time.
	 */
	private AffineTrans modelTrans, viewTrans, tempTrans;
	private Effect3D	effect;
	private Figure		figure;
	private FigureLayout figureLayout;
	private Graphics3D	graphics = null;
	private Texture		texture;
	private Vector3D	cameraPos, cameraTarget, cameraUp;
	private Light		light;
	private Vector3D	lightDirection;
	private boolean		lightOn;
	private int			width, height;
	private boolean		skipKeyRelease = true;
	private int			handledKey;
	private boolean		animating;
	private int			centerX, centerY;
	private int			initialZoom, unitScale, nearClip;
	/**
	 * Rotations use 4096 per full turn, as the info line's rotation * 360 / 4096 shows; key
	 * handling keeps rotationX and rotationY within 0 to 4095.
	 */
	private int			rotationX, rotationY, rotationZ;
	/**
	 * Fixed-point scale where 4096 means 1.0; the three axes are always set to the same value.
	 */
	private int			scaleX, scaleY, scaleZ;
	private int			panX, panY, panZ;
	private int			lightIntensity;
	private int			ambientIntensity;
	private int			frameCount, frameStep, frameIndex = 0;
	private boolean		fineMode = false;
	private boolean		showInfo = true;
	private String		fileName = "";
	private TextFont	font;
	private Thread		animThread;
	private Carousel	playlist;
	/**
	 * Close sets this to -1 so the next load allocates a new panel id; its starting value is 0.
	 */
	private int			playerId;
	private static MascotRenderer	instance;

	public static final MascotRenderer	getInstance()
	{
		if (instance == null)
			instance = new MascotRenderer();
		return instance;
	}

	public static final byte[] loadBytes( final String path )
		throws IOException
	{
		String			prefixedName;
		FileHandle		fin;
		InputStream		in;
		byte[]			data;
		int				total;

		prefixedName = "file:///" + path;
		fin = (FileHandle)ResourceLoader.openWithMode( prefixedName, 1 );

		// The array has exactly the reported file size, and the loop keeps reading because one
		// read may fill only part of it; for an empty file a single zero-length read ends the
		// loop.
		data = new byte[ (int)fin.getFileSize() ];
		in = fin.openInput();
		total = 0;
		do
		{
			total += in.read( data, total, data.length - total );
		} while (total < data.length);
		in.close();
		fin.close();

		return data;
	}

	/**
	 *  @param data		texture data
	 */
	public final void setTexture( byte[] data )
	{
		// Only figures built by a later load pick up the texture, since load reads this field when
		// it creates the Figure.
		if (data != null)
			texture = new Texture( data, true );
		else
			texture = null;
	}

	public MascotRenderer()
	{
		setFullScreen( true );
		resetView();
		ambientIntensity = 2048;
		lightIntensity = 4096;
		lightDirection = new Vector3D( -3511, 731, 878 );

		initialZoom = 1;
		unitScale = 4096;
		nearClip = 682;
		cameraPos = new Vector3D( 0, 120, 500 );
		cameraTarget = new Vector3D( 0, 0, -2000 );
		cameraUp = new Vector3D( 0, 4096, 0 );

		width = getScreenWidth();
		centerX = width / 2;
		height = getScreenHeight();
		centerY = height / 2;

		font = TextFont.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	}

	private final void	resetView()
	{
		scaleX = scaleY = scaleZ = 4096;
		panX = panY = panZ = 0;
		rotationX = rotationY = rotationZ = 0;
	}

	/**
	 *  Display 3D object.
	 *  @param action	null		simply render the <code>data</code>
	 */
	public final void	load( byte[] data, byte[] action, String name )
	{
		int				v;
		ActionTable		at;
		Texture			tex;
		Figure			fig;
		Effect3D		e3d;
		FigureLayout	layout;
		AffineTrans		at1, at2, at3;
		Light			light;

		// A panel id is allocated only after close has set playerId to -1; the panel then gets
		// this canvas and the playlist's current item, and is selected.
		if (playerId < 0)
		{
			playerId = AppContext.panelManager.allocateId();
		}
		AppContext.panelManager.setItem( this, playerId );
		// Without a playlist set by setPlaylist, one is created here before it is dereferenced.
		if (playlist == null)
			playlist = new Carousel( name );
		AppContext.panelManager.setPath( playerId, playlist.currentItem() );
		AppContext.panelManager.select( playerId );

		// extract the filename from the path
		v = name.lastIndexOf('/');
		// Keeps the text after the last slash for the info line, for example "a/b/c.x" gives
		// "c.x"; without a slash v is -1 and the whole name is kept.
		fileName = name.substring(v + 1);

		playlist.setCurrent( name );

		// create the MascotCapsule object
		fig = new Figure( data );

		// bind a texture, if available
		tex = texture;
		if (tex != null)
			fig.setTexture( tex );

		// create the effect object
		e3d = new Effect3D( null, 0, true, null );

		// create the FigureLayout to display the object
		layout = new FigureLayout();

		at1 = new AffineTrans();
		at2 = new AffineTrans();
		at3 = new AffineTrans();

		light = new Light( lightDirection, lightIntensity, ambientIntensity );

		if (action != null)
		{
			at = new ActionTable( action );
			frameCount = at.getNumFrames( 0 );
		}
		else
		{
			at = null;
			frameCount = 0;
		}
		// One frame step is 1 percent of the action's frames, for example 250 frames give a step
		// of 2; under 100 frames the step is 0, so keys 7 and 9 leave the frame unchanged and the
		// info line shows 0.
		frameStep = frameCount / 100;
		frameIndex = 0;

		this.figure = fig;
		effect 	= e3d;
		figureLayout = layout;
		viewTrans = at1;
		modelTrans		= at2;
		tempTrans	= at3;
		this.light = light;
		actionTable	= at;
		graphics = new Graphics3D();

		show();
	}

	public final void	setPlaylist( Carousel playlist )
	{
		this.playlist = playlist;
	}

	public final void	render( final Graphics2 g2 )
	{
		g2.setColor( PlayerUiTheme.imgBackColor );
		g2.setClip( 0, 0, width, height );

		Graphics		g = g2.getGraphics();

		if (graphics != null)
		{
			graphics.bind( g );
			if (lightOn)
				effect.setLight( light );
			else
				effect.setLight( null );

			// change viewing matrix
			figureLayout.setParallelSize( 800, 800 );
			figureLayout.setCenter( centerX, centerY );

			// scale, rotate, translate
			modelTrans.setIdentity();

			modelTrans.rotationX( rotationX );
			tempTrans.setIdentity();
			tempTrans.rotationY( rotationY );
			modelTrans.mul( tempTrans );

			// Multiplying by this diagonal matrix scales each axis after the X then Y rotation,
			// for example scaleX 5120 stretches X by 1.25.
			tempTrans.set( scaleX, 0, 0, 0,
				0,  scaleY, 0,  0,
				0, 0,  scaleZ, 0 );
			modelTrans.mul( tempTrans );

			// The translation column is written after the multiplications, so the pan is neither
			// rotated nor scaled, and the Z translation is always 0.
			modelTrans.m03 = panX;
			modelTrans.m13 = panY;
			modelTrans.m23 = 0; 

			// set camera angle
			viewTrans.lookAt( cameraPos, cameraTarget, cameraUp );

			viewTrans.mul( modelTrans );
			figureLayout.setAffineTrans( viewTrans );

			// update action frame
			if (actionTable != null)
				figure.setPosture( actionTable, 0, frameIndex );

			graphics.renderFigure( figure, 0, 0, figureLayout, effect );

			graphics.flush();
			graphics.release( g );
		}

		// print statuses
		if (showInfo)
		{
			if (PlayerUiTheme.bottomBackground != null)
				g2.drawImage( PlayerUiTheme.bottomBackground, 0, height, Graphics.BOTTOM | Graphics.LEFT );

			g2.setFont( font );
			g2.setColor( PlayerUiTheme.playFore1Color );
			g2.drawString( fileName, width / 2,
				height - PlayerUiTheme.uiBottomHeight + PlayerUiTheme.uiBottomVSpace,
				Graphics.HCENTER | Graphics.TOP );

			// For example scaleX 5120 shows "1.25", rotationY 1024 shows "90", panX 41 shows
			// "1.0", and frameIndex 100 with frameStep 2 shows "50"; the Z rotation and Z pan
			// entries are always 0.
			String[] values = new String[] {
						AppUtil.formatDouble( scaleX / 4096.0, 2 ),
						AppUtil.formatDouble( scaleY / 4096.0, 2 ),
						AppUtil.formatDouble( scaleZ / 4096.0, 2 ),
						AppUtil.formatDouble( rotationX * 360.0 / 4096, 0 ),
						AppUtil.formatDouble( rotationY * 360.0 / 4096, 0 ),
						AppUtil.formatDouble( 0 / 4096.0, 0 ),
						AppUtil.formatDouble( panX * 100 / 4096.0, 1 ),
						AppUtil.formatDouble( panY * 100 / 4096.0, 1 ),
						AppUtil.formatDouble( 0 / 4096.0, 1 ),
						frameStep > 0 ? Integer.toString(frameIndex / frameStep) : "0" };
			g2.setColor( PlayerUiTheme.playFore2Color );
			g2.drawString( Strings.getStringArgs( this, 3, values ),
				width / 2, height - PlayerUiTheme.uiBottomVSpace, Graphics.BOTTOM | Graphics.HCENTER );
		}
	}

	/**
	 * A press is handled only while skipKeyRelease is set; after a release it is consumed once, so
	 * a key seen on release is not handled a second time on the next press. The release of a key
	 * whose press was handled is not handled again.
	 */
	public final void	onKeyPressed( int keyCode )
	{
		keyCode = gameActionToKey( keyCode );
		if (skipKeyRelease)
		{
			handleKey( keyCode );
			handledKey = keyCode;
		}
		else
			skipKeyRelease = true;
	}

	public final void	onKeyReleased( int keyCode )
	{
		keyCode = gameActionToKey( keyCode );
		// Trace: press A is handled and recorded, so release A is skipped; the release clears
		// skipKeyRelease, so the next press B is only consumed, and release B is handled because
		// handledKey was reset to 0.
		skipKeyRelease = false;
		if (keyCode != handledKey)
			handleKey( keyCode );
		handledKey = 0;
	}

	/**
	 * Close, back, fire and the arrow keys return at once; every other key edits view or frame
	 * state and falls through to show. Playlist moves run PlaybackTask on a new thread, since it
	 * waits for the animation thread to end.
	 */
	private final void	handleKey( int keyCode )
	{
		// Close stops the animation loop and clears playlist; a later load without setPlaylist
		// makes a new one for its file.
		if (keyCode == edgeKeyRight)
		{
			animating = false;

			playlist.stopWorkers();
			playlist = null;

			AppContext.panelManager.removeCurrent();
			playerId = -1;

			if (Settings.freeMemoryOnExit)
				instance = null;
			return;
		}
		else if (keyCode == altKeyB)
		{
			// Back selects the previous panel but keeps playlist and playerId, so a later load
			// reuses them.
			animating = false;

			AppContext.panelManager.select( AppContext.panelManager.getPrevious() );
			return;
		}
		else if ((keyCode == keyFire) ||
			(keyCode == altKeyA))
		{
			// Stopping only clears the flag so run leaves its loop, while starting always makes a
			// new Thread on this canvas.
			if (animating)
				animating = false;
			else
			{
				animating = true;
 				animThread = new Thread( this );
				animThread.start();
			}
			return;
		}
		else if ((keyCode == keyDown) ||
			(keyCode == keyRight))
		{
			// execute the action in a new Thread
			new Thread( new PlaybackTask(this, this, +1) ).start();
			return;
		}
		else if ((keyCode == keyUp) ||
			(keyCode == keyLeft))
		{
			// execute the action in a new Thread
			new Thread( new PlaybackTask(this, this, -1) ).start();
			return;
		}
		else if (keyCode == Canvas.KEY_NUM4)
		{
			// In fine mode keys 4, 6, 2 and 8 pan by 20 units; otherwise they rotate by 40 and
			// wrap, for example rotationY 20 minus 40 gives -20, stored as 4076.
			if (fineMode)
				panX += 20;
			else
			{
				rotationY -= 40;
	
				if (rotationY < 0)
					rotationY += 4096;
			}
		}
		else if (keyCode == Canvas.KEY_NUM6)
		{
			if (fineMode)
				panX -= 20;
			else
			{				
				rotationY += 40;
	
				if (rotationY >= 4096)
					rotationY -= 4096;
			}
		}
		else if (keyCode == Canvas.KEY_NUM2)
		{
			if (fineMode)
				panY -= 20;
			else
			{
				rotationX -= 40;
	
				if (rotationX < 0)
					rotationX += 4096;
			}
		}
		else if (keyCode == Canvas.KEY_NUM8)
		{
			if (fineMode)
				panY += 20;
			else
			{				
				rotationX += 40;
	
				if (rotationX >= 4096)
					rotationX -= 4096;
			}
		}
		else if (keyCode == Canvas.KEY_NUM5)
		{
			resetView();
		}
		else if (keyCode == Canvas.KEY_STAR)
		{
			fineMode = !fineMode;
		}
		else if (keyCode == Canvas.KEY_POUND)
		{
			showInfo = !showInfo;
		}
		else if (keyCode == Canvas.KEY_NUM0)
		{
			lightOn = !lightOn;
		}
		else if (keyCode == Canvas.KEY_NUM1)
		{
			// scale 12.5%
			int i = (scaleX >>> 3);
			// The step is one eighth of scaleX, for example 4096 shrinks to 3584; forcing it to at
			// least 1 keeps scales under 8 changing.
			if (i <= 0) i = 1;

			int scale = scaleX - i;
			scaleX = scale;
			scaleY = scale;
			scaleZ = scale;
		}
		else if (keyCode == Canvas.KEY_NUM3)
		{
			// scale 12.5%
			int i = (scaleX >>> 3);
			if (i <= 0) i = 1;

			int scale = scaleX + i;
			scaleX = scale;
			scaleY = scale;
			scaleZ = scale;
		}
		else if (keyCode == Canvas.KEY_NUM7)
		{
			frameIndex -= frameStep;
			if (frameIndex < 0)
				frameIndex = 0;
		}
		else if (keyCode == Canvas.KEY_NUM9)
		{
			frameIndex += frameStep;
			if (frameIndex > frameCount)
				frameIndex = frameCount;
		}
		show();
	}

	/**
	 *  Animation thread.
	 */
	public final void	run()
	{
		// create an animated change of rotation angles
		if (actionTable != null)
		{
			// Each loop advances half a frame step, at least 1, and wraps to frame 0 after passing
			// frameCount.
			int step = frameStep / 2;
			if (step <= 0) step = 1;

			while (animating)
			{
				frameIndex += step;
				if (frameIndex > frameCount)
					frameIndex = 0;
 				show();
				// serviceRepaints finishes the requested paint before the next step and yield lets
				// other threads run; the loop ends once animating is cleared.
				serviceRepaints();
				Thread.yield();
			}
		}
		else
		{
			// Without an action table the figure spins: each loop takes the next X and Y angles
			// from an app.core.Settings started at the current rotation.
			app.core.Settings angleX = new app.core.Settings( 0, 8192, rotationX, 512, 4096 );
			app.core.Settings angleY = new app.core.Settings( 0, 8192, rotationY, 512, 4096 );
	
			while (animating)
			{
				// execute the action
				rotationX = angleX.next();
				rotationY = angleY.next();
				show();
				serviceRepaints();
				Thread.yield();
			}
		}
	}

	/**
	 * These package-level accessors let PlaybackTask read and change the private animation and
	 * playlist state; the setters return the value given so a call can be chained, as in
	 * setAnimThread(...).start().
	 */
	static boolean	isAnimating( MascotRenderer renderer )
	{
		return renderer.animating;
	}

	static boolean	setAnimating( MascotRenderer renderer, boolean animating )
	{
		renderer.animating = animating;
		return animating;
	}

	static Thread	getAnimThread( MascotRenderer renderer )
	{
		return renderer.animThread;
	}

	static Carousel	getPlaylist( MascotRenderer renderer )
	{
		return renderer.playlist;
	}

	static int	getPlayerId( MascotRenderer renderer )
	{
		return renderer.playerId;
	}

	static Thread	setAnimThread( MascotRenderer renderer, Thread animThread )
	{
		renderer.animThread = animThread;
		return animThread;
	}
}
