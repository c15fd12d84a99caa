package modules.image;

import app.core.Graphics2;
import app.svg.MviDocument;

final class StreamImageSource implements ImageSource {

    // the loaded vector document

    private MviDocument document;

    /**
     * A null document is accepted; only isEmpty checks for it, and every other method dereferences
     * it.
     */
    public StreamImageSource(MviDocument document) {
        this.document = document;
    }
    
    public final int getWidth() {
        return document.width;
    }
    
    public final int getHeight() {
        return document.height;
    }
    
    public final void setSize(int width, int height) {
        document.setSize(width, height);
    }
    
    /**
     * Paints on the underlying Graphics at the given offset; transform is not passed on.
     */
    public final void render(Graphics2 g, int x, int y, int transform) {
        document.paint(g.getGraphics(), x, y);
    }

    /**
     * Get effect duration in ms
     */
    public final long getFrameDuration() {
        // ImageView uses this as the Timer period, and scheduleAtFixedRate rejects a period of
        // zero or less.
        return document.getFrameDuration();
    }

    /**
     * Get current frame index
     */
    public final int getCurrentFrame() {
        return document.currentFrame;
    }

    /**
     * Go to a frame in the image
     * @param frame frame index
     */
    public final void seekFrame(int frame) {
        // Range handling is left to the document; ImageView passes current ±10 unchecked.
        document.seekFrame(frame);
    }

    /**
     * Advance to next animation frame
     */
    public final boolean nextFrame() {
        return document.nextFrame();
    }

    /**
     * Go to the previous animation frame
     */
    public final boolean previousFrame() {
        return document.previousFrame();
    }

    /**
     * @return true if this is an empty image source
     */
    public final boolean isEmpty() {
        if (document == null) {
            return true;
        }
        return false;
    }

}
