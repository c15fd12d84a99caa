package app.core;

/**
 * A screen that draws nothing.
 */
final class NoopHandler extends Screen {

    NoopHandler(final GameCanvas canvas) {
        super();
    }

    /**
     * Drawing is empty by design; the canvas passed in is not kept.
     */
    public final void render(Graphics2 g) {
    }
}
