/*
 * Shows one bitmap or vector image full screen and lets the user rotate, fit, pan, step through
 * animation frames and move between neighbouring files. Module entry points get the shared
 * instance, may pass it a Carousel, then call loadImage or loadVector. Each load resets state,
 * registers the view as a panel, wraps the decoded data in an ImageSource (a placeholder when
 * decoding fails) and runs computeLayout, whose pan, thumbnail and display sizes are then read by
 * render and handleKey. Key events go either to the ItemSelector menu, whose choices return
 * through onSelected, or to handleKey. A Timer with FrameTask plays vector frames, and an optional
 * thread polls the accelerometer while the view is shown.
 */
package modules.image;

import app.compat.AppUtil;
import app.compat.BaseCanvas;
import app.compat.Strings;
import app.core.Carousel;
import app.core.Graphics2;
import app.core.TextFont;
import app.core.provider.ResourceLoader;
import app.svg.MviDocument;
import app.ui.AppContext;
import app.ui.ItemSelector;
import app.ui.Palette;
import app.ui.PlayerUiTheme;
import app.ui.SelectionListener;
import app.ui.Settings;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * View which displays bitmap and vector images.
 */
public final class ImageView extends BaseCanvas implements SelectionListener, Runnable {

    /************************** User interface. **************************/
    
    /**
     * The image to be manipulated and displayed
     */
    private ImageSource source = null;
    /**
     * The currently loaded image type
     */
    private int sourceType;
    /**
     * Whether the image is turned by 90 or 270 degrees
     */
    private boolean rotated;
    /**
     * Sprite transform used to draw the image
     */
    private int transform;

    /******************** Custom integrated image control ********************/

    /**
     * Whether the image was resized to fit the screen
     */
    private boolean scaled;
    /**
     * Whether the image information screen is visible
     */
    private boolean showInfo = true;
    /**
     * Image size
     */
    private int imageWidth, imageHeight;
    /**
     * Displayed image size
     */
    private int displayWidth, displayHeight;
    /**
     * Image aspect ratio
     */
    private double aspectRatio;

    /**
     * Size of the canvas
     */
    private int canvasWidth, canvasHeight;
    /**
     * Canvas aspect ratio
     */
    private double screenAspect;
    /**
     * Image x and y position
     */
    private int panX, panY;
    /**
     * Image file name
     */
    private String fileName = "";
    /**
     * Error or warning to display 
     */
    private String errorText = null;
    /**
     * Text drawing font
     */
    private TextFont textFont;
    /**
     * Horizontal pan step; zero when the image is scaled
     */
    private int panStepX;
    /**
     * Vertical pan step; zero when the image is scaled
     */
    private int panStepY;

    /**
     * Thumbnail image x and y position
     */
    private int thumbX, thumbY;
    /**
     * Thumbnail image size
     */
    private int thumbWidth, thumbHeight;

    /**
     * Visible image rectangle x and y position
     */
    private int viewX, viewY;
    /**
     * Visible image rectangle size
     */
    private int viewWidth, viewHeight;
    
    // plays vector animations
    private Timer timer = null;
    // keeps the accelerometer thread polling while shown
    private boolean running;
    /**
     * -1 means no panel slot is held; reset allocates one on demand and keeps reusing it, and the
     * exit key sets it back to -1 after removing the panel.
     */
    private int panelId;

    // Current file and its neighbours
    private Carousel mediaFile;

    // set on key press; key releases are ignored while unset
    private boolean keyArmed = true;

    /************************** Input handling **************************/

    // Number of consecutive repeats for current key
    private int repeatCount;
    // Item selector
    private ItemSelector selector;

    /************************** Module entry point **************************/

    private static ImageView instance;

    /**
     * Created on first use. It is cleared on exit when Settings.freeMemoryOnExit is set, so the next
     * open builds a fresh view.
     */
    public static ImageView getInstance() {
        if (instance == null) {
            instance = new ImageView();
        }
        return instance;
    }

    /**
     * Constructs a new ImageView.
     */
    public ImageView() {
        // The canvas size is captured once, at construction, and every later layout uses it; for
        // example, a 240x320 screen gives screenAspect 0.75.
        setFullScreen(true);
        canvasWidth = getScreenWidth();
        canvasHeight = getScreenHeight();
        screenAspect = (double) canvasWidth / (double) canvasHeight;

        // get text drawing font
        textFont = TextFont.getFont(0, 0, 8);
        
        // construct item selector
        selector = new ItemSelector(menuItems, menuKeys, enabledKeys);
        // Menu choices made in the selector come back to this view through onSelected.
        selector.setListener(this);

        panelId = -1;
    }

    public final void setMediaFile(Carousel mediaFile) {
        this.mediaFile = mediaFile;
    }

    /************************** Internal methods. **************************/
    
    /**
     * Resets the object for new file.
     */
    private void reset() {
        // cancel old timer
        if (timer != null) {
            // Stops playback of the previous animation so its FrameTask no longer advances a
            // source that is about to be replaced.
            timer.cancel();
            timer = null;
        }
        
        sourceType = 0;
        source     = null;
        
        // The panel id is allocated only once and reused for later files, so moving between files
        // keeps the same panel.
        if (panelId < 0) {
            panelId = AppContext.panelManager.allocateId();
        }
        AppContext.panelManager.setItem(this, panelId);
        
        // mediaFile must be non-null here: reset runs before setFileName, so it relies on a
        // Carousel passed in through setMediaFile or kept from an earlier load.
        AppContext.panelManager.setPath(panelId, mediaFile.currentItem());
        AppContext.panelManager.select(panelId);
    }
    
    private void setFileName(String filename) {
        // Keeps only the part after the last slash for display: for "a/b/c.png" lastIndexOf gives
        // 3, so fileName becomes "c.png"; with no slash, -1 + 1 = 0 keeps the whole string.
        this.fileName = filename.substring(filename.lastIndexOf('/') + 1);
        // When no Carousel was supplied, one is built from this path, so moving to the next or
        // previous file still works.
        if (mediaFile == null) {
            mediaFile = new Carousel(filename);
        }
        mediaFile.setCurrent(filename);
    }

    /**
     * Updates the view to match the current image.
     */
    private void computeLayout() {
        this.panX = this.canvasWidth;
        this.panY = this.canvasHeight;
        
        // These are read before any setSize call, so imageWidth and imageHeight keep the unscaled
        // size that the info line shows.
        imageWidth = source.getWidth();
        imageHeight = source.getHeight();
        
        // Mode 0 and unknown values draw the image unturned, modes 1 to 3 turn it by a fixed
        // angle, and modes 4 and 5 turn only landscape images; rotated marks a quarter turn, which
        // swaps width and height further down.
        switch (ImageOptions.scaleMode) {
          case 1:
            // Rotate 90 degrees
            rotated = true;
            transform = Sprite.TRANS_ROT90;
            break;
          case 2:
            // Rotate 180 degrees
            rotated = false;
            transform = Sprite.TRANS_ROT180;
            break;
          case 3:
            // Rotate 270 degrees
            rotated = true;
            transform = Sprite.TRANS_ROT270;
            break;
          case 4:
            // Rotate landscape images by 90 degrees
            if (imageWidth > imageHeight) {
                rotated = true;
                transform = Sprite.TRANS_ROT90;
            } else {
                rotated = false;
                transform = 0;
            }
            break;
          case 5:
            // Rotate landscape images by 270 degrees
            if (imageWidth > imageHeight) {
                rotated = true;
                transform = Sprite.TRANS_ROT270;
            } else {
                rotated = false;
                transform = 0;
            }
            break;
          default:
            rotated = false;
            transform = 0;
        }
        
        // Scale image
        if (ImageOptions.fitToScreen) {
            // Fits the image into the canvas while keeping its ratio. With a 240x320 canvas and a
            // 1000x500 image (ratio 2): unturned, 2 > 0.75 so the size becomes 240x120;
            // quarter-turned, the comparison is against 1/0.75 = 1.33, and 2 > 1.33 gives 320x160,
            // which after turning fills 160x320.
            aspectRatio = (double) imageWidth / (double) imageHeight;
            if (rotated) { // quarter turn
                if (aspectRatio > (1.0 / screenAspect)) {
                    source.setSize(canvasHeight, (int) ((double) canvasHeight / aspectRatio));
                } else {
                    source.setSize((int) ((double) canvasWidth * aspectRatio), canvasWidth);
                }
            } else { // no quarter turn
                if (aspectRatio > screenAspect) {
                    source.setSize(canvasWidth, (int) ((double) canvasWidth / aspectRatio));
                } else {
                    source.setSize((int) ((double) canvasHeight * aspectRatio), canvasHeight);
                }
            }
        }
        // The size is read back after setSize; for a BitmapSource, setSize has already replaced
        // the bitmap with a scaled copy.
        displayWidth = source.getWidth();
        displayHeight = source.getHeight();
        
        // An unchanged size means the image is at native size, and each pan step is a sixth of
        // width plus height, e.g. (240 + 320) / 6 = 93 pixels; a scaled image gets zero steps, so
        // the pan keys do not move it.
        if (displayWidth == imageWidth && displayHeight == imageHeight) {
            scaled = false;
            this.panStepY = this.panStepX = (canvasWidth + canvasHeight) / 6;
        } else {
            scaled = true;
            this.panStepX = this.panStepY = 0;
        }
        
        // Swaps the two values with XOR and no temporary, so the checks below use the on-screen
        // orientation; for example, 320x160 becomes 160x320.
        if (rotated) {
            displayWidth  = displayWidth ^ displayHeight;
            displayHeight = displayWidth ^ displayHeight;
            displayWidth  = displayWidth ^ displayHeight;
        }
        
        // The thumbnail's longer side is a quarter of the canvas width: with a 240 canvas and a
        // 160x320 display, thumbHeight is 60 and thumbWidth is 60 * 160 / 320 = 30.
        if (displayWidth > displayHeight) {
            thumbWidth  = canvasWidth / 4;
            thumbHeight = thumbWidth * displayHeight / displayWidth;
        } else {
            thumbHeight = canvasWidth / 4;
            thumbWidth  = thumbHeight * displayWidth / displayHeight;
        }
        // The thumbnail sits 4 pixels in from the right edge and 3 pixels down from the top.
        thumbX = canvasWidth - thumbWidth - 4;
        thumbY = 3;
        
        // Centres the image; the offset is negative when the image is larger than the canvas, e.g.
        // an 800-pixel width on a 240 canvas gives panX -280.
        this.panX = (canvasWidth - displayWidth) / 2;
        this.panY = (canvasHeight - displayHeight) / 2;
    }
    
    /**
     * Loads a bitmap image file and shows it.
     *
     * @param filename Image filename
     */
    public final void loadImage(String filename) {
        // The stream is opened before reset, so if the file cannot be opened, the outer catch
        // returns with the previous image and state left unchanged.
        try {
            String url = "file:///" + filename;
            InputStream inputStream = ResourceLoader.openInputStream(url);
            
            reset();
            sourceType = 1;
            setFileName(filename);
            // Paints the view with no source before the possibly slow decode. errorText is then
            // cleared on success, or set to the throwable's description on failure.
            show();
            serviceRepaints();
            errorText = Strings.getString(this, 224);
            
            try {
                // Throwable is caught, so errors such as running out of memory on a large image
                // also end with the placeholder instead of escaping.
                source = new BitmapSource(Image.createImage(inputStream));
                inputStream.close();
                errorText = null;
            } catch (Throwable t) {
                t.printStackTrace();
                errorText = AppUtil.describe(t);
            }
            // The placeholder ensures computeLayout and render always have a non-empty source to
            // work with.
            if (source == null || source.isEmpty()) {
                source = new PlaceholderSource();
            }
            computeLayout();
            show();
        } catch (Exception e) {
            // Any Exception from opening the file, reset or layout ends the load silently.
            return;
        }
    }

    /**
     * Loads a vector image file and shows it.
     *
     * @param filename The filename of the image to play
     */
    public final void loadVector(String filename) {
        // Follows the same sequence as loadImage, but wraps an MviDocument in a StreamImageSource
        // and sets sourceType 2, which turns on playback and the frame keys.
        try {
            String url = "file:///" + filename;
            InputStream inputStream = ResourceLoader.openInputStream(url);

            reset();
            sourceType = 2;
            source = null;
            setFileName(filename);
            show();
            errorText = Strings.getString(this, 224);
            
            try {
                DataInputStream dataStream = new DataInputStream(inputStream);
                source = new StreamImageSource(new MviDocument(dataStream));
                dataStream.close();
                errorText = null;
            } catch (Throwable t) {
                t.printStackTrace();
                errorText = AppUtil.describe(t);
            }
            if (source == null || source.isEmpty()) {
                source = new PlaceholderSource();
            }
            computeLayout();
            show();
        } catch (Exception e) {
            return;
        }
    }

    /************************** Rendering. **************************/

    public final void render(Graphics2 g) {
        // The whole canvas is cleared to the theme background first, so nothing from the previous
        // image shows around a smaller one.
        g.setColor(PlayerUiTheme.imgBackColor);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        
        // The image is drawn at the pan offset using the transform chosen by computeLayout.
        if (source != null) { source.render(g, this.panX, this.panY, transform); }
        
        // Draw image information
        if (showInfo) {
            // Draw zoom box
            if (source != null && (displayWidth > canvasWidth || displayHeight > canvasHeight)) {
                g.setColor(Palette.colors[7]);
                g.fillRect(thumbX, thumbY, thumbWidth, thumbHeight);

                if (displayWidth > canvasWidth) {
                    // The viewport rectangle is scaled from the pan offset: with thumbWidth 60,
                    // canvas 240 and display 480, viewWidth is 30, and panX -120 gives viewX =
                    // thumbX + 15.
                    viewWidth = thumbWidth * (canvasWidth) / displayWidth;
                    viewX = thumbX - (this.panX * thumbWidth / displayWidth);
                } else {
                    viewWidth = thumbWidth;
                    viewX = thumbX;
                }
                if (displayHeight > canvasHeight) {
                    viewHeight = thumbHeight * canvasHeight / displayHeight;
                    viewY = thumbY - (this.panY * thumbHeight / displayHeight);
                } else {
                    viewHeight = thumbHeight;
                    viewY = thumbY;
                }
                g.setColor(Palette.colors[0]);
                // The viewport rectangle is drawn one pixel inside the thumbnail, whose border is
                // drawn over it next.
                g.fillRect(viewX + 1, viewY + 1, viewWidth, viewHeight);
                g.setColor(Palette.colors[5]);
                g.drawRect(thumbX, thumbY, thumbWidth, thumbHeight);
            }

            // Draw bottom background
            if (PlayerUiTheme.bottomBackground != null) {
                g.drawImage(PlayerUiTheme.bottomBackground, 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
            }

            // Draw file name
            g.setFont(textFont);
            g.setColor(PlayerUiTheme.playFore1Color);
            g.drawString(fileName, canvasWidth / 2,
                    canvasHeight - PlayerUiTheme.uiBottomHeight + PlayerUiTheme.uiBottomVSpace, 17);

            // Draw file info
            if (source != null) {
                // The info line shows the error text if there is one; otherwise it reads "W x H
                // (", then the scaled label if the image was scaled, then the frame index for
                // vectors or the rotation angle for bitmaps, then ")", for example "800 x 600
                // (90°)".
                String info;
                if (errorText != null) {
                    info = errorText;
                } else {
                    info = imageWidth + " x " + imageHeight + " (";
                    if (scaled) { info += Strings.getString(this, 68) + ", "; }
                    if (sourceType == 2 && source != null) {
                        info += Integer.toString(source.getCurrentFrame());
                    } else {
                        switch (transform) {
                        case Sprite.TRANS_NONE:
                            info += "0\u00b0";
                            break;
                        case Sprite.TRANS_ROT90:
                            info += "90\u00b0";
                            break;
                        case Sprite.TRANS_ROT180:
                            info += "180\u00b0";
                            break;
                        case Sprite.TRANS_ROT270:
                            info += "270\u00b0";
                            break;
                        }
                    }
                    info += ")";
                }
                g.setColor(PlayerUiTheme.playFore2Color);
                g.drawString(info, canvasWidth / 2,
                        canvasHeight - PlayerUiTheme.uiBottomVSpace, 33);
            }
        }
    }

    /**************************** Event handling ****************************/

    public final void onKeyPressed(int keyCode) {
        int key = gameActionToKey(keyCode);
        
        // accept the following key release
        keyArmed = true;
        if (key == edgeKeyLeft) {
            selector.attach(this);
        }
    }
    
    public final void onKeyRepeated(int keyCode) {
        int key = gameActionToKey(keyCode);
        // Repeats on a selector key are counted, and the third one sends a long-press code (the
        // key with bit 0x40000000 set, as in menuKeys) and disarms the release. Other keys act on
        // every repeat, for example to keep panning, and also disarm the release so it does not
        // act once more.
        if (selector.isInputKey(key)) {
            if (++repeatCount == 3) {
                repeatCount = 0;
                keyArmed = false;
                selector.selectByCode(key | 0x40000000); // long press
            }
        } else {
            keyArmed = false;
            handleKey(key);
        }
    }
    
    public final void onKeyReleased(int keyCode) {
        int key = gameActionToKey(keyCode);
        
        // The release does nothing when disarmed, which happens after onShow and after any repeat
        // action.
        if (!keyArmed) { return; } // ignore the first call 
        if (selector.isInputKey(key)) {
            // A selector key counts as a short press only if it repeated fewer than three times
            // and is a dial key.
            if (repeatCount < 3 && isDialKey(key)) {
                selector.selectByCode(key);
            }
        } else {
            this.handleKey(key);
        }
        repeatCount = 0;
    }

    private void handleKey(int key) {
        // The key is turned by the current transform, so direction keys follow the image as it is
        // displayed.
        key = rotateKey(key, transform);
        if (key == keyDown || key == keyRight) {
            moveNext();
        } else if (key == keyUp || key == keyLeft) {
            movePrevious();
        } else if (key == keyFire) {
            // For vector sources, fire toggles playback: it cancels a running timer, or else
            // starts one that runs a FrameTask at once and then every getFrameDuration()
            // milliseconds.
            if (sourceType == 2) { // animation mode
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    return;
                }
                timer = new Timer();
                timer.scheduleAtFixedRate(
                        new FrameTask(source, this),
                        0,
                        source.getFrameDuration()
                );
            }
        } else if (key == edgeKeyRight) {
            // Exit stops playback and the Carousel's workers, drops the Carousel and the panel,
            // and, when freeMemoryOnExit is set, drops the shared instance.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            
            sourceType = 0;
            mediaFile.stopWorkers();
            mediaFile = null;
            AppContext.panelManager.removeCurrent();
            panelId = -1;

            if (Settings.freeMemoryOnExit) { instance = null; }
        } else if (key == altKeyB) {
            AppContext.panelManager.select(AppContext.panelManager.getPrevious());
        } else if (key == 52) { // '4'
            // Panning is clamped so the image edges do not move inside the canvas: with canvas 240
            // and display 800, panX stays between 240 - 800 = -560 and 0, moving 93 per step.
            this.panX += this.panStepX;
            if (this.panX > 0) { this.panX = 0; }
            show();
        } else if (key == 54) { // '6'
            this.panX -= this.panStepX;
            if (this.panX < (canvasWidth - displayWidth)) {
                this.panX = (canvasWidth - displayWidth);
            }
            show();
        } else if (key == 50) { // '2'
            this.panY += this.panStepY;
            if (this.panY > 0) { this.panY = 0; }
            show();
        } else if (key == 56) { // '8'
            this.panY -= this.panStepY;
            if (this.panY < (canvasHeight - displayHeight)) {
                this.panY = (canvasHeight - displayHeight);
            }
            show();
        } else if (key == 53) { // '5'
            // Recentres using the same formula as the end of computeLayout.
            this.panX = (canvasWidth - displayWidth) / 2;
            this.panY = (canvasHeight - displayHeight) / 2;
            show();
        } else if (key == 49) { // previous frame
            // The frame keys work only for vector sources and only while no timer is playing; keys
            // 7 and 9 jump 10 frames through seekFrame, which leaves range handling to the
            // document.
            if (timer == null && sourceType == 2) {
                source.previousFrame();
                show();
            }
        } else if (key == 51) { // next frame
            if (timer == null && sourceType == 2) {
                source.nextFrame();
                show();
            }
        } else if (key == 55) { // rewind
            if (timer == null && sourceType == 2) {
                source.seekFrame(source.getCurrentFrame() - 10);
                show();
            }
        } else if (key == 57) { // fast forward
            if (timer == null && sourceType == 2) {
                source.seekFrame(source.getCurrentFrame() + 10);
                show();
            }
        }
    }
    
    private void moveNext() {
        // Moves the Carousel, then fileList reopens the new current file in the same panel.
        mediaFile.advance(false);
        AppContext.fileList.onFileRead(mediaFile, null, panelId);
    }

    private void movePrevious() {
        mediaFile.retreat(false);
        AppContext.fileList.onFileRead(mediaFile, null, panelId);
    }
    
    /**
     * Vectors are laid out again in place. For bitmaps, BitmapSource.setSize has replaced the
     * original pixels with a scaled copy, so the file is read again and layout starts from the
     * original pixels.
     */
    private void reapplyScale() {
        if (sourceType == 2) {
            source.setSize(-1, -1);
            computeLayout();
            show();
        } else {
            AppContext.fileList.onFileRead(mediaFile, null, panelId);
        }
    }

    public final void onShow() {
        running = true;
        // keyArmed is cleared so the release of the key that opened this view is ignored, and the
        // polling thread starts only when the accelerometer option is set.
        keyArmed = false; // ignore the next incoming key release event
        if (ImageOptions.useAccelerometer) {
            new Thread(this, "ImageView/AccelEvent").start();
        }
    }

    public final void onHide() {
        // The polling loop sees this flag at its next check, within about 300 ms, and then ends.
        running = false;
    }

    public final void run() {
        // Each pass checks the sideways tilt: a positive value moves to the next file, a negative
        // one to the previous, and zero does nothing; passes are 300 ms apart.
        while (running) {
            // side acceleration
            int side = AppContext.accelerometer.apply(0, 1200);
            // move to next/previous image on accelerometer event
            if ((source != null || source != null) && side != 0) {
                if (side > 0) {
                    moveNext();
                } else {
                    movePrevious();
                }
            }
            // sleep 300ms
            try { Thread.sleep(300); } catch (InterruptedException e) { }
        }
    }

    public final void onSelected(int code) {
        // The selector is detached before the chosen action runs.
        selector.detach();
        switch (code) {
            case 227:
                try {
                    AppContext.screenManager.show(null);
                } catch (Exception e) { }
                break;
            case 365:
                // cycle scaling mode
                ImageOptions.scaleMode += 1;
                if (ImageOptions.scaleMode > 3) {
                    ImageOptions.scaleMode = 0;
                }
                reapplyScale();
                break;
            case 366:
                // zoom in/out
                boolean timerActive = timer != null;
                int currentFrame = source.getCurrentFrame();
                if (timerActive) {
                    timer.cancel();
                    timer = null;
                }
                ImageOptions.fitToScreen = !scaled;
                reapplyScale();
                source.seekFrame(currentFrame);
                if (timerActive) {
                    timer = new Timer();
                    timer.scheduleAtFixedRate(
                            new FrameTask(source, this),
                            0,
                            source.getFrameDuration()
                    );
                }
                break;
            case 367:
                // toggle information display
                showInfo = !showInfo;
                show();
                break;
            default:
                AppContext.showAlert("Error", "Menu command #" + code +
                        " is not implemented yet.", AlertType.WARNING, 3000, this);
        }
    }

    /**************************** Input management ****************************/

    private static int[][] menuItems = {
            { 104, 20, 227 },
            { 230, 363, 348, 364 },
            { 235, 365, 366, 367 } };
    // key codes of the menu items; 0x40000000 marks a long press
    private static int[][] menuKeys = {
            { 0x40000000 | 42, 0x40000000 | 48 },
            { 0, 0, 0 },
            { 42, 48, 35 } };
    /**
     * Passed to the ItemSelector together with menuItems and menuKeys; of its twelve entries, only
     * the first three are true.
     */
    private static boolean[] enabledKeys = { true, true, true, false, false, false,
            false, false, false, false, false, false };

}
