package galbezo;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** Waits for the phone's event thread, which shows what setCurrent was given. */
public final class Screens {
	private Screens() {}

	/** Returns once every display event queued so far has run. */
	public static void settle(Display display) throws InterruptedException {
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		display.callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					ran[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			for (int i = 0; i < 50 && !ran[0]; i++)
				done.wait(100);
		}
	}

	/** Waits for the MIDlet's startApp (run on the phone's own thread) to show its screen. */
	public static Displayable shown(MIDlet m) throws InterruptedException {
		for (int i = 0; i < 100 && Phone.current(m) == null; i++)
			Thread.sleep(50);
		settle(Display.getDisplay(m));
		return Phone.current(m);
	}
}
