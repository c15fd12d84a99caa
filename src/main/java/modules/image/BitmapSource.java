package modules.image;

import app.core.Graphics2;
import app.core.ImageTools;

import javax.microedition.lcdui.Image;

/**
 * A bitmap image source
 */
final class BitmapSource implements ImageSource {

    /**
     * Replaced by setSize, so the original pixels and size are lost after the first resize.
     */
    private Image image;

    /**
     * A null image makes isEmpty true; the other methods would throw.
     */
    public BitmapSource(Image image) {
        this.image = image;
    }
    
    public final int getWidth() {
        return image.getWidth();
    }
    
    public final int getHeight() {
        return image.getHeight();
    }

    /**
     * Swaps in a scaled copy. That is why ImageView reads the original size first, and why
     * reapplyScale reloads bitmaps rather than resizing again.
     */
    public final void setSize(int width, int height) {
        image = ImageTools.scale(image, width, height, false, true);
    }

    public final void render(Graphics2 g, int x, int y, int transform) {
        // Anchor 20 is TOP|LEFT (16+4).
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 20);
    }

    /**
     * Get effect duration in ms
     */
    public final long getFrameDuration() {
        return 0;
    }

    /**
     * Get current frame index
     */
    public final int getCurrentFrame() {
        return 0;
    }

    /**
     * Go to a frame in the image
     * @param frame frame index
     */
    public final void seekFrame(int frame) {
    }

    /**
     * Advance to next animation frame
     */
    public final boolean nextFrame() {
        return false;
    }

    /**
     * Go to the previous animation frame
     */
    public final boolean previousFrame() {
        return false;
    }

    /**
     * @return true if this is an empty image source
     */
    public final boolean isEmpty() {
        if (image == null) {
            return true;
        }
        return false;
    }

}
