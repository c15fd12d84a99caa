package app.ui;

/**
 * Builds the settings form off the event thread and shows it; the form returns to the screen the
 * menu was opened over.
 */
public final class OpenAfterConfirm implements Runnable {
    private CommandHandler handler;

    public OpenAfterConfirm(CommandHandler handler) {
        this.handler = handler;
    }

    public final void run() {
        // pendingScreen is read when this runs, not when it is built, so the latest return screen
        // is used.
        AppContext.screenManager.show(new SettingsForm(handler.screen.pendingScreen));
    }
}
