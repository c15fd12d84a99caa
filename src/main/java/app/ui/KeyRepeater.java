package app.ui;

import app.core.Screen;

/**
 * Helper class for handling key repeat.
 * Start with startRepeat( keyCode ), end with stopRepeat. Will invoke the owner's onKeyPressed while down
 * 
 */
public final class KeyRepeater implements Runnable {
	
	private Screen owner;
	
	private Object lock;
	
	private Thread repeatThread;
	private boolean waiting;
	private volatile boolean repeating;
	private int repeatKey;

	public KeyRepeater(Screen owner) {
		this.owner = owner;
		
		this.lock = new Object();
		this.repeatThread = new Thread(this, "ColorSelector/KeyRepeat");
		repeatThread.start();
	}
	
	public final void startRepeat(int key) {
		// Ignored while the thread is past its wait (delaying or repeating), so a second press
		// doesn't restart the delay.
		if (waiting) { 
			return;
		}
		this.repeatKey = key;
		this.repeating = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	
	public final void stopRepeat() {
		this.repeating = false;
		// The interrupt cuts short the initial delay and sends the thread back to waiting.
		repeatThread.interrupt();
	}
	
	public final void run() {
		// Runs until the app ends
		while (true) {
			try {
				// Wait for activation
				synchronized (lock) {
					waiting = false;
					lock.wait();
				}
				waiting = true;
				// Initial delay
				Thread.sleep(450);
				// Fire key tasks until stopped
				while (repeating) {
					// Repeats as fast as yield allows, with no delay between calls.
					owner.onKeyPressed(repeatKey);
					Thread.yield();
				}
			} catch (InterruptedException e) { }
		}
	}
	
}
