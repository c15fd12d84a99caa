package modules.image;

import app.core.Graphics2;

/**
 * Implemented by a bitmap, a vector document and a placeholder. After setSize the width and height
 * getters report the new size. Static images give 0 for duration and frame and false for stepping.
 */
public interface ImageSource {
    
    /**
     * @return the image's current width in pixels
     */
    public int getWidth();
    
    /**
     * @return the image's current height in pixels
     */
    public int getHeight();
    
    /**
     * @param width  width in pixels
     * @param height height in pixels
     */
    public void setSize(int width, int height);
    
    /**
     * Drawn the image
     * @param x the x offset
     * @param y the y offset
     * @param transform 0 for no transform, otherwise {@link javax.microedition.lcdui.game.Sprite#TRANS_ROT90} and other variants
     */
    public void render(Graphics2 g, int x, int y, int transform);

    /**
     * @return effect duration in ms
     */
    public long getFrameDuration();

    /**
     * @return current frame index
     */
    public int getCurrentFrame();

    /**
     * Go to a frame in the image
     * @param frame frame index
     */
    public void seekFrame(int frame);

    /**
     * Advance to next animation frame
     */
    public boolean nextFrame();

    /**
     * Go to the previous animation frame
     */
    public boolean previousFrame();

    /**
     * @return true if this is an empty image source
     */
    public boolean isEmpty();

}
