/*
 * Timer task that advances an ImageSource one frame while holding the source's lock, then repaints
 * the screen and waits for that paint to finish.
 */
package modules.image;

import app.core.Screen;

import java.util.TimerTask;

public final class FrameTask extends TimerTask {

    private ImageSource source;
    private Screen screen;
    
    public FrameTask(ImageSource source, Screen screen) {
        this.source = source;
        this.screen = screen;
    }

    public final void run() {
        synchronized (source) {
            source.nextFrame();
        }
        screen.show();
        screen.serviceRepaints();
    }

}
