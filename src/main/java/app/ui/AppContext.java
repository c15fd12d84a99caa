/*
 * Starts, restarts and shuts down the application, and holds the shared screens and managers in
 * static fields for the rest of the UI. The constructor wires the host's display into the display
 * manager, alerts, error log and resource loader. initialize then runs a staged startup behind a
 * splash screen: settings, encodings, color scheme, keymap and locale, and, only for view modes
 * below 2, the modules, fonts, icons and screens. showMainScreen picks the first screen by view
 * mode. On exit, settings are saved; when archives are mounted, a separate thread running run
 * unmounts them before the host is told it is destroyed.
 */
package app.ui;

import app.compat.AppUtil;
import app.compat.BaseCanvas;
import app.compat.Codec;
import app.compat.Refresher;
import app.compat.Strings;
import app.core.AppHost;
import app.core.CacheStore;
import app.core.DisplayManager;
import app.core.ErrorLog;
import app.core.GameCanvas;
import app.core.ImageTools;
import app.core.IntOperation;
import app.core.KeepAlive;
import app.core.ModuleRegistry;
import app.core.ProgressHost;
import app.core.Screen;
import app.core.TextFont;
import app.core.provider.PathUtils;
import app.core.provider.ResourceLoader;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main Player class.
 */
public final class AppContext implements Runnable
{
  /** Host MIDlet */
  public static AppHost midlet;
  
  /**
   * Shared navigation strings; showMainScreen hands currentEntry to the file list when view mode 1
   * starts.
   */
  public static String currentFolder = "";
  public static String currentEntry = "";
  public static String bufferReturnFolder = "";
  public static String bufferReturnName = "";
  
  /** File list */
  public static FileBrowser fileList;
  /**
   * Created by showInfo on its first call and reused for every later call.
   */
  private static FilterListScreen infoScreen;
  /** Menu */
  public static MenuScreen menuScreen;
  /** Display manager */
  public static DisplayManager screenManager;
  /** Panel manager */
  public static SlotList panelManager;
  /** Wait screen */
  public static ListingCanvas waitScreen;
  /** Memory monitor */
  public static MemoryMonitorScreen memoryMonitor;
  /**
   * Created by showDialog and showData on first use; each later call resets the same instance and
   * only changes its return target.
   */
  private static ColorListScreen dialogScreen;
  private static DataScreen dataScreen;
  /** Accelerometer */
  public static IntOperation accelerometer;
  
  /** Prevents repeated initialization */
  private boolean shutdownStarted;
  /**
   * Non-null only while the unmount thread started by requestExit is running; requestExit checks
   * it so a second request does not start another thread.
   */
  private Thread shutdownThread;
  
  /** Set some static structures. */
  public AppContext(AppHost m)
  {
    System.out.println(new StringBuffer().append("Starting with loader ")
        .append(m.getClass().getName()).append("...").toString());
    midlet = m;
    Display display = m.getDisplay();
    // The display manager must exist before ErrorLog.setNavigator and ProgressHost.setManager
    // below, which receive it; Screen draws on the manager's canvas.
    Screen.setDisplay((screenManager = new DisplayManager(display)).getScreenCanvas());
    ProgressAlert.setDisplay(display);
    GameCanvas.setDisplay(display);
    ErrorLog.setApp(m);
    ErrorLog.setNavigator(screenManager);
    ProgressHost.setManager(screenManager);
    ResourceLoader.setFileSystem(midlet.getStorageRoot());
  }

  public final void restart()
  {
    // Settings are written before the guard is cleared, so the following initialize reloads what
    // the running session last had.
    saveSettings();
    shutdownStarted = false;
    initialize();
  }
  
  /** Sets timer. Load options. Load module and start. */
  public final void initialize()
  {
    // The guard stays set after a failed start as well, so only restart can run startup again.
    if (shutdownStarted)
      return;
    shutdownStarted = true;
    long t = System.currentTimeMillis();
    
    // Module data and memory from an earlier run are released first, which matters when restart
    // calls this again.
    ModuleRegistry.clear();
    MemoryUtil.releaseMemory();

    SplashScreen loader = new SplashScreen();
    // The splash progress is sized for 30 stages; each nextStep advances it, and getCounter later
    // reports how many completed, which is also the stage passed to ErrorLog.logStop on failure.
    loader.reset(30);
    loader.finishStep(0);
    screenManager.show(loader);
    try
    {
      setBusy(true);
      SplashScreen ldr = loader;
      ldr.startMeasure("Loading options");
      Settings.loadSettings();
      
      if (Settings.viewMode == 2)
      {
        // When the host reports it is paused, mode 2 drops to the lightest settings and disables
        // the cache.
        if (midlet.isPaused())
        {
          Settings.simpleGraphics = true;
          Settings.animationSpeed = 0.0f;
          Settings.smoothGradients = false;
          Settings.splashShown = false;
          Settings.memoryWarningLevel = 0;
          Settings.fastCodePages = false;
          Settings.freeMemoryOnExit = true;
          
          CacheStore.cacheEnabled = false;
        }
        String s;
        if ((s = midlet.getAppProperty("Error-Log")) != null)
        {
          // Only the directory part of the log path is created, up to and including the last
          // slash: for "logs/err.txt" that is "logs/".
          FileUtil.createDirectories(s.substring(0, s.lastIndexOf('/') + 1));
          ErrorLog.setLogPath(s);
        }

        if ((s = midlet.getAppProperty("Temp-Dir")) != null)
        {
          FileUtil.createDirectories(s);
          ResourceLoader.setRootPath(s);
        }
      }

      ldr.nextStep();
      ldr.startMeasure("Loading images");
      PlayerUiTheme.initLayout(Settings.simpleGraphics);
      loader.renderSplash();

      ldr.nextStep();
      ldr.startMeasure("Loading codepages");
      Codec.loadTables(Settings.fastCodePages);
      ldr.nextStep();
      ldr.startMeasure("Setting up encodings");
      String s;
      if ((s = midlet.getAppProperty("Default-Encoding")) != null)
        Codec.defaultEncoding = Codec.encodingIndex(s);
      ldr.nextStep();
      
      // In mode 2 the application properties win and the codec's encodings are copied into the
      // settings; other modes push the saved archive encoding into the codec instead.
      if (Settings.viewMode == 2)
      {
        if ((s = midlet.getAppProperty("Archive-Encoding")) != null)
          Codec.archiveEncoding = Codec.encodingIndex(s);
        Settings.textEncoding = Codec.defaultEncoding;
        Settings.archiveEncoding = Codec.archiveEncoding;
      }
      else
        Codec.archiveEncoding = Settings.archiveEncoding;
      ldr.nextStep();
      ldr.startMeasure("Loading passwords");
      Settings.loadProfile();

      ldr.nextStep();
      ldr.startMeasure("Parsing color scheme list");
      Palette.load();
      ldr.nextStep();
      ldr.startMeasure("Loading color scheme");
      // -1 means no scheme is selected; a scheme that fails to load is logged with code 67 and
      // startup continues.
      if (Settings.colorScheme != -1)
      {
        try { Palette.loadStyle(Settings.colorScheme); } 
        catch (Exception e) { ErrorLog.logError(67, e); }
      }

      ldr.nextStep();
      ldr.startMeasure("Parsing keymap list");
      BaseCanvas.loadKeymap();
      ldr.nextStep();
      ldr.startMeasure("Loading keymap");
      // applyKeymap returns the index actually applied, which is stored back so the settings match
      // the keymap in use.
      Settings.keymapIndex = BaseCanvas.applyKeymap(Settings.keymapIndex, Settings.keyRotation);
      // Without a saved key map (a first start) the keys get their default actions.
      if (!Refresher.sortedEntries().hasMoreElements())
        Refresher.registerDefaults();
      ldr.nextStep();
      ldr.startMeasure("Parsing locale list");
      Strings.loadLanguages();
      ldr.nextStep();
      // With no saved language, the first name in Strings.langNames that prefixes the lower-cased
      // platform locale is chosen: "en-us" matches "en". If none matches, the language stays
      // empty.
      if (Settings.language.length() == 0) 
      {
        if ((s = System.getProperty("microedition.locale")) != null)
        {
          s = s.toLowerCase();
          for (int i = 0; i < Strings.langNames.length; ++i)
          {
            if (s.startsWith(Strings.langNames[i].toLowerCase()))
            {
              Settings.language = Strings.langNames[i];
              break;
            }
          }
        }
      }
      ldr.nextStep();
      ldr.startMeasure("Loading locale");
      // A failing language falls back to "en", logged with code 69; if English fails too, that is
      // logged with code 70 and startup goes on.
      try
      {
        Strings.setLanguage(Settings.language);
      } 
      catch (Exception e)
      {
        ErrorLog.logError(69, e);
        Settings.language = "en";
        try
        {
          Strings.setLanguage("en");
        }
        catch (Exception ex)
        {
          ErrorLog.logError(70, ex);
        }
      }
      ldr.nextStep();
      
      GameCanvas.setVibration(Settings.vibrationTime);
      
      // Only modes 0 and 1 build modules and screens; in mode 2, fileList, panelManager and the
      // other screens are not created here.
      if (Settings.viewMode < 2)
      {
        SplashScreen ldc = loader;
        ldc.startMeasure("Parsing module list");
        ModuleRegistry.loadModules();
        ldc.nextStep();
        ldc.startMeasure("Parsing type list");
        ModuleRegistry.loadTypes();
        ldc.nextStep();
        ldc.startMeasure("Parsing group list");
        ModuleRegistry.loadGroups();
        ldc.nextStep();
        ldc.startMeasure("Parsing options list");
        ModuleRegistry.loadOptions();
        ldc.nextStep();
        ldc.startMeasure("Loading options for modules");
        ModuleRegistry.initModules();
        ldc.nextStep();
        ldc.startMeasure("Loading fonts");
        MemoryUtil.loadFonts(ldc);
        ldc.nextStep();
        ldc.startMeasure("Loading module icons");
        ModuleRegistry.loadImages(ldc, Settings.simpleGraphics);
        ldc.nextStep();
        ldc.startMeasure("Loading system icons");
        PlayerUiTheme.initIcons(ldc, Settings.simpleGraphics);
        ldc.nextStep();
        ldc.startMeasure("Initializing wait screen");
        waitScreen = new ListingCanvas();
        ldc.nextStep();
        ldc.startMeasure("Initializing menu");
        menuScreen = new MenuScreen();
        ldc.nextStep();
        ldc.startMeasure("Initializing file list");
        fileList = new FileBrowser();
        ldc.nextStep();
        ldc.startMeasure("Initializing panel manager");
        panelManager = new SlotList(screenManager, 10);
        ldc.nextStep();
        // Saved panels are restored only with rememberPanels on, but the step advances either way
        // so the counter stays aligned with the total.
        if (Settings.rememberPanels)
          panelManager.load();
        ldc.nextStep();
        ldc.startMeasure("Initializing memory monitor");
        memoryMonitor = new MemoryMonitorScreen();
        memoryMonitor.setUpdateInterval(Settings.pollInterval);
        memoryMonitor.setThreshold(Settings.memoryWarningLevel);
        memoryMonitor.requestRefresh(true);
        ldc.nextStep();
        ldc.startMeasure("Initializing accelerometer");
        // A host without an accelerometer gets a ZeroFunction, so after this step accelerometer is
        // not null.
        if ((accelerometer = midlet.getAccelerometer()) == null)
          accelerometer = new ZeroFunction();
        ldc.nextStep();
        ldc.startMeasure("Initializing progress bar");
        // Warning alert with no timeout that shows progress, registered with ProgressHost for
        // later long operations.
        ProgressAlert progressBar = new ProgressAlert(
            Strings.getString(null, 64), 
            Strings.getString(null, 63), 
            null, AlertType.WARNING);
        progressBar.setTimeout(Alert.FOREVER);
        progressBar.setShowProgress(true);
        ProgressHost.setDisplayable(progressBar);
        ldc.nextStep();
        ImageTools.clearCache();
        // parseIntOr and floatOrDefault supply 0 and 1.0 as fallbacks. Cell and margin sizes are
        // multiples of the default font height: a 16-pixel font with Pointer-Cell-Width 1.5 gives
        // stepX 24, and the int cast drops fractions.
        BaseCanvas.offsetX = AppUtil.parseIntOr(
            midlet.getAppProperty("Pointer-Translate-X"), 0);
        BaseCanvas.offsetY = AppUtil.parseIntOr(
            midlet.getAppProperty("Pointer-Translate-Y"), 0);
        float th = TextFont.getDefault().getHeight();
        BaseCanvas.stepX = (int) (th * AppUtil.floatOrDefault(midlet
            .getAppProperty("Pointer-Cell-Width"), 1.0f));
        BaseCanvas.stepY = (int) (th * AppUtil.floatOrDefault(midlet
            .getAppProperty("Pointer-Cell-Height"), 1.0f));
        BaseCanvas.bottomMargin = (int) (th * AppUtil.floatOrDefault(midlet
            .getAppProperty("Pointer-Soft-Height"), 1.0f));
        ldc.nextStep();
      }
      else
        loader.finishStep(loader.getTotal());
      
      setBusy(false);
      System.out.println(new StringBuffer(Integer.toString(loader.getCounter()))
          .append(" of ").append(Integer.toString(loader.getTotal()))
          .append(" load stages passed in ").append(System
              .currentTimeMillis() - t).append(" ms").toString());
      // A non-default profile needs confirmation, blocking in waitForResult; declining asks the
      // host to destroy the application.
      if (!Settings.profileName.equals(Settings.defaultProfileName))
      {
        ConfirmForm confirm = new ConfirmForm(
            Strings.getString(null, 417), Settings.profileName);
        screenManager.show(confirm);
        if (!confirm.waitForResult())
          destroyApp();
      }
      
      showMainScreen();
    }
    catch (Throwable e)
    {
      // Any Throwable stops startup; the stage counter tells how far loading got, and the error
      // screen gets no screen to return to.
      ErrorLog.logStop(loader.getCounter(), e);
      ErrorLog.getInstance().setReturnTarget((Object) null);
    }
  }

  /** Shows the start screen for the current mode. */
  public static void showMainScreen()
  {
    PlayerUiTheme.splashImage = null;

    // Each branch uses only objects that initialize creates for that mode: mode 2 needs no
    // modules, while modes 1 and 0 rely on fileList and panelManager.
    if (Settings.viewMode == 2)
    {
      screenManager.show(new PreferencesForm());
    }
    else if (Settings.viewMode == 1)
    {
      // The file list is loaded as mode 0 leaves it, for the modules run from the menu to return to.
      fileList.loadDirectory(currentEntry);
      screenManager.show(new MainMenu());
    }
    else
    {
      panelManager.restoreSlot(panelManager.getCurrent());
    }
  }

  /** Toggles busy flags. */
  public static void setBusy(boolean state)
  {
    // && binds tighter than ||: backlightMode 1 always keeps alive, and 2 keeps alive only while
    // busy.
    KeepAlive.setKeepAlive(Settings.backlightMode == 1 
                        || Settings.backlightMode == 2 && state);
  }

  /** Shows alert. */
  public static void showAlert(String head, String msg, AlertType icon, int t, Object returnState)
  {
    ProgressAlert a = new ProgressAlert(head, msg, PlayerUiTheme.getAlertIcon(icon), icon);
    a.addCommand(new Command(Strings.getString(null, 40), Command.OK, 0));
    a.setTimeout(t);
    // A null returnState returns to whatever is on screen when the alert is shown.
    screenManager.showTimed(a, returnState != null ? returnState : screenManager.currentScreen());
  }

  /** Shows the dialog screen. */
  public static void showDialog(Object returnState)
  {
    if (dialogScreen == null)
      dialogScreen = new ColorListScreen();
    dialogScreen.reload();
    dialogScreen.returnScreen = returnState;
    screenManager.show(dialogScreen);
  }

  /** Shows the data screen. */
  public static void showData(Object returnState)
  {
    if (dataScreen == null)
      dataScreen = new DataScreen();
    dataScreen.reset();
    dataScreen.returnScreen = returnState;
    screenManager.show(dataScreen);
  }
  
  /** Shows information panel. */
  public static void showInfo()
  {
    if (infoScreen == null)
      infoScreen = new FilterListScreen();
    infoScreen.open();
  }
  
  /** Pauses the player. */
  public static void pauseApp()
  {
    midlet.notifyPaused();
  }

  /** Unloads contents. */
  public static void destroyApp()
  {
    try
    {
      // With false the host may refuse by throwing MIDletStateChangeException; that refusal is
      // ignored and the application keeps running.
      midlet.destroyApp(false);
    }
    catch (MIDletStateChangeException e) {}
  }
  
  /**
   * Handles close request.
   * 
   * @param silent shutdown execution even for mounted archives
   */
  public final void requestExit(boolean silent) throws MIDletStateChangeException
  {
    // Settings are saved on every path, even when the exit is then refused or repeated.
    saveSettings();
    if (silent)
    {
      // A silent exit ends at once, without unmounting archives.
      midlet.notifyDestroyed();
      return;
    }
    if (shutdownThread == null)
    {
      if (PathUtils.hasMounts())
      {
        shutdownThread = new Thread(this);
        shutdownThread.start();
      }
      else
        midlet.notifyDestroyed();
    }
    // Every non-silent request ends here, so the caller sees the exit as refused; the real
    // shutdown comes through notifyDestroyed, either just above or from the unmount thread.
    throw new MIDletStateChangeException();
  }

  /**
   * Saves settings and module state.
   */
  private static void saveSettings()
  {
    System.out.print("Saving settings...");
    Settings.saveSettings();
    Settings.saveProfile();
    Settings.saveRecentFiles();
    Settings.saveShortcuts();

    ModuleRegistry.saveModules();
    FileStore.saveStore();
    MimeTypes.saveEntries();

    // panelManager is null before the full setup; otherwise the current slot is stored before the
    // list is saved, so the visible panel's state is kept.
    if (panelManager != null)
    {
      panelManager.saveSlot(panelManager.getCurrent());
      panelManager.save();
    }
    System.out.println(" done");
  }

  /**
   * Gracefully closes containers and invokes MIDlet finish routine.
   */
  public final void run()
  {
    System.out.print("Closing containers...");
    try
    {
      PathUtils.unmountAll();
    }
    catch (IOException e)
    {
      // Unmount failures are logged with code 136 and the exit still goes ahead.
      ErrorLog.logError(136, e);
    }
    System.out.println(" done");
    
    // Cleared before notifyDestroyed so requestExit no longer sees an unmount in progress.
    shutdownThread = null;
    midlet.notifyDestroyed();
  }
}
