/*
 * Runs a vector drawing editor: keys move a cursor over an MviDocument and drive a tool that walks
 * each element type through stages, writing the cursor position into the element's properties.
 * Handlers change shared fields and call requestRepaint, which wakes the worker thread in run to
 * refresh a preview image, compose document, crosshair, magnifier and HUD into a frame buffer, and
 * show it. The document and the frame image serve as locks between the threads. advanceTool moves
 * stages forward, applyToolStep back, commitDragStep writes the current stage, and recordToolState
 * feeds the trackers that the commit command shifts between frames.
 */
package modules.viart;

import app.compat.BaseCanvas;
import app.compat.Strings;

import app.core.GameCanvas;
import app.core.Graphics2;
import app.core.Screen;
import app.core.TextFont;
import app.svg.Element;
import app.svg.Group;
import app.svg.MviDocument;
import app.svg.ShapeMath;

import app.ui.CommandMenu;
import app.ui.ListScreen;
import app.ui.MonitorControl;
import app.ui.BouncingAnimation;
import app.ui.Palette;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main drawing editor screen.
 */
public final class ShapeEditorCanvas extends BaseCanvas implements MonitorControl, Runnable, CommandListener {
    /**
     * Stage labels shown as the fourth HUD label: index 0 is used for point stages, with a point
     * number appended for the multi-point types, index 1 for the size stage, and 2 through 7 for
     * the later stages that set angles, offsets or thickness, as chosen in advanceTool and
     * applyToolStep.
     */
    private static String[] shapeLabels = { "XY", "WH", "ST", "LE", "AS", "RO", "AN", "TH" };

    // Active document
    private MviDocument grid;

    // Screen properties
    private int screenWidth;
    private int screenHeight;
    /**
     * Drawn size of the document in screen pixels. setScaled reads the old values to keep the
     * cursor's relative position before replacing them with the document's new size.
     */
    private int gridWidth;
    private int gridHeight;
    /**
     * Screen position of the document's top-left pixel. Every document coordinate in this class is
     * a screen coordinate minus these offsets, e.g. cursorX 120 with offsetX 12 is document x 108.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Cursor position in screen pixels. The arrow keys keep it between margin and screen size -
     * margin - 1 and scroll the offsets instead once it reaches either end.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Length of each crosshair arm; setPreviewEnabled also derives the magnifier sample size from
     * it.
     */
    private int handleLength;
    /**
     * Width of the border band around the screen that the cursor stays out of: 1/25 of the larger
     * screen side, e.g. 12 pixels on a 240x320 screen.
     */
    private int margin;

    // Behavior switch for viewport scaling
    private boolean scaled;

    // Frame tracking
    private int lastFrame;

    // Preview panel parameters
    private int tileSpan;
    /**
     * Side of the square magnifier sample, always odd so the cursor pixel sits in its centre;
     * sampleRadius counts the pixels on each side of that centre.
     */
    private int sampleSize;
    private int sampleRadius;
    /**
     * Size in screen pixels of one magnified pixel in the preview panel.
     */
    private int cellScale;
    private int previewX;
    private int previewY;
    /**
     * Row-major sampleSize x sampleSize copy of the frame around the cursor, filled by run; null
     * while the magnifier is off.
     */
    private int[] previewPixels;
    private boolean previewEnabled;

    // Tool anchor and drag state
    private int pointX;
    /**
     * Last cursor position in document pixels used by a drag stage of commitDragStep.
     */
    private int pointY;
    /**
     * Reference point of the current stage in document pixels, such as the box origin, the ellipse
     * centre or the point a thickness is measured from; set by advanceTool and applyToolStep and
     * read by commitDragStep.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Start angle captured when the extent stage of type 2 begins; commitDragStep subtracts it so
     * the stored extent is relative to the start.
     */
    private int baseAngle;
    /**
     * Highest point index for the multi-point types 7, 10, 14 and 17. It matches what advanceTool
     * writes to property 27 when a point list grows or closes, and setTool reads it back from
     * there for types 7 and 10.
     */
    private int stepLimit;

    // Drawing tool state
    private Group selection;
    /**
     * Element being placed or edited; every property write in commitDragStep targets it.
     */
    private Element tool;
    /**
     * True while keys 1, 3, 7, 9, fire and the arrows drive the tool instead of frame navigation.
     */
    private boolean toolActive;
    /**
     * True when new elements are created from toolType, the index picked in the tool list; false
     * when an existing element is edited, in which case passing the last stage ends editing
     * instead of starting another element.
     */
    private boolean toolConfirmable;
    private int toolType;
    /**
     * Current stage of the tool; 0 means no stage is active yet. Stage numbers depend on the
     * element type, and for the multi-point types they equal the index of the point being edited.
     */
    private int toolStep;
    /**
     * Values above 1 make commitDragStep also write the cursor into one or two later points while
     * a new element is drawn, so unplaced points start where the user is; advanceTool lowers it as
     * points get placed.
     */
    private int toolSubStep;
    /**
     * CellRangeTracker objects for edited elements, at most one per element; the commit command
     * shifts and then clears them.
     */
    private Vector trackers;
    /**
     * Frame on which the current trackers were recorded; commit shifts their values from it to the
     * current frame.
     */
    private int trackedFrame;

    // HUD overlay
    private TextFont font;
    private String[] labels;
    /**
     * Four x,y pairs, one per HUD label: entries 2i and 2i+1 belong to labels[i]. The x of labels
     * 0 and 1 is recomputed every frame so that they stay right-aligned.
     */
    private int[] labelPositions;
    private CommandMenu commandBar;

    // Double-buffered frame image
    private Image frameImage;
    /**
     * Painter over frameImage; only the worker thread draws through it, inside the frameImage
     * lock.
     */
    private Graphics2 framePainter;

    // Cursor color sample buffer
    private int[] sampleColors = new int[9];

    // Off-screen preview of the document
    private Image previewImage;
    /**
     * Graphics of previewImage, or null when allocating the image failed; run then paints the
     * document straight into the frame on every pass.
     */
    private Graphics previewGraphics;

    // Repaint thread
    private Thread worker;
    /**
     * Monitor for waking the worker: requestRepaint notifies it and run waits on it.
     */
    private Object lock;
    /**
     * Cleared just before the worker blocks in wait and set once it wakes, so requestRepaint sends
     * a notify only while the worker is parked.
     */
    private boolean waiting;
    private boolean visible;
    /**
     * Set when document content changed; the worker then updates the layers and redraws the
     * preview image, clearing the flag once the image is redrawn.
     */
    private boolean dirty;
    private RepeatTimer overlay;
    private PlayerThread tracker;

    // Menu commands
    private Command toolsCommand;
    private Command cancelCommand;
    private Command toolPanelCommand;
    private Command layersCommand;
    private Command commitCommand;
    private Command firstFrameCommand;
    private Command lastFrameCommand;
    private Command documentCommand;
    private Command menuCommand;


    /**
     * Initializes the editor canvas. Allocates the frame
     * image buffer, creates the menu commands,
     * constructs the command bar overlay and starts the
     * background repaint worker thread.
     */
    public ShapeEditorCanvas() {
        // Allocate screen dimensions and frame buffer
        setFullScreen(true);
        // The frame buffer matches the screen so render can copy it at 0,0 in one call.
        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();
        frameImage = Image.createImage(screenWidth, screenHeight);
        framePainter = new Graphics2(frameImage.getGraphics());

        // Initialize HUD labels
        font = TextFont.getFont(0, 0, 8);
        labels = new String[4];
        labels[0] = "";
        labels[1] = "";
        labels[2] = "";
        labels[3] = "";
        labelPositions = new int[8];
        // Padding is a quarter of the font height. Label 0 uses it as y on the first row, label 1
        // sits one font height plus two paddings down, and labels 2 and 3 take those rows at x =
        // padding. With a 12-pixel font: padding 3, second row at y 18.
        labelPositions[1] = font.getHeight() / 4;
        labelPositions[3] = font.getHeight() + (labelPositions[1] << 1);
        labelPositions[4] = labelPositions[1];
        labelPositions[5] = labelPositions[1];
        labelPositions[6] = labelPositions[1];
        labelPositions[7] = labelPositions[3];

        // Initialize cursor and margin
        margin = Math.max(screenWidth, screenHeight) / 25;
        // The cursor starts inside the top-left corner of the margin band, and the crosshair arms
        // are as long as the margin.
        handleLength = margin;
        cursorX = margin;
        cursorY = margin;

        // Initialize tool tracking
        trackers = new Vector();

        // Build the menu bar
        commandBar = new CommandMenu(getDisplay(), this, screenWidth, screenHeight, 8, true, false, true, true, true);

        // Create the menu commands
        toolsCommand = new Command(Strings.getString(this, 11), Command.ITEM, 1);
        cancelCommand = new Command(Strings.getString(this, 7), Command.ITEM, 1);
        toolPanelCommand = new Command(Strings.getString(this, 84), Command.OK, 2);
        layersCommand = new Command(Strings.getString(this, 12), Command.OK, 3);
        commitCommand = new Command(Strings.getString(this, 13), Command.OK, 4);
        firstFrameCommand = new Command(Strings.getString(this, 85), Command.OK, 5);
        lastFrameCommand = new Command(Strings.getString(this, 86), Command.OK, 6);
        documentCommand = new Command(Strings.getString(this, 52), Command.OK, 7);
        menuCommand = new Command(Strings.getString(this, 14), Command.BACK, 8);

        // Register menu commands with the command bar
        addMenuCommand(toolsCommand);
        addMenuCommand(toolPanelCommand);
        addMenuCommand(layersCommand);
        addMenuCommand(commitCommand);
        addMenuCommand(firstFrameCommand);
        addMenuCommand(lastFrameCommand);
        addMenuCommand(documentCommand);
        addMenuCommand(menuCommand);
        commandBar.setCommandListener(this);

        // Start the viewport in unscaled mode
        scaled = false;

        // Start the background repaint worker
        lock = new Object();
        worker = new Thread(this);
        worker.start();

        // Create the timer for key repeat overlay refreshes
        overlay = new RepeatTimer(this);

        // Create the animation player thread
        tracker = new PlayerThread(this);
    }


    /**
     * Enables or disables the preview panel.
     * Configures the cell scale based on the sample size.
     *
     * @param enabled true to show the preview panel
     */
    public final void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
        if (previewEnabled) {
            // Set preview panel span and recalculate scale
            tileSpan = font.getHeight() << 1;
            sampleSize = handleLength;
            // An odd size centres the sample on the cursor pixel: 12 becomes 13.
            if ((sampleSize & 1) == 0) sampleSize++;
            cellScale = (tileSpan + sampleSize - 1) / sampleSize;
            tileSpan = cellScale * sampleSize;
            sampleRadius = (sampleSize - 1) / 2;

            // Position the preview panel at the top-right corner
            previewX = screenWidth - cellScale * sampleSize - labelPositions[1];
            previewY = labelPositions[1];

            // Allocate the pixel sample buffer
            previewPixels = new int[sampleSize * sampleSize];
            return;
            }

        // Reset span for HUD label positioning
        tileSpan = -labelPositions[1];
        previewPixels = null;
        }


    /**
     * Registers a command with the command bar.
     *
     * @param command the command to add
     */
    private void addMenuCommand(Command command) { commandBar.addCommand(command); }


    /**
     * Removes a command from the command bar.
     *
     * @param command the command to remove
     */
    private void removeMenuCommand(Command command) { commandBar.removeCommand(command); }


    /**
     * Loads the specified document and fits it to the viewport.
     * Passing null creates a new empty document.
     *
     * @param grid the document to edit, or null for a new document
     */
    public final void setGrid(MviDocument grid) {
        // The given document is kept by reference; a null argument starts from a fresh
        // MviDocument.
        if (grid != null) this.grid = grid;
        else this.grid = new MviDocument();

        // Reset the coordinate origin and cursor
        gridWidth = this.grid.getDesignWidth();
        // The design size is cached before setScaled so the cursor's relative position is computed
        // from it; with offsets at 0 and the cursor at the margin, that position is the same spot
        // near the top-left.
        gridHeight = this.grid.getDesignHeight();
        offsetX = 0;
        offsetY = 0;
        cursorX = margin;
        cursorY = margin;
        trackedFrame = 0;

        // Activate the viewport and clear selection
        setScaled(true);
        // After setScaled fitted and centred the document and rebuilt the preview, the tool is
        // switched off and the last group of the new document is selected.
        setToolActive(false, false);
        setSelection(null);
        }


    /**
     * Returns the currently active document.
     *
     * @return the active document
     */
    public final MviDocument getGrid() { return grid; }


    /**
     * Returns the rendered preview image of the document.
     *
     * @return the off-screen preview image
     */
    public final Image getPreviewImage() { return previewImage; }


    /**
     * Sets the viewport scaling behavior.
     * When scaled is true, the document is fitted within
     * the available viewport, leaving a border margin.
     * When false, the document is shown at its native
     * resolution, centered under the cursor.
     * The cursor position is preserved relative to the
     * content.
     *
     * @param scaled true to fit the document to the viewport
     */
    public final void setScaled(boolean scaled) {
        this.scaled = scaled;
        // Fitting leaves margin free on every side, e.g. a 240x320 screen with margin 12 fits into
        // 216x296.
        if (this.scaled) grid.fitToSize(screenWidth - (margin << 1), screenHeight - (margin << 1));
        else grid.setSize(-1, -1);

        // Preserve the cursor position relative to content
        double relX = (double)(cursorX - offsetX) / gridWidth;
        double relY = (double)(cursorY - offsetY) / gridHeight;

        // Update cached dimensions
        gridWidth = grid.width;
        gridHeight = grid.height;

        if (this.scaled) {
            // Centres the document. If the fitted width is 216 on a 240 screen, offsetX is 12 and
            // a relative x of 0.5 puts the cursor back at 12 + 108 = 120.
            offsetX = (screenWidth - gridWidth) / 2;
            offsetY = (screenHeight - gridHeight) / 2;

            // Restore the cursor position using the new scale
            cursorX = offsetX + (int)(relX * gridWidth);
            cursorY = offsetY + (int)(relY * gridHeight);

            // Clamp the cursor to the viewport bounds
            if (cursorX <= margin) cursorX = margin;
            else if (cursorX >= screenWidth - margin) cursorX = screenWidth - margin - 1;
            if (cursorY <= margin) cursorY = margin;
            else if (cursorY >= screenHeight - margin) cursorY = screenHeight - margin - 1;
            }
        else {
            // Center the cursor and position the content proportionally
            cursorX = screenWidth / 2;
            cursorY = screenHeight / 2;
            offsetX = cursorX - (int)(relX * gridWidth);
            offsetY = cursorY - (int)(relY * gridHeight);
            }

        // Recreate the off-screen preview image for the new scale
        System.gc();
        try { previewImage = Image.createImage(gridWidth, gridHeight);
            previewGraphics = previewImage.getGraphics();
            dirty = true; }
        catch (OutOfMemoryError e) {
            previewImage = null;
            previewGraphics = null;
            }

        // Re-apply any pending tool step to adjust for the new scale
        if (toolActive && toolStep != 0) { toolStep++; applyToolStep(); }

        requestRepaint();
        }


    /**
     * Activates or deactivates the drawing tool.
     *
     * @param active true to start drawing
     * @param confirmable true when a new element is being placed
     */
    private void setToolActive(boolean active, boolean confirmable) {
        this.toolActive = active;
        this.toolConfirmable = confirmable;
        // toolsCommand and cancelCommand are swapped so only one of them is in the menu at a time.
        if (this.toolActive) {
            // Swap undo command for cancel
            removeMenuCommand(toolsCommand);
            addMenuCommand(cancelCommand);

            // Set initial tool label or record existing element
            if (this.toolConfirmable) updateToolLabels();
            else recordToolState();
            return;
            }

        // Restore the undo command and clear labels
        removeMenuCommand(cancelCommand);
        addMenuCommand(toolsCommand);
        labels[2] = "";
        labels[3] = "";
        }


    /**
     * Selects the element group for editing.
     * Pass null to select the last group in the document.
     *
     * @param selection the group to edit, or null
     */
    public final void setSelection(Group selection) {
        // With no groups in the document the selection stays null; advanceTool then creates and
        // adds a group when the first element is placed.
        if (selection != null) { this.selection = selection; return; }
        this.selection = null;

        // Select the last group in the document
        Enumeration enumeration = grid.layerEnumeration();
        while (enumeration.hasMoreElements()) this.selection = (Group) enumeration.nextElement();
        }


    /**
     * Sets the element being edited.
     * Passing null deactivates the tool.
     *
     * @param tool the element to edit, or null
     */
    public final void setTool(Element tool) {
        if (tool != null) {
            this.tool = tool;
            // toolType and stepLimit are set before setToolActive, because recordToolState reads
            // them to choose which properties to track.
            toolType = Element.typeCodeOf(this.tool);
            // For types 7 and 10, property 27 holds the value advanceTool writes there when a
            // point list grows or closes, and it becomes the highest point index.
            if (toolType == 7 || toolType == 10) stepLimit = ((Integer) this.tool.getProperty(27, -1)).intValue();
            setToolActive(true, false);
            // Stage 0 means no stage is selected yet; '1' then enters the last stage through
            // applyToolStep.
            toolStep = 0;
            labels[2] = this.tool.label();
            labels[3] = "";
            }
        else setToolActive(false, false);

        requestRepaint();
        }


    /** Shows the editor canvas and starts rendering. */
    public final void onShow() {
        visible = true;
        // dirty makes the worker rebuild the layers and the preview image before the next frame is
        // shown.
        dirty = true;
        requestRepaint();
        }


    /** Hides the editor canvas and stops timers and playback. */
    public final void onHide() {
        visible = false;
        // The worker still composes frames while hidden, but run calls show() only while visible
        // is true.
        overlay.stop();
        tracker.stop();
        }


    /**
     * Handles the menu key press.
     * Opens the main menu when '*' is pressed.
     *
     * @param keyCode the hardware key code
     */
    public final void onKey(int keyCode) {
        // Only '*' opens the menu. Other keys are handled by onKeyPressed.
        if (keyCode == '*') ViartMain.setListener(this);
        }


    /**
     * Handles key-down events.
     * When the command bar consumes the key, only repaints.
     * Otherwise fire advances the tool, '0' toggles scaling,
     * '1'/'3' step the tool or the frame, '7'/'9' switch the
     * edited element or skip 10 frames, '*' toggles playback
     * and the arrow keys move the cursor.
     *
     * @param key the hardware key code
     */
    public final void onKeyPressed(int key) {
        // A key taken by the open command bar only needs a repaint and never reaches the editor.
        if (commandBar.handleKeyPressed(key)) { requestRepaint(); return; }
        int action = gameActionToKey(key);

        // Fire acts only while a tool is active: it confirms the stage and moves to the next, and
        // in placing mode stage 0 creates a new element at the cursor.
        if (action == keyFire) {
            if (toolActive) advanceTool(true);
            return;
            }

        // Keys 1, 3, 7 and 9 serve the tool while it is active and navigate frames otherwise. With
        // a tool, '1' steps back a stage and '3' steps forward without finishing; frame moves also
        // trigger the repeat overlay timer.
        if (action == '1') {
            if (toolActive) { applyToolStep(); return; }
            grid.previousFrame();
            overlay.trigger(action);
            }
        else if (action == '3') {
            if (toolActive) { advanceTool(false); return; }
            grid.nextFrame();
            overlay.trigger(action);
            }
        else if (action == '7') {
            // With a tool active, 7 and 9 switch the edited element to the previous or next child
            // of the selected group.
            if (toolActive) { setTool(selection.previousChild(tool)); return; }
            grid.seekFrame(grid.currentFrame - 10);
            overlay.trigger(action);
            }
        else if (action == '9') {
            if (toolActive) { setTool(selection.nextChild(tool)); return; }
            grid.seekFrame(grid.currentFrame + 10);
            overlay.trigger(action);
            }
        else if (action == '0') {
            // Toggling the scale keeps the cursor at the same relative document position, as
            // setScaled computes it.
            setScaled(!scaled);
            return;
            }
        else if (action == '*') {
            // Toggle animation playback
            if (tracker.isPlaying()) tracker.stop();
            else tracker.play(grid);
            return;
            }
        else if (action == keyUp) {
            // Move the cursor up (scroll the viewport at the margin)
            if (cursorY > margin) cursorY--;
            else offsetY++;
            overlay.trigger(action);
            // With an active tool each cursor step writes the new position into the element at
            // once; commitDragStep also requests the repaint.
            if (toolActive) commitDragStep();
            else requestRepaint();
            return;
            }
        else if (action == keyDown) {
            if (cursorY < screenHeight - margin - 1) cursorY++;
            else offsetY--;
            overlay.trigger(action);
            if (toolActive) commitDragStep();
            else requestRepaint();
            return;
            }
        else if (action == keyLeft) {
            if (cursorX > margin) cursorX--;
            else offsetX++;
            overlay.trigger(action);
            if (toolActive) commitDragStep();
            else requestRepaint();
            return;
            }
        else if (action == keyRight) {
            if (cursorX < screenWidth - margin - 1) cursorX++;
            else offsetX--;
            overlay.trigger(action);
            // Without a tool the right key falls through to the shared repaint below, while the
            // other arrows repaint in their own branch.
            if (toolActive) { commitDragStep(); return; }
            }
        else return;

        // The frame keys 1, 3, 7 and 9 arrive here to repaint after changing the frame.
        requestRepaint();
        }


    /**
     * Handles key-up events.
     * Stops the key repeat timer and forwards the release
     * to the command bar.
     *
     * @param key the hardware key code
     */
    public final void onKeyReleased(int key) {
        // Releasing any key stops the repeat overlay timer started by trigger.
        overlay.stop();
        if (commandBar.handleKeyReleased(key)) requestRepaint();
        }


    /**
     * Handles key hold-repeat events.
     *
     * @param key the hardware key code
     */
    public final void onKeyRepeated(int key) {
        // Held keys repeat only while the command bar menu is open; cursor movement is not
        // repeated through this path.
        if (commandBar.isMenuOpen()) onKeyPressed(key);
        }


    /**
     * Requests a repaint from the background worker thread.
     * If the worker is waiting, it is notified to proceed.
     */
    public final void requestRepaint() {
        synchronized (lock) {
            // While the worker is composing, waiting is true and no notify is sent; the request
            // only wakes a worker parked in wait.
            if (!waiting) lock.notifyAll();
            }
        }


    /**
     * Copies the composed frame buffer to the specified
     * graphics context.
     *
     * @param graphics the destination graphics context
     */
    public final void render(Graphics2 graphics) {
        // Locking frameImage keeps the copy from overlapping the worker's drawing, so a
        // half-composed frame is never copied.
        synchronized (frameImage) { graphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT); }
        }


    /**
     * Main body of the background repaint thread.
     * Waits for a repaint request, refreshes the document
     * preview, draws the cursor crosshair, color sample,
     * preview panel, HUD overlay and menu bar, then
     * flushes the frame when the screen is visible.
     */
    public final void run() {
        try {
            while (true) {
                // Each pass starts here: waiting is cleared, threads waiting on the lock are
                // notified, and the worker blocks until requestRepaint wakes it.
                synchronized (lock) { waiting = false; lock.notifyAll(); lock.wait(); waiting = true; }

                // Update layers and refresh the off-screen preview
                synchronized (grid) {
                    // The document lock keeps commitDragStep from rebuilding an element while the
                    // layers are updated or painted.
                    if (dirty) grid.updateLayers();
                    // The preview image is redrawn only when the frame changed or content is
                    // dirty, so cursor moves reuse the existing image. Without a preview image
                    // dirty is never cleared, so updateLayers runs on every pass.
                    if (previewGraphics != null && (grid.currentFrame != lastFrame || dirty)) {
                        grid.paint(previewGraphics, 0, 0);
                        lastFrame = grid.currentFrame;
                        dirty = false;
                        }
                    }

                // Render to the double-buffered frame image
                synchronized (frameImage) {
                    // Background
                    framePainter.setClip(0, 0, screenWidth, screenHeight);
                    // Everything in this block is drawn under the frameImage lock, so render
                    // copies only complete frames.
                    framePainter.setColor(Palette.colors[23]);
                    framePainter.fillRect(0, 0, screenWidth, screenHeight);

                    // Draw the preview image or fall back to live rendering
                    if (previewGraphics != null) framePainter.drawImage(previewImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                    else {
                        // Live painting is the fallback when the preview image could not be
                        // allocated; the colour is set to the inverse of the background palette
                        // colour first.
                        framePainter.setColor(Palette.colors[23] ^ 0xffffff);
                        synchronized (grid) { grid.paint(framePainter.getGraphics(), offsetX, offsetY); }
                        }

                    // Draw the document border
                    int borderColor;
                    // A filled, visible document background gets the inverse of its colour as
                    // border so the border contrasts with it.
                    if (grid.fillBackground && grid.isBackgroundVisible()) borderColor = grid.getBackground() ^ 0xffffff;
                    else borderColor = Palette.colors[3];
                    framePainter.setColor(borderColor);
                    // The border runs one pixel outside the document on every side.
                    framePainter.drawRect(offsetX - 1, offsetY - 1, gridWidth + 1, gridHeight + 1);

                    // Sample the pixel colors at the cursor position
                    try {
                        // Samples come from the frame composed so far, document and border without
                        // the cursor. getRGB throws when the rectangle leaves the image; the catch
                        // then leaves the buffers with their previous contents.
                        frameImage.getRGB(sampleColors, 0, 3, cursorX - 1, cursorY - 1, 3, 3);
                        if (previewEnabled) frameImage.getRGB(previewPixels, 0, sampleSize, cursorX - sampleRadius, cursorY - sampleRadius, sampleSize, sampleSize);
                        }
                    catch (Exception ignored) { }

                    // Draw the cursor crosshair
                    framePainter.setColor(ShapeMath.dominantColor(sampleColors) ^ 0xffffff);
                    // The crosshair uses the inverse of the dominant sampled colour. Its arms stop
                    // two pixels from the cursor, leaving the 3x3 area where the sample is drawn.
                    framePainter.drawLine(cursorX, cursorY - handleLength, cursorX, cursorY - 2);
                    framePainter.drawLine(cursorX, cursorY + 2, cursorX, cursorY + handleLength);
                    framePainter.drawLine(cursorX - handleLength, cursorY, cursorX - 2, cursorY);
                    framePainter.drawLine(cursorX + 2, cursorY, cursorX + handleLength, cursorY);

                    // Draw the cursor color sample
                    for (int index = 0; index < sampleColors.length; index++)
                        sampleColors[index] ^= 0xc0c0c0;
                    // The loop above leaves sampleColors XOR-ed with 0xc0c0c0 after drawing;
                    // commandAction applies the same XOR to get the sampled colours back, e.g.
                    // 0x123456 becomes 0xd2f496 and then 0x123456 again.
                    framePainter.drawRGB(sampleColors, 0, 3, cursorX - 1, cursorY - 1, 3, 3, false);

                    // Draw the magnified preview panel if enabled
                    if (previewEnabled) {
                        // Each sampled pixel becomes a cellScale-sized block. pixels is row-major
                        // with sampleSize entries per row, the scan length used by getRGB, so
                        // index xx + yy * sz is column xx of row yy.
                        Graphics2 gr = framePainter;
                        int[] pixels = previewPixels;
                        int px = previewX, py = previewY;
                        int sz = sampleSize, n = sampleSize, cs = cellScale;
                        for (int xx = 0; xx < sz; xx++)
                            for (int yy = 0; yy < n; yy++) {
                                gr.setColor(pixels[xx + yy * sz]);
                                gr.fillRect(px + xx * cs, py + yy * cs, cs, cs);
                                }
                        framePainter.setColor(borderColor);
                        // tileSpan equals cellScale * sampleSize, so the outline encloses the
                        // magnified blocks exactly.
                        framePainter.drawRect(previewX, previewY, tileSpan - 1, tileSpan - 1);
                        }

                    // Build the HUD coordinate and frame strings
                    labels[0] = Integer.toString(cursorX - offsetX) + ", " + Integer.toString(cursorY - offsetY);
                    labelPositions[0] = screenWidth - tileSpan - font.stringWidth(labels[0]) - (labelPositions[1] << 1);
                    labels[1] = Integer.toString(grid.currentFrame);
                    labelPositions[2] = screenWidth - tileSpan - font.stringWidth(labels[1]) - (labelPositions[1] << 1);

                    // Draw the HUD labels
                    framePainter.setFont(font);
                    // Each label is drawn twice at its x,y pair: first an outline in one palette
                    // colour, then the text in another on top.
                    for (int index = 0; index < labels.length; index++) {
                        framePainter.setColor(Palette.colors[3]);
                        BouncingAnimation.drawOutlinedText(framePainter, labels[index], labelPositions[index << 1], labelPositions[(index << 1) + 1]);
                        framePainter.setColor(Palette.colors[5]);
                        framePainter.drawString(labels[index], labelPositions[index << 1], labelPositions[(index << 1) + 1], Graphics.TOP | Graphics.LEFT);
                        }

                    // Draw the command bar overlay
                    commandBar.paint(framePainter);
                    }
                // show() runs after the frameImage lock is released; while hidden the frame is
                // composed but not shown.
                if (visible) show();
                }
            }
        catch (InterruptedException ignored) { }
        }


    /**
     * Handles menu commands of this screen and the
     * selection made in the tool list.
     *
     * @param command the command that was selected
     * @param displayable the screen that originated the command
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Only screens wrapped in a GameCanvas are handled; the inner Screen separates this
        // editor's commands from a selection in the tool list.
        if (!(displayable instanceof GameCanvas)) return;
        Screen source = ((GameCanvas) displayable).getScreen();

        if (source == this) {
            if (command == toolsCommand) {
                // toolsCommand is only in the menu while no tool is active, so toolType here is
                // the last type used.
                ViartMain.showFileMenu(this, true, false, false, toolType);
                return;
                }
            if (command == cancelCommand) {
                // Switching the tool off keeps every value already written into the element.
                setToolActive(false, false);
                return;
                }
            if (command == toolPanelCommand) {
                // Store the sampled colors and relative cursor position in the settings
                for (int index = 0; index < sampleColors.length; index++)
                    sampleColors[index] ^= 0xc0c0c0;
                // Undoing the XOR left by run gives the raw samples; the centre entry, index 4 of
                // 9, is the cursor pixel. The cursor position is handed over as a fraction of the
                // document size.
                SettingsForm2.sampledColor = sampleColors[sampleColors.length / 2];
                SettingsForm2.averageColor = ShapeMath.averageColor(sampleColors);
                SettingsForm2.positionX = (double)(cursorX - offsetX) / gridWidth;
                SettingsForm2.positionY = (double)(cursorY - offsetY) / gridHeight;
                ViartMain.showToolPanel(true);
                return;
                }
            if (command == layersCommand) {
                ViartMain.showHistoryItem(1);
                return;
                }
            if (command == commitCommand) {
                // Shift the tracked values to the current frame and advance one frame
                if (grid.currentFrame != trackedFrame) {
                    for (int index = 0; index < trackers.size(); index++)
                        ((CellRangeTracker) trackers.elementAt(index)).shiftRange(trackedFrame, grid.currentFrame);
                    grid.nextFrame();
                    trackedFrame = grid.currentFrame;
                    }

                // Clear all trackers and record the current tool state
                trackers.removeAllElements();
                // After clearing, the element still being edited is recorded again so the next
                // commit can shift it as well.
                if (toolActive && !toolConfirmable) recordToolState();
                return;
                }
            if (command == firstFrameCommand) {
                // Jump to the start frame
                grid.seekFrame(0);
                // The repaint picks up the new frame because run compares the current frame with
                // lastFrame.
                requestRepaint();
                return;
                }
            if (command == lastFrameCommand) {
                // Jump to the last frame
                grid.seekFrame(grid.getEndFrame());
                requestRepaint();
                return;
                }
            if (command == documentCommand) {
                ViartMain.showTransformTool(grid);
                return;
                }
            if (command == menuCommand) ViartMain.refreshDrawing();
            }
        else if (source instanceof ListScreen) {
            // Activate the newly selected tool
            ViartMain.showEditor(false);
            // The list's selected index is used directly as the element type code passed to
            // Element.create, so the list order must match those codes. Only an OK command starts
            // placing mode.
            if (command.getCommandType() == Command.OK) {
                toolType = ((ListScreen) source).getSelectedIndex();
                // Stage 0 in placing mode waits for fire to create the first element at the
                // cursor.
                toolStep = 0;
                setToolActive(true, true);
                requestRepaint();
                }
            }
        }


    /**
     * Moves the cursor to the given document position,
     * panning the viewport so the cursor stays inside the
     * margin boundaries.
     *
     * @param targetX the document x position
     * @param targetY the document y position
     */
    private void moveViewport(int targetX, int targetY) {
        // The target is in document pixels. With margin 12 on a 240-wide screen: targetX 5 at
        // offsetX 0 lands at 5, so offsetX becomes 7 and the cursor sits at 12; targetX 300 lands
        // past 228, so offsetX becomes 240 - 12 - 300 - 1 = -73 and the cursor sits at 227. Inside
        // the band the offsets stay.
        int newX = targetX + offsetX, newY = targetY + offsetY;
        if (newX <= margin) offsetX = margin - targetX;
        else if (newX >= screenWidth - margin) offsetX = screenWidth - margin - targetX - 1;

        if (newY <= margin) offsetY = margin - targetY;
        else if (newY >= screenHeight - margin) offsetY = screenHeight - margin - targetY - 1;

        cursorX = targetX + offsetX;
        cursorY = targetY + offsetY;
        requestRepaint();
        }


    /** Updates the tool label overlay from the tool name and its first step. */
    private void updateToolLabels() {
        // Types 1, 6, 7, 10, 11, 13, 14 and 17 have numbered points, so their first stage reads
        // XY1; every other type shows plain XY.
        labels[2] = grid.peekTypedName(toolType);
        if (toolType != 1 && toolType != 6 && toolType != 7 && toolType != 10 && toolType != 11 && toolType != 13 && toolType != 14 && toolType != 17) {
            labels[3] = shapeLabels[0];
            return;
            }
        labels[3] = shapeLabels[0] + "1";
        }


    /**
     * Writes the cursor position into the values of the
     * current tool step, then refreshes the element and
     * repaints the viewport.
     */
    private void commitDragStep() {
        // Stage 0 has nothing to write yet.
        if (toolStep == 0) { requestRepaint(); return; }

        if (toolType == 0) {
            // Types 0, 2, 3 and 12 start alike: stage 1 moves the origin in properties 2 and 3 and
            // leaves the size as it was.
            if (toolStep == 1) {
                Double x = new Double(tool.toUnit(cursorX - offsetX, 0));
                Double y = new Double(tool.toUnit(cursorY - offsetY, 1));
                tool.setProperty(x, 2, -1);
                tool.setProperty(y, 3, -1);
                }
            else if (toolStep == 2) {
                // The box is normalised so width and height are never negative: anchor (10,20) and
                // cursor (4,30) give x 4, y 20, width 6, height 10 before conversion.
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                Double x = new Double(tool.toUnit(Math.min(pointX, anchorX), 0));
                Double y = new Double(tool.toUnit(Math.min(pointY, anchorY), 1));
                Double width = new Double(tool.toUnit(Math.abs(pointX - anchorX), 2));
                Double height = new Double(tool.toUnit(Math.abs(pointY - anchorY), 3));
                tool.setProperty(x, 2, -1);
                tool.setProperty(y, 3, -1);
                tool.setProperty(width, 4, -1);
                tool.setProperty(height, 5, -1);
                }
            }
        else if (toolType == 1) {
            // Type 1 has two points; while placing, subStep 2 keeps point 2 on point 1 so the
            // second point starts where the first was set.
            Double x = new Double(tool.toUnit(cursorX - offsetX, 0));
            Double y = new Double(tool.toUnit(cursorY - offsetY, 1));
            if (toolStep == 1) {
                tool.setProperty(x, 2, 1);
                tool.setProperty(y, 3, 1);
                if (toolSubStep == 2) {
                    tool.setProperty(x, 2, 2);
                    tool.setProperty(y, 3, 2);
                    }
                }
            else if (toolStep == 2) {
                tool.setProperty(x, 2, 2);
                tool.setProperty(y, 3, 2);
                }
            }
        else if (toolType == 2) {
            if (toolStep == 1) {
                Double x = new Double(tool.toUnit(cursorX - offsetX, 0));
                Double y = new Double(tool.toUnit(cursorY - offsetY, 1));
                tool.setProperty(x, 2, -1);
                tool.setProperty(y, 3, -1);
                }
            else if (toolStep == 2) {
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                Double x = new Double(tool.toUnit(Math.min(pointX, anchorX), 0));
                Double y = new Double(tool.toUnit(Math.min(pointY, anchorY), 1));
                Double width = new Double(tool.toUnit(Math.abs(pointX - anchorX), 2));
                Double height = new Double(tool.toUnit(Math.abs(pointY - anchorY), 3));
                tool.setProperty(x, 2, -1);
                tool.setProperty(y, 3, -1);
                tool.setProperty(width, 4, -1);
                tool.setProperty(height, 5, -1);
                }
            else if (toolStep == 3) {
                // Arc extent measured from the start angle
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                // The vertical difference is anchorY - pointY so that up on screen counts
                // positive. Subtracting baseAngle and normalising with ShapeMath stores the extent
                // relative to the start angle.
                Integer angle = new Integer(ShapeMath.normalizeAngle(ShapeMath.toDegrees(ShapeMath.angle((double)(anchorY - pointY), (double)(pointX - anchorX))) - baseAngle));
                tool.setProperty(angle, 9, -1);
                }
            else if (toolStep == 4) {
                // Arc start angle
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                // The start angle is stored as measured, with nothing subtracted.
                Integer angle = new Integer(ShapeMath.toDegrees(ShapeMath.angle((double)(anchorY - pointY), (double)(pointX - anchorX))));
                tool.setProperty(angle, 8, -1);
                }
            }
        else if (toolType == 3) {
            if (toolStep == 1) {
                Double x = new Double(tool.toUnit(cursorX - offsetX, 0));
                Double y = new Double(tool.toUnit(cursorY - offsetY, 1));
                tool.setProperty(x, 2, -1);
                tool.setProperty(y, 3, -1);
                }
            else if (toolStep == 2) {
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                Double x = new Double(tool.toUnit(Math.min(pointX, anchorX), 0));
                Double y = new Double(tool.toUnit(Math.min(pointY, anchorY), 1));
                Double width = new Double(tool.toUnit(Math.abs(pointX - anchorX), 2));
                Double height = new Double(tool.toUnit(Math.abs(pointY - anchorY), 3));
                tool.setProperty(x, 2, -1);
                tool.setProperty(y, 3, -1);
                tool.setProperty(width, 4, -1);
                tool.setProperty(height, 5, -1);
                }
            }
        else if (toolType == 4) {
            if (toolStep == 1) {
                Double x = new Double(tool.toUnit(cursorX - offsetX, 0));
                Double y = new Double(tool.toUnit(cursorY - offsetY, 1));
                tool.setProperty(x, 2, -1);
                tool.setProperty(y, 3, -1);
                }
            else if (toolStep == 2) {
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                Double x = new Double(tool.toUnit(Math.min(pointX, anchorX), 0));
                Double y = new Double(tool.toUnit(Math.min(pointY, anchorY), 1));
                Double width = new Double(tool.toUnit(Math.abs(pointX - anchorX), 2));
                Double height = new Double(tool.toUnit(Math.abs(pointY - anchorY), 3));
                tool.setProperty(x, 2, -1);
                tool.setProperty(y, 3, -1);
                tool.setProperty(width, 4, -1);
                tool.setProperty(height, 5, -1);
                }
            else if (toolStep == 3) {
                // Offsets from the anchor, never negative
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                Double dx;
                // Example: anchor x 10 with cursor x 4 stores 0, with cursor x 15 the converted 5.
                if (pointX > anchorX) dx = new Double(tool.toUnit(pointX - anchorX, 2));
                else dx = new Double(0.0);
                Double dy;
                if (pointY > anchorY) dy = new Double(tool.toUnit(pointY - anchorY, 3));
                else dy = new Double(0.0);
                tool.setProperty(dx, 6, -1);
                tool.setProperty(dy, 7, -1);
                }
            }
        else if (toolType == 5) {
            // Type 5 has a single stage that moves its point.
            Double x = new Double(tool.toUnit(cursorX - offsetX, 0));
            Double y = new Double(tool.toUnit(cursorY - offsetY, 1));
            if (toolStep == 1) {
                tool.setProperty(x, 2, -1);
                tool.setProperty(y, 3, -1);
                }
            }
        else if (toolType == 6 || toolType == 13) {
            // Types 6 and 13 have three points: while placing, subStep 3 at stage 1 moves points 1
            // to 3 together, and subStep 2 at stage 2 moves points 2 and 3.
            Double x = new Double(tool.toUnit(cursorX - offsetX, 0));
            Double y = new Double(tool.toUnit(cursorY - offsetY, 1));
            if (toolStep == 1) {
                tool.setProperty(x, 2, 1);
                tool.setProperty(y, 3, 1);
                if (toolSubStep == 2) {
                    tool.setProperty(x, 2, 3);
                    tool.setProperty(y, 3, 3);
                    }
                else if (toolSubStep == 3) {
                    tool.setProperty(x, 2, 2);
                    tool.setProperty(y, 3, 2);
                    tool.setProperty(x, 2, 3);
                    tool.setProperty(y, 3, 3);
                    }
                }
            else if (toolStep == 2) {
                tool.setProperty(x, 2, 2);
                tool.setProperty(y, 3, 2);
                if (toolSubStep == 2) {
                    tool.setProperty(x, 2, 3);
                    tool.setProperty(y, 3, 3);
                    }
                }
            else if (toolStep == 3) {
                tool.setProperty(x, 2, 3);
                tool.setProperty(y, 3, 3);
                }
            else if (toolType == 13 && toolStep == 4) {
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                // Thickness is twice the cursor's distance from the anchor, e.g. 5 pixels gives 10
                // before conversion; advanceTool puts the cursor half a thickness right of the
                // anchor, so the first write keeps about the old value.
                Double thickness = new Double(tool.toUnit(ShapeMath.distance(pointX - anchorX, pointY - anchorY) << 1, 4));
                tool.setProperty(thickness, 12, -1);
                }
            }
        else if (toolType == 7 || toolType == 10) {
            // Types 7 and 10 write the point at index toolStep; for a new element subStep 3 also
            // moves points 2 and 3 onto it, and subStep 2 moves point 3.
            Double x = new Double(tool.toUnit(cursorX - offsetX, 0));
            Double y = new Double(tool.toUnit(cursorY - offsetY, 1));
            tool.setProperty(x, 2, toolStep);
            tool.setProperty(y, 3, toolStep);
            if (toolSubStep == 2) {
                tool.setProperty(x, 2, 3);
                tool.setProperty(y, 3, 3);
                }
            else if (toolSubStep == 3) {
                tool.setProperty(x, 2, 2);
                tool.setProperty(y, 3, 2);
                tool.setProperty(x, 2, 3);
                tool.setProperty(y, 3, 3);
                }
            }
        else if (toolType == 8 || toolType == 15) {
            if (toolStep == 1) {
                Double x = new Double(tool.toUnit(cursorX - offsetX, 0));
                Double y = new Double(tool.toUnit(cursorY - offsetY, 1));
                tool.setProperty(x, 2, -1);
                tool.setProperty(y, 3, -1);
                }
            else if (toolStep == 2) {
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                // The anchor is treated as the centre, so the distance is doubled: anchor x 50 and
                // cursor x 62 give width 24 before conversion.
                Double width = new Double(tool.toUnit(Math.abs(pointX - anchorX) << 1, 2));
                Double height = new Double(tool.toUnit(Math.abs(pointY - anchorY) << 1, 3));
                tool.setProperty(width, 4, -1);
                tool.setProperty(height, 5, -1);
                }
            else if (toolStep == 3) {
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                // Stages 3 and 4 store absolute angles of the cursor around the centre in
                // properties 10 and 11.
                Integer angle = new Integer(ShapeMath.toDegrees(ShapeMath.angle((double)(anchorY - pointY), (double)(pointX - anchorX))));
                tool.setProperty(angle, 10, -1);
                }
            else if (toolStep == 4) {
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                Integer angle = new Integer(ShapeMath.toDegrees(ShapeMath.angle((double)(anchorY - pointY), (double)(pointX - anchorX))));
                tool.setProperty(angle, 11, -1);
                }
            else if (toolType == 15 && toolStep == 5) {
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                Double thickness = new Double(tool.toUnit(ShapeMath.distance(pointX - anchorX, pointY - anchorY) << 1, 4));
                tool.setProperty(thickness, 12, -1);
                }
            }
        else if (toolType == 11) {
            // Type 11 has two points and then a thickness stage; subStep 2 makes point 2 follow
            // point 1 while placing.
            if (toolStep == 1) {
                Double x = new Double(tool.toUnit(cursorX - offsetX, 0));
                Double y = new Double(tool.toUnit(cursorY - offsetY, 1));
                tool.setProperty(x, 2, 1);
                tool.setProperty(y, 3, 1);
                if (toolSubStep == 2) {
                    tool.setProperty(x, 2, 2);
                    tool.setProperty(y, 3, 2);
                    }
                }
            else if (toolStep == 2) {
                Double x = new Double(tool.toUnit(cursorX - offsetX, 0));
                Double y = new Double(tool.toUnit(cursorY - offsetY, 1));
                tool.setProperty(x, 2, 2);
                tool.setProperty(y, 3, 2);
                }
            else if (toolStep == 3) {
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                Double thickness = new Double(tool.toUnit(ShapeMath.distance(pointX - anchorX, pointY - anchorY) << 1, 4));
                tool.setProperty(thickness, 12, -1);
                }
            }
        else if (toolType == 12) {
            if (toolStep == 1) {
                Double x = new Double(tool.toUnit(cursorX - offsetX, 0));
                Double y = new Double(tool.toUnit(cursorY - offsetY, 1));
                tool.setProperty(x, 2, -1);
                tool.setProperty(y, 3, -1);
                }
            else if (toolStep == 2) {
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                Double x = new Double(tool.toUnit(Math.min(pointX, anchorX), 0));
                Double y = new Double(tool.toUnit(Math.min(pointY, anchorY), 1));
                Double width = new Double(tool.toUnit(Math.abs(pointX - anchorX), 2));
                Double height = new Double(tool.toUnit(Math.abs(pointY - anchorY), 3));
                tool.setProperty(x, 2, -1);
                tool.setProperty(y, 3, -1);
                tool.setProperty(width, 4, -1);
                tool.setProperty(height, 5, -1);
                }
            else if (toolStep == 3) {
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                Double thickness = new Double(tool.toUnit(ShapeMath.distance(pointX - anchorX, pointY - anchorY) << 1, 4));
                tool.setProperty(thickness, 12, -1);
                }
            }
        else if (toolType == 14 || toolType == 17) {
            // Points 1 to stepLimit are written like types 7 and 10; any stage past stepLimit is
            // the thickness stage, measured from the last point.
            if (toolStep <= stepLimit) {
                Double x = new Double(tool.toUnit(cursorX - offsetX, 0));
                Double y = new Double(tool.toUnit(cursorY - offsetY, 1));
                tool.setProperty(x, 2, toolStep);
                tool.setProperty(y, 3, toolStep);
                if (toolSubStep == 2) {
                    tool.setProperty(x, 2, 3);
                    tool.setProperty(y, 3, 3);
                    }
                else if (toolSubStep == 3) {
                    tool.setProperty(x, 2, 2);
                    tool.setProperty(y, 3, 2);
                    tool.setProperty(x, 2, 3);
                    tool.setProperty(y, 3, 3);
                    }
                }
            else {
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                Double thickness = new Double(tool.toUnit(ShapeMath.distance(pointX - anchorX, pointY - anchorY) << 1, 4));
                tool.setProperty(thickness, 12, -1);
                }
            }
        else if (toolType == 23 || toolType == 24) {
            if (toolStep == 1) {
                // Types 23 and 24 take a centre, a size doubled from the cursor distance, and an
                // angle in property 11.
                Double x = new Double(tool.toUnit(cursorX - offsetX, 0));
                Double y = new Double(tool.toUnit(cursorY - offsetY, 1));
                tool.setProperty(x, 2, -1);
                tool.setProperty(y, 3, -1);
                }
            else if (toolStep == 2) {
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                Double width = new Double(tool.toUnit(Math.abs(pointX - anchorX) << 1, 2));
                Double height = new Double(tool.toUnit(Math.abs(pointY - anchorY) << 1, 3));
                tool.setProperty(width, 4, -1);
                tool.setProperty(height, 5, -1);
                }
            else if (toolStep == 3) {
                pointX = cursorX - offsetX;
                pointY = cursorY - offsetY;
                Integer angle = new Integer(ShapeMath.toDegrees(ShapeMath.angle((double)(anchorY - pointY), (double)(pointX - anchorX))));
                tool.setProperty(angle, 11, -1);
                }
            }

        // Rebuild the element from its new values
        synchronized (grid) {
            // allocate and refresh run under the document lock so the worker never paints or
            // updates layers from a half-rebuilt element.
            tool.allocate();
            tool.refresh();
            }
        // dirty makes the worker redraw the preview image even though the frame did not change.
        dirty = true;
        requestRepaint();
        }


    /**
     * Steps the active tool. At step 0 a forward step creates
     * a new element from the selected tool type; otherwise the
     * tool moves to its next stage and the cursor is placed on
     * the matching point. When the last stage is passed, the
     * tool restarts (new element) or is deactivated.
     *
     * @param forward true when confirmed with fire, false when stepped with '3'
     */
    private void advanceTool(boolean forward) {
        if (toolStep == 0) {
            if (forward) {
                // In placing mode fire creates a new element at the cursor. In editing mode fire
                // at stage 0 ends editing, while '3' enters a stage by setting stage 2 and
                // stepping back with applyToolStep, e.g. to stage 1 for type 0.
                if (toolConfirmable) {
                    // Make sure there is a group to add the element to
                    if (selection == null) {
                        selection = new Group();
                        grid.addLayer(selection);
                        }

                    // Create the element and add it to the group
                    tool = Element.create(toolType);
                    // The new element's type comes from the tool list index kept in toolType.
                    tool.allocate();
                    selection.addChild(tool);
                    toolStep = 1;
                    // Initial subStep: 2 for types 1 and 11, 3 for types 6, 7, 10, 13, 14 and 17,
                    // and 1 for all others.
                    if (toolType != 1 && toolType != 11) {
                        if (toolType != 6 && toolType != 7 && toolType != 10 && toolType != 13 && toolType != 14 && toolType != 17) toolSubStep = 1;
                        else toolSubStep = 3;
                        }
                    else toolSubStep = 2;
                    // The multi-point types start with three points.
                    if (toolType == 7 || toolType == 10 || toolType == 14 || toolType == 17) stepLimit = 3;

                    // Apply the default values from the settings
                    if (toolType == 2) tool.setProperty(new Integer(360), 9, -1);
                    if (toolType == 8 || toolType == 15) tool.setProperty(new Integer(SettingsForm2.minLevel), 26, -1);
                    if (toolType == 10 || toolType == 17 || toolType == 23 || toolType == 24) tool.setProperty(new Integer(SettingsForm2.minSection), 28, -1);
                    // Colours: types 23 and 24 take both colours in property 1 at indices 0 and 1,
                    // types 25 to 31 in properties 23 and 24, and all others use setColor.
                    if (toolType != 23 && toolType != 24) {
                        if (toolType >= 25 && toolType <= 31) {
                            tool.setProperty(new Integer(SettingsForm2.lastColor), 23, 0);
                            tool.setProperty(new Integer(SettingsForm2.defaultColor), 24, 0);
                            }
                        else tool.setColor(SettingsForm2.lastColor);
                        }
                    else {
                        tool.setProperty(new Integer(SettingsForm2.lastColor), 1, 0);
                        tool.setProperty(new Integer(SettingsForm2.defaultColor), 1, 1);
                        }
                    tool.setFirstOption(SettingsForm2.showFirstOption);
                    tool.setSecondOption(SettingsForm2.showSecondOption);

                    // Place the first point at the cursor and move ahead one step
                    commitDragStep();
                    advanceTool(true);
                    return;
                    }
                // Editing mode: fire at stage 0 leaves the tool.
                setToolActive(false, false);
                requestRepaint();
                return;
                }
            toolStep = 2;
            applyToolStep();
            return;
            }

        // Each branch below handles one stage change and returns; a stage without a branch falls
        // to the end of the method.
        if (toolType == 0 || toolType == 3) {
            if (toolStep == 1) {
                toolStep = 2;
                labels[3] = shapeLabels[1];
                // The anchor becomes the origin and the cursor jumps to the opposite corner,
                // origin plus size, so stage 2 starts from the current box.
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2),
                        anchorY + tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3));
                return;
                }
            }
        else if (toolType == 1) {
            if (toolStep == 1) {
                toolStep = 2;
                // For type 1 the cursor moves to point 2, and subStep 1 stops point 1 from being
                // written any more.
                toolSubStep = 1;
                labels[3] = shapeLabels[0] + "2";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 2)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 2)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 2) {
            if (toolStep == 1) {
                toolStep = 2;
                labels[3] = shapeLabels[1];
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2),
                        anchorY + tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3));
                return;
                }
            if (toolStep == 2) {
                toolStep = 3;
                labels[3] = shapeLabels[3];
                // Here the anchor moves to the ellipse centre, origin plus half the size, and the
                // cursor goes to the arc end at start plus extent, using cosDeg for x and
                // subtracting sinDeg for y because screen y grows downward.
                int radiusX = tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2;
                int radiusY = tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2;
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0) + radiusX;
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1) + radiusY;
                baseAngle = ((Integer) tool.getProperty(8, -1)).intValue();
                int angle = baseAngle + ((Integer) tool.getProperty(9, -1)).intValue();
                moveViewport(anchorX + (int)(ShapeMath.cosDeg(angle) * radiusX), anchorY - (int)(ShapeMath.sinDeg(angle) * radiusY));
                return;
                }
            if (toolStep == 3) {
                // Stage 4 keeps the centre anchor from stage 3 and puts the cursor at the start
                // angle; commitDragStep measures the angle around that anchor.
                toolStep = 4;
                labels[3] = shapeLabels[2];
                int radiusX = tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2;
                int radiusY = tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2;
                int angle = ((Integer) tool.getProperty(8, -1)).intValue();
                moveViewport(anchorX + (int)(ShapeMath.cosDeg(angle) * radiusX), anchorY - (int)(ShapeMath.sinDeg(angle) * radiusY));
                return;
                }
            }
        else if (toolType == 4) {
            if (toolStep == 1) {
                toolStep = 2;
                labels[3] = shapeLabels[1];
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2),
                        anchorY + tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3));
                return;
                }
            if (toolStep == 2) {
                toolStep = 3;
                labels[3] = shapeLabels[4];
                // Stage 3 of type 4 moves the cursor to origin plus the offsets in properties 6
                // and 7.
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(6, -1)).doubleValue(), 2),
                        anchorY + tool.toScreen(((Double) tool.getProperty(7, -1)).doubleValue(), 3));
                return;
                }
            }
        else if (toolType == 6) {
            if (toolStep == 1) {
                toolStep = 2;
                // Point 1 is placed, so subStep drops from 3 to 2 and only point 3 keeps following
                // point 2.
                if (toolSubStep == 3) toolSubStep = 2;
                labels[3] = shapeLabels[0] + "2";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 2)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 2)).doubleValue(), 1));
                return;
                }
            if (toolStep == 2) {
                toolStep = 3;
                // From stage 3 on, only point 3 moves.
                toolSubStep = 1;
                labels[3] = shapeLabels[0] + "3";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 3)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 3)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 7 || toolType == 10) {
            boolean moved = false;
            if (forward) {
                // Fire past the last point closes or grows the list. If the last two points are
                // equal, the last press did not move the cursor and the list shrinks: stepLimit 3
                // with points 2 and 3 equal becomes 2, and the method finishes below. Otherwise a
                // point is appended at the previous point's position.
                if (++toolStep > stepLimit) {
                    // A repeated last point ends the point list, otherwise the list grows
                    if (tool.getProperty(2, toolStep - 1).equals(tool.getProperty(2, toolStep - 2))
                            && tool.getProperty(3, toolStep - 1).equals(tool.getProperty(3, toolStep - 2))) {
                        tool.setProperty(new Integer(toolStep - 2), 27, -1);
                        stepLimit = toolStep - 2;
                        }
                    else {
                        tool.setProperty(new Integer(toolStep), 27, -1);
                        stepLimit = toolStep;
                        tool.setProperty(tool.getProperty(2, toolStep - 1), 2, toolStep);
                        tool.setProperty(tool.getProperty(3, toolStep - 1), 3, toolStep);
                        moved = true;
                        }
                    }
                else moved = true;
                }
            else {
                // '3' only walks through existing points and never grows the list.
                if (toolStep >= stepLimit) return;
                toolStep++;
                moved = true;
                }
            if (moved) {
                // Each move onto a later point reduces how many points follow the cursor.
                if (toolSubStep == 3) toolSubStep = 2;
                else if (toolSubStep == 2) toolSubStep = 1;
                labels[3] = shapeLabels[0] + Integer.toString(toolStep);
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, toolStep)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, toolStep)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 8 || toolType == 15) {
            if (toolStep == 1) {
                toolStep = 2;
                labels[3] = shapeLabels[1];
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                // The anchor is the centre; the cursor goes to centre plus half the size, the
                // point whose doubled distance stage 2 turns into the size.
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2,
                        anchorY + tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2);
                return;
                }
            if (toolStep == 2) {
                toolStep = 3;
                labels[3] = shapeLabels[5];
                int radiusX = tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2;
                int radiusY = tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2;
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                int angle = ((Integer) tool.getProperty(10, -1)).intValue();
                moveViewport(anchorX + (int)(ShapeMath.cosDeg(angle) * radiusX), anchorY - (int)(ShapeMath.sinDeg(angle) * radiusY));
                return;
                }
            if (toolStep == 3) {
                toolStep = 4;
                labels[3] = shapeLabels[6];
                int radiusX = tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2;
                int radiusY = tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2;
                int angle = ((Integer) tool.getProperty(11, -1)).intValue();
                moveViewport(anchorX + (int)(ShapeMath.cosDeg(angle) * radiusX), anchorY - (int)(ShapeMath.sinDeg(angle) * radiusY));
                return;
                }
            if (toolType == 15 && toolStep == 4) {
                toolStep = 5;
                labels[3] = shapeLabels[7];
                // Thickness stage: the anchor stays at the centre and the cursor goes half a
                // thickness to its right.
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(12, -1)).doubleValue(), 4) / 2, anchorY);
                return;
                }
            }
        else if (toolType == 11) {
            if (toolStep == 1) {
                toolStep = 2;
                toolSubStep = 1;
                labels[3] = shapeLabels[0] + "2";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 2)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 2)).doubleValue(), 1));
                return;
                }
            if (toolStep == 2) {
                toolStep = 3;
                labels[3] = shapeLabels[7];
                // Type 11 measures its thickness from point 2.
                int startX = tool.toScreen(((Double) tool.getProperty(2, 2)).doubleValue(), 0);
                int startY = tool.toScreen(((Double) tool.getProperty(3, 2)).doubleValue(), 1);
                anchorX = startX;
                anchorY = startY;
                moveViewport(startX + tool.toScreen(((Double) tool.getProperty(12, -1)).doubleValue(), 4) / 2, startY);
                return;
                }
            }
        else if (toolType == 12) {
            if (toolStep == 1) {
                toolStep = 2;
                labels[3] = shapeLabels[1];
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2),
                        anchorY + tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3));
                return;
                }
            if (toolStep == 2) {
                toolStep = 3;
                labels[3] = shapeLabels[7];
                // Type 12 measures its thickness from the origin.
                int startX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                int startY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                anchorX = startX;
                anchorY = startY;
                moveViewport(startX + tool.toScreen(((Double) tool.getProperty(12, -1)).doubleValue(), 4) / 2, startY);
                return;
                }
            }
        else if (toolType == 13) {
            if (toolStep == 1) {
                toolStep = 2;
                if (toolSubStep == 3) toolSubStep = 2;
                labels[3] = shapeLabels[0] + "2";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 2)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 2)).doubleValue(), 1));
                return;
                }
            if (toolStep == 2) {
                toolStep = 3;
                toolSubStep = 1;
                labels[3] = shapeLabels[0] + "3";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 3)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 3)).doubleValue(), 1));
                return;
                }
            if (toolStep == 3) {
                toolStep = 4;
                labels[3] = shapeLabels[7];
                // Type 13 measures its thickness from point 3.
                int startX = tool.toScreen(((Double) tool.getProperty(2, 3)).doubleValue(), 0);
                int startY = tool.toScreen(((Double) tool.getProperty(3, 3)).doubleValue(), 1);
                anchorX = startX;
                anchorY = startY;
                moveViewport(startX + tool.toScreen(((Double) tool.getProperty(12, -1)).doubleValue(), 4) / 2, startY);
                return;
                }
            }
        else if (toolType == 14 || toolType == 17) {
            boolean moved = false;
            if (forward) {
                if (toolStep <= stepLimit) {
                    // As for types 7 and 10, but closing the list with a repeated point moves on
                    // to the thickness stage at stepLimit + 1, anchored at the new last point,
                    // instead of finishing.
                    if (++toolStep > stepLimit) {
                        // A repeated last point ends the point list and moves on to the thickness
                        if (tool.getProperty(2, toolStep - 1).equals(tool.getProperty(2, toolStep - 2))
                                && tool.getProperty(3, toolStep - 1).equals(tool.getProperty(3, toolStep - 2))) {
                            tool.setProperty(new Integer(toolStep - 2), 27, -1);
                            stepLimit = toolStep - 2;
                            // Example: stepLimit 3 with points 2 and 3 equal gives stepLimit 2 and
                            // stage 3, the thickness stage.
                            toolStep = stepLimit + 1;
                            labels[3] = shapeLabels[7];
                            int startX = tool.toScreen(((Double) tool.getProperty(2, stepLimit)).doubleValue(), 0);
                            int startY = tool.toScreen(((Double) tool.getProperty(3, stepLimit)).doubleValue(), 1);
                            anchorX = startX;
                            anchorY = startY;
                            moveViewport(startX + tool.toScreen(((Double) tool.getProperty(12, -1)).doubleValue(), 4) / 2, startY);
                            return;
                            }
                        tool.setProperty(new Integer(toolStep), 27, -1);
                        stepLimit = toolStep;
                        tool.setProperty(tool.getProperty(2, toolStep - 1), 2, toolStep);
                        tool.setProperty(tool.getProperty(3, toolStep - 1), 3, toolStep);
                        moved = true;
                        }
                    else moved = true;
                    }
                }
            else {
                // '3' at the last point enters the thickness stage; at the thickness stage it does
                // nothing.
                if (toolStep >= stepLimit) {
                    if (toolStep == stepLimit) {
                        toolStep = stepLimit + 1;
                        labels[3] = shapeLabels[7];
                        int startX = tool.toScreen(((Double) tool.getProperty(2, stepLimit)).doubleValue(), 0);
                        int startY = tool.toScreen(((Double) tool.getProperty(3, stepLimit)).doubleValue(), 1);
                        anchorX = startX;
                        anchorY = startY;
                        moveViewport(startX + tool.toScreen(((Double) tool.getProperty(12, -1)).doubleValue(), 4) / 2, startY);
                        }
                    return;
                    }
                toolStep++;
                moved = true;
                }
            if (moved) {
                if (toolSubStep == 3) toolSubStep = 2;
                else if (toolSubStep == 2) toolSubStep = 1;
                labels[3] = shapeLabels[0] + Integer.toString(toolStep);
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, toolStep)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, toolStep)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 23) {
            // Type 23 uses radiusX for both axes in the angle stage, so the cursor goes onto a
            // circle; type 24 below uses both radii.
            if (toolStep == 1) {
                toolStep = 2;
                labels[3] = shapeLabels[1];
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2,
                        anchorY + tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2);
                return;
                }
            if (toolStep == 2) {
                toolStep = 3;
                labels[3] = shapeLabels[6];
                int radiusX = tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2;
                int angle = ((Integer) tool.getProperty(11, -1)).intValue();
                moveViewport(anchorX + (int)(ShapeMath.cosDeg(angle) * radiusX), anchorY - (int)(ShapeMath.sinDeg(angle) * radiusX));
                return;
                }
            }
        else if (toolType == 24) {
            if (toolStep == 1) {
                toolStep = 2;
                labels[3] = shapeLabels[1];
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2,
                        anchorY + tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2);
                return;
                }
            if (toolStep == 2) {
                toolStep = 3;
                labels[3] = shapeLabels[6];
                int radiusX = tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2;
                int radiusY = tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2;
                int angle = ((Integer) tool.getProperty(11, -1)).intValue();
                moveViewport(anchorX + (int)(ShapeMath.cosDeg(angle) * radiusX), anchorY - (int)(ShapeMath.sinDeg(angle) * radiusY));
                return;
                }
            }

        // Past the last stage: restart for a new element or finish editing
        if (forward) {
            // Reached when the stage has no further branch. Only fire finishes: in placing mode
            // the tool returns to stage 0 with fresh labels, ready for the next element; in
            // editing mode the tool is switched off. '3' at the last stage changes nothing.
            if (toolConfirmable) {
                toolStep = 0;
                updateToolLabels();
                }
            else setToolActive(false, false);
            requestRepaint();
            }
        }


    /**
     * Steps the active tool back by one stage and places the
     * cursor on the matching point. From stage 0 (or the stage
     * past the last) it jumps to the last stage.
     */
    private void applyToolStep() {
        // At stage 0 the type is re-read from the element, so '1' reopens the element held in
        // tool, such as the one placed last; without an element there is nothing to step to.
        if (toolStep == 0) {
            if (tool == null) return;
            toolType = Element.typeCodeOf(tool);
            }

        if (toolType == 0 || toolType == 3) {
            // Each type treats stage 0 and the stage after its last as entry into the last stage,
            // which lets setScaled re-enter the current stage with toolStep++ followed by this
            // call. The tool name label is set only on this entry.
            if (toolStep == 0 || toolStep == 3) {
                toolStep = 2;
                labels[2] = tool.label();
                labels[3] = shapeLabels[1];
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2),
                        anchorY + tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3));
                return;
                }
            if (toolStep == 2) {
                toolStep = 1;
                labels[3] = shapeLabels[0];
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 1) {
            if (toolStep == 0 || toolStep == 3) {
                toolStep = 2;
                labels[2] = tool.label();
                labels[3] = shapeLabels[0] + "2";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 2)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 2)).doubleValue(), 1));
                return;
                }
            if (toolStep == 2) {
                toolStep = 1;
                labels[3] = shapeLabels[0] + "1";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 1)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 1)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 2) {
            // Type 2 has four stages; entering at stage 4 sets the anchor to the ellipse centre,
            // which stage 3 below reuses.
            if (toolStep == 0 || toolStep == 5) {
                toolStep = 4;
                labels[2] = tool.label();
                labels[3] = shapeLabels[2];
                int radiusX = tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2;
                int radiusY = tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2;
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0) + radiusX;
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1) + radiusY;
                int angle = ((Integer) tool.getProperty(8, -1)).intValue();
                moveViewport(anchorX + (int)(ShapeMath.cosDeg(angle) * radiusX), anchorY - (int)(ShapeMath.sinDeg(angle) * radiusY));
                return;
                }
            if (toolStep == 4) {
                toolStep = 3;
                labels[3] = shapeLabels[3];
                int radiusX = tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2;
                int radiusY = tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2;
                // baseAngle is refreshed here because stage 3 of commitDragStep subtracts it.
                baseAngle = ((Integer) tool.getProperty(8, -1)).intValue();
                int angle = baseAngle + ((Integer) tool.getProperty(9, -1)).intValue();
                moveViewport(anchorX + (int)(ShapeMath.cosDeg(angle) * radiusX), anchorY - (int)(ShapeMath.sinDeg(angle) * radiusY));
                return;
                }
            if (toolStep == 3) {
                toolStep = 2;
                labels[3] = shapeLabels[1];
                // Back at stage 2 the anchor returns to the origin for the box drag.
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2),
                        anchorY + tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3));
                return;
                }
            if (toolStep == 2) {
                toolStep = 1;
                labels[3] = shapeLabels[0];
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 4) {
            if (toolStep == 0 || toolStep == 4) {
                toolStep = 3;
                labels[2] = tool.label();
                labels[3] = shapeLabels[4];
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(6, -1)).doubleValue(), 2),
                        anchorY + tool.toScreen(((Double) tool.getProperty(7, -1)).doubleValue(), 3));
                return;
                }
            if (toolStep == 3) {
                toolStep = 2;
                labels[3] = shapeLabels[1];
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2),
                        anchorY + tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3));
                return;
                }
            if (toolStep == 2) {
                toolStep = 1;
                labels[3] = shapeLabels[0];
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 5) {
            // Type 5 has only stage 1, so every call lands there.
            if (toolStep == 0 || toolStep == 2) {
                toolStep = 1;
                labels[2] = tool.label();
                labels[3] = shapeLabels[0];
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 6) {
            if (toolStep == 0 || toolStep == 4) {
                toolStep = 3;
                labels[2] = tool.label();
                labels[3] = shapeLabels[0] + "3";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 3)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 3)).doubleValue(), 1));
                return;
                }
            if (toolStep == 3) {
                toolStep = 2;
                labels[3] = shapeLabels[0] + "2";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 2)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 2)).doubleValue(), 1));
                return;
                }
            if (toolStep == 2) {
                toolStep = 1;
                labels[3] = shapeLabels[0] + "1";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 1)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 1)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 7 || toolType == 10) {
            // Multi-point types enter at point stepLimit and step back one point per call down to
            // point 1; at point 1 nothing changes.
            if (toolStep == 0 || toolStep == stepLimit + 1) {
                toolStep = stepLimit;
                labels[2] = tool.label();
                labels[3] = shapeLabels[0] + Integer.toString(toolStep);
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, toolStep)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, toolStep)).doubleValue(), 1));
                return;
                }
            if (toolStep > 1) {
                toolStep--;
                labels[3] = shapeLabels[0] + Integer.toString(toolStep);
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, toolStep)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, toolStep)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 8) {
            // Type 8 has four stages; stages 4 and 3 put the cursor on the ellipse at the angles
            // in properties 11 and 10 around the centre anchor.
            if (toolStep == 0 || toolStep == 5) {
                toolStep = 4;
                labels[2] = tool.label();
                labels[3] = shapeLabels[6];
                int radiusX = tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2;
                int radiusY = tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2;
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                int angle = ((Integer) tool.getProperty(11, -1)).intValue();
                moveViewport(anchorX + (int)(ShapeMath.cosDeg(angle) * radiusX), anchorY - (int)(ShapeMath.sinDeg(angle) * radiusY));
                return;
                }
            if (toolStep == 4) {
                toolStep = 3;
                labels[3] = shapeLabels[5];
                int radiusX = tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2;
                int radiusY = tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2;
                int angle = ((Integer) tool.getProperty(10, -1)).intValue();
                moveViewport(anchorX + (int)(ShapeMath.cosDeg(angle) * radiusX), anchorY - (int)(ShapeMath.sinDeg(angle) * radiusY));
                return;
                }
            if (toolStep == 3) {
                toolStep = 2;
                labels[3] = shapeLabels[1];
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2,
                        anchorY + tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2);
                return;
                }
            if (toolStep == 2) {
                toolStep = 1;
                labels[3] = shapeLabels[0];
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 11) {
            // Type 11 enters at its thickness stage, anchored at point 2.
            if (toolStep == 0 || toolStep == 4) {
                toolStep = 3;
                labels[2] = tool.label();
                labels[3] = shapeLabels[7];
                int startX = tool.toScreen(((Double) tool.getProperty(2, 2)).doubleValue(), 0);
                int startY = tool.toScreen(((Double) tool.getProperty(3, 2)).doubleValue(), 1);
                anchorX = startX;
                anchorY = startY;
                moveViewport(startX + tool.toScreen(((Double) tool.getProperty(12, -1)).doubleValue(), 4) / 2, startY);
                return;
                }
            if (toolStep == 3) {
                toolStep = 2;
                labels[3] = shapeLabels[0] + "2";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 2)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 2)).doubleValue(), 1));
                return;
                }
            if (toolStep == 2) {
                toolStep = 1;
                labels[3] = shapeLabels[0] + "1";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 1)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 1)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 12) {
            if (toolStep == 0 || toolStep == 4) {
                toolStep = 3;
                labels[2] = tool.label();
                labels[3] = shapeLabels[7];
                int startX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                int startY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                anchorX = startX;
                anchorY = startY;
                moveViewport(startX + tool.toScreen(((Double) tool.getProperty(12, -1)).doubleValue(), 4) / 2, startY);
                return;
                }
            if (toolStep == 3) {
                toolStep = 2;
                labels[3] = shapeLabels[1];
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2),
                        anchorY + tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3));
                return;
                }
            if (toolStep == 2) {
                toolStep = 1;
                labels[3] = shapeLabels[0];
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 13) {
            if (toolStep == 0 || toolStep == 5) {
                toolStep = 4;
                labels[2] = tool.label();
                labels[3] = shapeLabels[7];
                int startX = tool.toScreen(((Double) tool.getProperty(2, 3)).doubleValue(), 0);
                int startY = tool.toScreen(((Double) tool.getProperty(3, 3)).doubleValue(), 1);
                anchorX = startX;
                anchorY = startY;
                moveViewport(startX + tool.toScreen(((Double) tool.getProperty(12, -1)).doubleValue(), 4) / 2, startY);
                return;
                }
            if (toolStep == 4) {
                toolStep = 3;
                labels[3] = shapeLabels[0] + "3";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 3)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 3)).doubleValue(), 1));
                return;
                }
            if (toolStep == 3) {
                toolStep = 2;
                labels[3] = shapeLabels[0] + "2";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 2)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 2)).doubleValue(), 1));
                return;
                }
            if (toolStep == 2) {
                toolStep = 1;
                labels[3] = shapeLabels[0] + "1";
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, 1)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, 1)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 14 || toolType == 17) {
            // The thickness stage is stepLimit + 1, so stage 0 and stepLimit + 2 enter it; the
            // next call goes to the last point and further calls walk back through the points.
            if (toolStep == 0 || toolStep == stepLimit + 2) {
                toolStep = stepLimit + 1;
                labels[2] = tool.label();
                labels[3] = shapeLabels[7];
                int startX = tool.toScreen(((Double) tool.getProperty(2, stepLimit)).doubleValue(), 0);
                int startY = tool.toScreen(((Double) tool.getProperty(3, stepLimit)).doubleValue(), 1);
                anchorX = startX;
                anchorY = startY;
                moveViewport(startX + tool.toScreen(((Double) tool.getProperty(12, -1)).doubleValue(), 4) / 2, startY);
                return;
                }
            if (toolStep > 1) {
                toolStep--;
                labels[3] = shapeLabels[0] + Integer.toString(toolStep);
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, toolStep)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, toolStep)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 15) {
            // Type 15 follows type 8 with a fifth, thickness stage measured from the centre.
            if (toolStep == 0 || toolStep == 6) {
                toolStep = 5;
                labels[2] = tool.label();
                labels[3] = shapeLabels[7];
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(12, -1)).doubleValue(), 4) / 2, anchorY);
                return;
                }
            if (toolStep == 5) {
                toolStep = 4;
                labels[3] = shapeLabels[6];
                int radiusX = tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2;
                int radiusY = tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2;
                int angle = ((Integer) tool.getProperty(11, -1)).intValue();
                moveViewport(anchorX + (int)(ShapeMath.cosDeg(angle) * radiusX), anchorY - (int)(ShapeMath.sinDeg(angle) * radiusY));
                return;
                }
            if (toolStep == 4) {
                toolStep = 3;
                labels[3] = shapeLabels[5];
                int radiusX = tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2;
                int radiusY = tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2;
                int angle = ((Integer) tool.getProperty(10, -1)).intValue();
                moveViewport(anchorX + (int)(ShapeMath.cosDeg(angle) * radiusX), anchorY - (int)(ShapeMath.sinDeg(angle) * radiusY));
                return;
                }
            if (toolStep == 3) {
                toolStep = 2;
                labels[3] = shapeLabels[1];
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2,
                        anchorY + tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2);
                return;
                }
            if (toolStep == 2) {
                toolStep = 1;
                labels[3] = shapeLabels[0];
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1));
                return;
                }
            }
        else if (toolType == 23 || toolType == 24) {
            // Types 23 and 24 enter at angle stage 3; the anchor is set to the centre first
            // because stages 2 and 3 both measure from it.
            if (toolStep == 0 || toolStep == 4) {
                toolStep = 3;
                labels[2] = tool.label();
                labels[3] = shapeLabels[6];
                int radiusX = tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2;
                int radiusY = tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2;
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                int angle = ((Integer) tool.getProperty(11, -1)).intValue();
                moveViewport(anchorX + (int)(ShapeMath.cosDeg(angle) * radiusX), anchorY - (int)(ShapeMath.sinDeg(angle) * radiusY));
                return;
                }
            if (toolStep == 3) {
                toolStep = 2;
                labels[3] = shapeLabels[1];
                anchorX = tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0);
                anchorY = tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1);
                moveViewport(anchorX + tool.toScreen(((Double) tool.getProperty(4, -1)).doubleValue(), 2) / 2,
                        anchorY + tool.toScreen(((Double) tool.getProperty(5, -1)).doubleValue(), 3) / 2);
                return;
                }
            if (toolStep == 2) {
                toolStep = 1;
                labels[3] = shapeLabels[0];
                moveViewport(tool.toScreen(((Double) tool.getProperty(2, -1)).doubleValue(), 0),
                        tool.toScreen(((Double) tool.getProperty(3, -1)).doubleValue(), 1));
                }
            }
        }


    /**
     * Records the values of the edited element for the
     * frame tracking. Skips recording when a tracker for
     * the same element already exists.
     */
    private void recordToolState() {
        // Trackers are matched by element identity, so recording the same element twice before the
        // next commit adds nothing.
        for (int index = 0; index < trackers.size(); index++)
            if (((CellRangeTracker) trackers.elementAt(index)).getTable() == tool) return;
        // Each addEntry names a property and an index, the pairs commitDragStep writes for this
        // type; index -1 matches the writes that pass -1.
        CellRangeTracker range = new CellRangeTracker(tool);

        if (toolType == 1) {
            range.addEntry(2, 1);
            range.addEntry(3, 1);
            range.addEntry(2, 2);
            range.addEntry(3, 2);
            }
        else if (toolType == 2) {
            range.addEntry(2, -1);
            range.addEntry(3, -1);
            range.addEntry(4, -1);
            range.addEntry(5, -1);
            range.addEntry(8, -1);
            range.addEntry(9, -1);
            }
        else if (toolType == 0 || toolType == 3) {
            range.addEntry(2, -1);
            range.addEntry(3, -1);
            range.addEntry(4, -1);
            range.addEntry(5, -1);
            }
        else if (toolType == 4) {
            range.addEntry(2, -1);
            range.addEntry(3, -1);
            range.addEntry(4, -1);
            range.addEntry(5, -1);
            range.addEntry(6, -1);
            range.addEntry(7, -1);
            }
        else if (toolType == 5) {
            range.addEntry(2, 1);
            range.addEntry(3, 1);
            }
        else if (toolType == 6) {
            range.addEntry(2, 1);
            range.addEntry(3, 1);
            range.addEntry(2, 2);
            range.addEntry(3, 2);
            range.addEntry(2, 3);
            range.addEntry(3, 3);
            }
        else if (toolType == 7) {
            // The multi-point types record one x,y pair per point up to stepLimit, so stepLimit
            // must be current before this runs.
            for (int index = 1; index <= stepLimit; index++) {
                range.addEntry(2, index);
                range.addEntry(3, index);
                }
            }
        else if (toolType == 8) {
            range.addEntry(2, -1);
            range.addEntry(3, -1);
            range.addEntry(4, -1);
            range.addEntry(5, -1);
            range.addEntry(10, -1);
            range.addEntry(11, -1);
            }
        else if (toolType == 10) {
            for (int index = 1; index <= stepLimit; index++) {
                range.addEntry(2, index);
                range.addEntry(3, index);
                }
            }
        else if (toolType == 11) {
            range.addEntry(2, 1);
            range.addEntry(3, 1);
            range.addEntry(2, 2);
            range.addEntry(3, 2);
            range.addEntry(12, -1);
            }
        else if (toolType == 12) {
            range.addEntry(2, -1);
            range.addEntry(3, -1);
            range.addEntry(4, -1);
            range.addEntry(5, -1);
            range.addEntry(12, -1);
            }
        else if (toolType == 13) {
            range.addEntry(2, 1);
            range.addEntry(3, 1);
            range.addEntry(2, 2);
            range.addEntry(3, 2);
            range.addEntry(2, 3);
            range.addEntry(3, 3);
            range.addEntry(12, -1);
            }
        else if (toolType == 14) {
            for (int index = 1; index <= stepLimit; index++) {
                range.addEntry(2, index);
                range.addEntry(3, index);
                }
            // Types 14 and 17 also record the thickness after their points.
            range.addEntry(12, -1);
            }
        else if (toolType == 15) {
            range.addEntry(2, -1);
            range.addEntry(3, -1);
            range.addEntry(4, -1);
            range.addEntry(5, -1);
            range.addEntry(10, -1);
            range.addEntry(11, -1);
            range.addEntry(12, -1);
            }
        else if (toolType == 17) {
            for (int index = 1; index <= stepLimit; index++) {
                range.addEntry(2, index);
                range.addEntry(3, index);
                }
            range.addEntry(12, -1);
            }
        else if (toolType == 23) {
            range.addEntry(2, -1);
            range.addEntry(3, -1);
            range.addEntry(4, -1);
            range.addEntry(5, -1);
            range.addEntry(11, -1);
            }
        else if (toolType == 24) {
            range.addEntry(2, -1);
            range.addEntry(3, -1);
            range.addEntry(4, -1);
            range.addEntry(5, -1);
            range.addEntry(11, -1);
            }
        // A type without a branch still gets a tracker with no entries, which marks the element as
        // recorded.
        trackers.addElement(range);
        }
    }
