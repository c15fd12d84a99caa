package modules.image;

import app.core.Graphics2;
import app.ui.PlayerUiTheme;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PlaceholderSource implements ImageSource {

    private Image image;

    public PlaceholderSource() {
        // Default size until computeLayout fits it to the canvas.
        setSize(768, 576);
    }
    
    public final int getWidth() {
        return image.getWidth();
    }
    
    public final int getHeight() {
        return image.getHeight();
    }
    
    /**
     * Redraws a new image at the requested size instead of scaling pixels, so the pattern stays
     * sharp. drawRect covers width+1 pixels, hence width-1, which keeps the white border inside
     * the image.
     */
    public final void setSize(int width, int height) {
        image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0xFF000000);
        g.fillRect(0, 0, width, height);
        PlayerUiTheme.fillColorBands(g, 0, 0, width, height);
        g.setColor(0xFFFFFFFF);
        g.drawRect(0, 0, width-1, height-1);
    }
    
    public final void render(Graphics2 g, int x, int y, int transform) {
        // Anchor 20 is TOP|LEFT (16+4), so x and y give the top-left corner.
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
        // The constructor assigns the image, so this is false once construction succeeds.
        if (image == null) {
            return true;
        }
        return false;
    }

}
