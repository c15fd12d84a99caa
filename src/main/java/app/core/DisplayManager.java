package app.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Manager of the app's user interface, which switches the display
 * between its own screen canvas (for app screens) and any other
 * displayable.  This manager also runs "auto-advance" tasks.
 */
public final class DisplayManager
    implements CommandListener {

    // ---------------------------------------------------- Fields

    /**
     * Two "modes": either some other displayable is current, in
     * which case our screen canvas is inactive, or we control the
     * display through our own screen canvas.
     */
    private Display display;
    /**
     * The canvas stays as one instance; screens are swapped inside it.
     */
    private GameCanvas screenCanvas;
    private boolean showingCanvas;
    private Object pendingAction;

    // ---------------------------------------------------- Constructors

    public DisplayManager(Display d) {
        this.display = d;
        this.screenCanvas = new GameCanvas();
        this.showingCanvas = false;
    }

    // ---------------------------------------------------- CommandListener methods

    /**
     * Shows the pending action object, if any, once.
     */
    public final void commandAction(Command c, Displayable d) {
        // The action is cleared after showing, so a command triggers it only once.
        if (this.pendingAction != null) {
            this.show(this.pendingAction);
            this.pendingAction = null;
        }
    }

    // ---------------------------------------------------- Public methods

    /**
     * Returns the screen canvas through which screens are shown on our display.
     */
    public final GameCanvas getScreenCanvas() { return this.screenCanvas; }

    /**
     * Shows a display object, which can be a screen holder, an app screen,
     * or any other displayable.
     */
    public final void show(Object o) {

        // If the caller provided a screen holder, unwrap it
        if (o instanceof ScreenHolder) {
            // A holder is always unwrapped and bypasses the error-log check below.
            o = ((ScreenHolder) o).target;
        }

        // If the error log is showing, hand the object to it and return
        else if (this.currentScreen() instanceof ErrorLog) {
            // While the error log is showing, other objects go to it instead of the display.
            ErrorLog.getInstance().setReturnTarget(o);
            return;
        }

        // Examine the object to decide what kind of display it is
        if (o instanceof Screen) {
            this.screenCanvas.setScreen((Screen) o);
            // The canvas is made current only when switching from another displayable.
            if (!this.showingCanvas) {
                this.display.setCurrent(this.screenCanvas);
                this.showingCanvas = true;
            }
        }
        else {
            // Any non-screen object must be a Displayable, or this cast throws.
            this.display.setCurrent((Displayable) o);
            this.showingCanvas = false;
        }
    }

    /**
     * Runs an auto-advance task, with an action object to
     * take at the end of the timeout.  Spawns a thread to run
     * the task and returns control to the caller.
     *
     * @param  auto-advance task
     * @param  action to perform when the auto-advance finishes
     */
    public final void showTimed(AutoAdvanceTask runner, Object action) {

        // Show the runner view and launch the task
        this.show(runner);
        if (runner.isEnabled()) {
            // Stored so commandAction can show the action once the task reports back.
            this.pendingAction = action;
            runner.attach(this);
            // The task runs on its own thread so this call returns at once.
            new Thread(runner, "DisplayManager/AutoAdvance").start();
        }
    }

    /**
     * Returns whatever is currently displayed.
     *
     * @return  current display object, or <code>null</code>
     */
    public final Object currentScreen() {
        // Asks the canvas in screen mode, because the display then only reports the canvas.
        return this.showingCanvas? this.screenCanvas.getScreen() : this.display.getCurrent();
    }
}
