/*
 * ViartMain is a static hub for the drawing module: start3 builds the shared screens once and
 * reports progress on a splash screen, and the show methods configure one of those screens and
 * pass it to AppContext.screenManager. openDocument and saveDocument move an MviDocument between a
 * file and the editor canvas, and every load path also hands the new document to the history menu.
 * The export methods open the target, show an indefinite progress alert and start a task on a new
 * thread, then return at once. All state lives in static fields, so start3 must have run before
 * any other method, and stop clears most of that state when Settings.freeMemoryOnExit is set.
 */
package modules.viart;

import app.compat.Strings;
import app.util.zip.GzipOutputStream;
import app.core.PathNavigator;
import app.core.GifEncoder;
import app.core.Screen;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import app.svg.Effect;
import app.svg.Element;
import app.svg.Group;
import app.svg.Keyframe;
import app.svg.MviDocument;
import app.svg.PathPoint;
import app.svg.ImageItem2;
import app.ui.AppContext;
import app.ui.ColorEditor;
import app.ui.ColorPicker;
import app.ui.ListScreen;
import app.ui.ListingCanvas;
import app.ui.ProgressAlert;
import app.ui.Settings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class ViartMain
{
	/**
	 * The editor canvas whose current document, read through getGrid, is what the save and export
	 * methods write.
	 */
	protected static ShapeEditorCanvas document;

	private static ArtMenu navigator;
	private static ListScreen menu;
	private static FileBrowser selector;
	private static EditorMenu history;
	/**
	 * drawing, transformer, keyframeForm, effectForm and toolPanel are not built by start3 but on
	 * demand by their show methods, and stop does not clear them.
	 */
	private static ParamForm drawing;
	private static ChunkEditor transformer;
	private static SettingsForm keyframeForm;
	private static ModelEditorForm effectForm;
	private static ColorPicker colorPicker;
	private static ColorEditor colorEditor;
	private static SettingsForm2 toolPanel;
	protected static TextBox nameBox;
	/**
	 * Set by showNameBox: 1 gives a .svg or .svgz name, 2 .png, 3 .gif and any other value .mvi.
	 */
	protected static int exportFormat;

	/**
	 * Written by setCurrentPath and not read in this class.
	 */
	protected static String currentPath;

	/**
	 * Once set, a second start3 call returns at once; only stop resets it, and only when memory is
	 * freed on exit.
	 */
	private static boolean started = false;
	public static void start3()
	{
		if(started) { return; }
		started = true;

		SplashScreen splash = new SplashScreen();
		// The count given matches the eight advance calls below, one after each screen is built.
		splash.finish(8);
		splash.setText(Strings.getString(ViartMain.class.getName(),88));
		AppContext.screenManager.show(splash);

		try
		{
			document = new ShapeEditorCanvas();
			splash.advance();

			// A single listener instance handles both the art menu and the name box's commands.
			FileBrowserListener c = new FileBrowserListener();
			navigator = new ArtMenu();
			navigator.setListener(c);
			splash.advance();
			
			menu = new ListScreen();
			splash.advance();

			// The file browser and the history menu are both built on the shared list screen, so
			// each use of the list rebuilds its items.
			selector = new FileBrowser(new PathNavigator(),ViartMain.menu);
			splash.advance();

			history = new EditorMenu(menu);
			splash.advance();

			colorEditor = new ColorEditor();
			splash.advance();

			colorPicker = new ColorPicker();
			splash.advance();

			// Maximum length 256, and constraint 0 is TextField.ANY in MIDP, so any text is
			// accepted.
			nameBox = new TextBox(Strings.getString(ViartMain.class.getName(),48),"",256,0);
			nameBox.addCommand(new Command(Strings.getString(ViartMain.class.getName(),7),Command.OK,1));
			nameBox.addCommand(new Command(Strings.getString(ViartMain.class.getName(),239),Command.ITEM,2));
			nameBox.addCommand(new Command(Strings.getString(ViartMain.class.getName(),9),Command.BACK,3));
			nameBox.setCommandListener(c);
			splash.advance();

			updateCommands();
			Thread.sleep(100);
			splash.reset(-1);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			splash.setText(null);
			splash.reset(-1);
		}
	}

	public static void stop()
	{
		// State is dropped only when memory is freed on exit, so the next call to start3 rebuilds
		// every screen. Otherwise the existing screens are kept for reuse.
		if(Settings.freeMemoryOnExit)
		{
			started = false;

			document = null;
			navigator = null;
			menu = null;
			selector = null;
			history = null;
			colorEditor = null;
			colorPicker =null;
			nameBox = null;
		}

		// Runs whether or not the state was freed.
		ListingCanvas.showPath(AppContext.fileList,AppContext.currentEntry);
	}

	public static void updateCommands()
	{
		// Both settings are the inverse of compact mode. This must run after colorPicker and
		// document exist, so start3 calls it last.
		colorPicker.setGradientsVisible(!Settings.compactLayout);
		document.setPreviewEnabled(!Settings.compactLayout);
	}

	public static void refreshDrawing()
	{
		AppContext.screenManager.show(navigator);
	}

	public static void setListener(Screen aScr)
	{
		// Opens the file manager's main menu over the given screen, which it returns to.
		AppContext.menuScreen.setMode(0);
		AppContext.menuScreen.pendingScreen = aScr;
		AppContext.screenManager.show(AppContext.menuScreen);
	}

	public static void showOptions()
	{
		OptionsEditor opt = new OptionsEditor();
		opt.show(AppContext.screenManager.currentScreen());
	}

	public static void showEditor(boolean aCaution)
	{
		// The null is cast to pick the MviDocument overload of setGrid; whatever getGrid then
		// returns goes to history and the transform tool, and if that is null the previously built
		// transform tool is shown.
		if(aCaution)
		{
			document.setGrid((MviDocument)null);
			history.setProject(document.getGrid());
			showTransformTool(document.getGrid());
			return;
		}

		AppContext.screenManager.show(document);
	}

	public static void setDocumentFlag(boolean v)
	{
		document.setScaled(v);
	}

	public static void setDocumentLayer(Group g)
	{
		document.setSelection(g);
	}

	public static void setDocumentStyle(Element e)
	{
		document.setTool(e);
	}

	public static void showColorTool(CommandListener listener,int strI,boolean always)
	{
		// selectColor is always called first, even when always is true; the picker appears only
		// when it returns false and always is false, otherwise the colour editor is shown.
		if(!colorEditor.selectColor(strI) && !always)
		{
			colorPicker.setColor(strI);
			colorPicker.setCommandTarget(listener);
			AppContext.screenManager.show(colorPicker);
		}
		else
		{
			colorEditor.setListener(listener);
			AppContext.screenManager.show(colorEditor);
		}
	}

	public static void showColorPicker(CommandListener listener,int strI)
	{
		colorPicker.setColor(strI);
		colorPicker.setCommandTarget(listener);
		AppContext.screenManager.show(colorPicker);
	}

	public static void showToolPanel(boolean reset)
	{
		// Without an earlier call with reset true, toolPanel is still null here.
		if(reset)
		{
			toolPanel = new SettingsForm2();
			toolPanel.refreshFields();
		}

		AppContext.screenManager.show(toolPanel);
	}

	public static void showHistoryItem(int pos)
	{
		history.refresh(pos);
		// history draws into the shared list screen, so the list is what gets shown.
		AppContext.screenManager.show(menu);
	}

	/**
	 * A null argument reuses the previously built form. If no form was ever built, a null screen
	 * is shown. The keyframe, effect and transform forms work the same way.
	 */
	public static void showStyleTool(Element aE)
	{
		if(aE != null)
		{
			drawing = new ParamForm();
			drawing.showSettings(aE);
		}

		AppContext.screenManager.show(drawing);
	}

	public static void showKeyframeForm(Keyframe aF,MviDocument aT)
	{
		if(aF != null && aT != null)
		{
			keyframeForm = new SettingsForm();
			keyframeForm.loadSettings(aF,aT);
		}

		AppContext.screenManager.show(keyframeForm);
	}

	public static void showEffectForm(Effect aE)
	{
		if(aE != null)
		{
			effectForm = new ModelEditorForm();
			effectForm.loadModel(aE);
		}

		AppContext.screenManager.show(effectForm);
	}

	public static void showTransformTool(MviDocument aT)
	{
		if(aT != null)
		{
			transformer = new ChunkEditor();
			transformer.load(aT);
		}

		AppContext.screenManager.show(transformer);
	}

	public static void showFileMenu(CommandListener listener,boolean shapes,boolean effects,boolean filters,int strI)
	{
		menu.setTitle(Strings.getString(ViartMain.class.getName(),11));
		menu.setSubtitle(Strings.getString(ViartMain.class.getName(),10),false);
		// The list's previous item listener is dropped first, so that it does not add its own
		// commands while the items are rebuilt.
		menu.setListener(null);
		menu.clearItems();
		// The commands of the list's previous use are dropped before OK and Cancel are added.
		menu.updateCommands();

		if(shapes)
		{
			// Index ranges of shapeNames: 2 to 33 are shapes, 34 to 58 effects, 59 to the end
			// filters; 0 and 1 are never listed.
			for(int i = 2; i < 34;i ++)
			{
				menu.appendItem(Element.shapeNames[i]);
			}
		}

		if(effects)
		{
			for(int i = 34; i < 59;i ++)
			{
				menu.appendItem(Element.shapeNames[i]);
			}
		}

		if(filters)
		{
			for(int i = 59; i < Element.shapeNames.length;i ++)
			{
				menu.appendItem(Element.shapeNames[i]);
			}
		}

		// strI indexes the built list, not shapeNames: with only effects listed, shapeNames[34] is
		// at list index 0.
		menu.setSelectedIndex(strI);
		menu.show();
		menu.addCommand(new Command(Strings.getString(ViartMain.class.getName(),7),Command.OK,1));
		menu.addCommand(new Command(Strings.getString(ViartMain.class.getName(),9),Command.CANCEL,2));
		menu.setCommandListener(listener);
		AppContext.screenManager.show(menu);
	}

	public static void showFileSelector(StringListener listener)
	{
		// The browser fills the shared list screen, so the list rather than the browser is shown;
		// the second argument is 0 here, 1 in showOpenBrowser and 2 in showSaveBrowser.
		selector.show(listener,0);
		AppContext.screenManager.show(menu);
	}

	public static void showOpenBrowser()
	{
		selector.show(null,1);
		AppContext.screenManager.show(menu);
	}

	public static void showSaveBrowser()
	{
		selector.show(null,2);
		AppContext.screenManager.show(menu);
	}

	public static void showNameBox(String aWrap,int format)
	{
		// aWrap must not be null, since endsWith is called on it. With format 0, "pic" becomes
		// "pic.mvi".
		exportFormat = format;
		
		if(format == 1)
		{
			// Only the .svgz ending is checked here, so "a.svg" becomes "a.svg.svgz".
			if(OptionsEditor.compressSvg)
			{
				// An extension is appended only if it is missing, so "a.svg" stays as it is, while
				// "a" becomes "a.svg", or "a.svgz" when compressSvg is set.
				if(!aWrap.endsWith(".svgz")) { aWrap += ".svgz"; }
			}
			else
			{
				if(!aWrap.endsWith(".svg")) { aWrap += ".svg"; }
			}
		}
		else if(format == 2)
		{
			if(!aWrap.endsWith(".png")) { aWrap += ".png"; }
		}
		else if(format == 3)
		{
			if(!aWrap.endsWith(".gif")) { aWrap += ".gif"; }
		}
		else
		{
			if(!aWrap.endsWith(".mvi")) { aWrap += ".mvi"; }
		}

		nameBox.setString(aWrap);
		AppContext.screenManager.show(nameBox);
	}

	public static void setCurrentPath(String path)
	{
		ViartMain.currentPath = path;
	}

	// Builds a document with one picture per readable image in the folder, one frame each.
	private static void loadImageFolder(String path)
	{
		try
		{
			String tempPath;
			FileHandle connection;
			Image img;
			InputStream is;
			Enumeration entries,files;
			Vector fileCache;
			int width = 0,height = 0;

			// The folder is listed and closed before any file in it is read.
			connection = (FileHandle)ResourceLoader.openConnection("file:///" + path);
			entries = PathNavigator.sortEntries(connection.list());
			connection.close();

			// On a null listing the current document is left untouched.
			if(entries == null) { return; }

			fileCache = new Vector();

			while(entries.hasMoreElements())
			{
				try
				{
					// path is expected to end with "/", as openDocument only calls this for such
					// paths; entries ending in "/" are subfolders and are skipped.
					tempPath = path + entries.nextElement();

					if(!tempPath.endsWith("/"))
					{
						is = ResourceLoader.openInputStream("file:///" + tempPath);
						// Each image is decoded only to measure it; any file that fails to open or
						// decode is dropped silently by the inner catch and is never added to
						// fileCache.
						img = Image.createImage(is);
						is.close();

						// The size grows only when both sides are larger: after 100x50, an 80x120
						// image keeps 100x50 because 80 is not more than 100.
						if(img.getWidth() > width && img.getHeight() > height)
						{
							width = img.getWidth();
							height = img.getHeight();
						}

						fileCache.addElement(tempPath);
					}
				}
				catch(Throwable t)
				{
				}
			}

			files = fileCache.elements();
			MviDocument viart = new MviDocument();
			viart.setDesignSize(width,height);
			document.setGrid(viart);
			history.setProject(viart);
			document.setScaled(OptionsEditor.scaleImages);

			Group layer = new Group();
			viart.addLayer(layer);

			ImageItem2 picture;

			while(files.hasMoreElements())
			{
				picture = new ImageItem2();
				// Same picture setup as the single-image branch of openDocument.
				picture.setProperty(files.nextElement(),30,-1);
				picture.setProperty(new Integer((OptionsEditor.scaleImages ? 4 : 0)),29,-1);
				picture.setProperty(new Double(1),4,-1);
				picture.setProperty(new Double(1),5,-1);
				picture.allocate();
				layer.addChild(picture);

				// Each picture gets two keyframes, at the current frame and the next, with the
				// point's coordinates swapped between them.
				picture.addKeyframe(new Keyframe(new PathPoint(0.0,1.0),0,viart.currentFrame,viart.currentFrame,4),true);
				picture.addKeyframe(new Keyframe(new PathPoint(1.0,0.0),0,viart.currentFrame + 1,viart.currentFrame + 1,4),true);

				// The end frame grows by one and the current frame moves on for each picture.
				viart.setEndFrame(viart.getEndFrame() + 1);
				viart.nextFrame();
			}

			viart.seekFrame(0);
			// With three images and a starting end frame of e, the loop leaves e+3 and this leaves
			// e+2.
			viart.setEndFrame(viart.getEndFrame() - 1);

			showTransformTool(viart);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	public static void openDocument(String path)
	{
		DataInputStream dis = null;
		FileHandle connection = null;

		try
		{
			connection = (FileHandle)ResourceLoader.openConnection("file:///" + path);
			dis = connection.openDataInput();
			// A file that the MviDocument constructor cannot parse with an IOException falls
			// through to the image fallback below.
			document.setGrid(new MviDocument(dis));
			history.setProject(document.getGrid());
			dis.close();
			connection.close();
			showEditor(false);
		}
		catch(IOException e)
		{
			// dis or connection may still be null if opening failed; the resulting exception is
			// swallowed.
			try { dis.close(); connection.close(); }
			catch(Exception r) { }

			// Not a readable document: open it as an image folder or a single image
			if(path.endsWith("/"))
			{
				loadImageFolder(path);
			}
			else
			{
				try
				{
					MviDocument viart = new MviDocument();
					// The canvas and history are changed only after the image decodes, so an
					// unreadable file leaves the current document in place and shows nothing.
					Image img = Image.createImage(ResourceLoader.openInputStream("file:///" + path));
					viart.setDesignSize(img.getWidth(),img.getHeight());
					document.setGrid(viart);
					history.setProject(viart);
					document.setScaled(OptionsEditor.scaleImages);

					Group layer = new Group();
					viart.addLayer(layer);

					ImageItem2 picture = new ImageItem2();
					picture.setProperty(path,30,-1);
					picture.setProperty(new Integer((OptionsEditor.scaleImages ? 4 : 0)),29,-1);
					picture.setProperty(new Double(1),4,-1);
					picture.setProperty(new Double(1),5,-1);
					picture.allocate();
					layer.addChild(picture);

					showEditor(false);
				}
				catch(IOException r)
				{
				}
			}
		}
	}

	public static void saveDocument(String path)
	{
		try
		{
			FileHandle connection = (FileHandle)ResourceLoader.openConnection("file:///" + path);

			if(connection.exists())
			{
				// An existing file is emptied first, so a shorter save leaves no trailing bytes
				// from the old content.
				connection.truncate(0);
			}
			else
			{
				connection.create();
			}

			DataOutputStream dos = connection.openDataOutput();
			document.getGrid().save(dos);
			dos.close();
			connection.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		// Runs even when the save failed.
		refreshDrawing();
	}

	public static void exportSvg(String path)
	{
		PrintStream svgg;
		MviDocument viart;
		ProgressAlert progress;
		String version;
		FileHandle connection;

		try
		{
			viart = document.getGrid();
			connection = (FileHandle)ResourceLoader.openConnection("file:///" + path);

			if(connection.exists())
			{
				connection.truncate(0);
			}
			else
			{
				connection.create();
			}

			if(OptionsEditor.compressSvg)
			{
				// The gzip wrapper matches the .svgz name that showNameBox gives when compressSvg
				// is set.
				svgg = new PrintStream(new GzipOutputStream(connection.openOutput()));
			}
			else
			{
				svgg = new PrintStream(connection.openOutput());
			}

			progress = new ProgressAlert(Strings.getString(ViartMain.class.getName(),103),
										 Strings.getString(ViartMain.class.getName(),105),
										 null,AlertType.WARNING);
			progress.setMaximum(-1);
			AppContext.screenManager.show(progress);

			// getAppProperty returns null when the property is absent, and string concatenation
			// then writes "null".
			version = "Generated-By: VIArt v" + AppContext.midlet.getAppProperty("MIDlet-Version");

			// svgg and connection are not closed here; both are handed to the task, and this
			// method returns while it runs.
			ControllerExportTask task = new ControllerExportTask(viart,svgg,version,progress,connection);
			new Thread(task).start();
		}
		catch(IOException e) { e.printStackTrace(); }
	}

	public static void exportPng(String path)
	{
		DataOutputStream pngg;
		ProgressAlert progress;
		FileHandle connection;

		try
		{
			Image img = document.getPreviewImage();
			// A null preview image aborts before any file is created or truncated.
			if(img == null) { return; }

			connection = (FileHandle)ResourceLoader.openConnection("file:///" + path);
			if(connection.exists())
			{
				connection.truncate(0);
			}
			else
			{
				connection.create();
			}

			pngg = connection.openDataOutput();

			progress = new ProgressAlert(Strings.getString(ViartMain.class.getName(),104),
										 Strings.getString(ViartMain.class.getName(),105),
										 null,AlertType.WARNING);
			progress.setMaximum(-1);
			AppContext.screenManager.show(progress);

			ImageExportTask task = new ImageExportTask(img,pngg,progress,connection);
			new Thread(task).start();
		}
		catch(IOException e) { e.printStackTrace(); }
	}

	public static void exportPngFrames(String path)
	{
		MviDocument viart;
		Graphics canvas;
		Image img;
		String dirPath;
		FileHandle fc;
		ProgressAlert progress;
		
		try
		{
			img = document.getPreviewImage();
			if(img == null) { return; }

			viart = document.getGrid();
			canvas = img.getGraphics();

			// path names a folder, created if absent; the task gets the folder path along with the
			// preview image and its Graphics.
			fc = (FileHandle)ResourceLoader.openConnection("file:///" + path);
			if(!fc.exists())
			{
				fc.makeDirectory();
			}

			fc.close();
			dirPath = path;

			progress = new ProgressAlert(Strings.getString(ViartMain.class.getName(),104),
										 Strings.getString(ViartMain.class.getName(),105),
										 null,AlertType.WARNING);
			progress.setMaximum(-1);
			AppContext.screenManager.show(progress);

			FrameExportTask task = new FrameExportTask(viart,progress,canvas,dirPath,img);
			new Thread(task).start();
		}
		catch(IOException e) { e.printStackTrace(); }
	}

	public static void exportAnimatedGif(String path)
	{
		MviDocument viart;
		Graphics canvas;
		Image img;
		FileHandle connection;
		OutputStream aniGif;
		GifEncoder gifEnc;
		int loopCount;
		ProgressAlert progress;

		try
		{
			img = document.getPreviewImage();
			if(img == null) { return; }

			viart = document.getGrid();
			canvas = img.getGraphics();

			connection = (FileHandle)ResourceLoader.openConnection("file:///" + path);
			if(connection.exists())
			{
				connection.truncate(0);
			}
			else
			{
				connection.create();
			}

			progress = new ProgressAlert(Strings.getString(ViartMain.class.getName(),128),
										 Strings.getString(ViartMain.class.getName(),105),
										 null,AlertType.WARNING);
			progress.setMaximum(-1);
			AppContext.screenManager.show(progress);

			loopCount = viart.getLoopCount();
			// Loop count mapping: -1 becomes 0, 0 becomes 1, and a positive value such as 5 stays
			// 5.
			if(loopCount < 0)
			{
				loopCount = 0;
			}
			else if(loopCount == 0)
			{
				loopCount = 1;
			}

			aniGif = connection.openOutput();
			// With optimisedPalette set, the encoder gets a null palette instead of the editor's
			// palette.
			gifEnc = new GifEncoder(aniGif,(OptionsEditor.optimisedPalette ? null : ColorEditor.palette),
									viart.getBackground(),img.getWidth(),img.getHeight(),loopCount);

			AnimationExportTask task = new AnimationExportTask(viart,progress,canvas,gifEnc,img,aniGif,connection);
			new Thread(task).start();
		}
		catch(IOException e) { e.printStackTrace(); }
	}
}
