/*
 * Advances an MviDocument's frames on a background thread that is started in the constructor. play
 * stores the document and frame delay, raises isPlaying and wakes the thread. The thread steps a
 * frame, sleeps and asks the canvas to repaint until stop clears the flag and interrupts it, then
 * waits again.
 */
package modules.viart;

import app.svg.MviDocument;

/* Thread for playing the animation frames */
public final class PlayerThread implements Runnable
{
	public PlayerThread(ShapeEditorCanvas parent)
	{
		this.parent = parent;
		playLock = new Object();
		thread = new Thread(this);
		thread.start();
	}

	public void play(MviDocument mvi)
	{
		data = mvi;
		frameDelay = data.getFrameDuration();
		isPlaying = true;
		synchronized(playLock)
		{
			playLock.notifyAll();
		}
	}
	
	public void stop()
	{
		isPlaying = false;
		thread.interrupt();
	}
	
	public boolean isPlaying()
	{
		// Reports the worker's own state, not the requested isPlaying flag.
		return playing;
	}

	public void run()
	{
		// An interrupt only ends the current playback; the thread keeps waiting for the next one
		for(;;)
		{
			try
			{
				for(;;)
				{
					synchronized(playLock)
					{
						playing = false;
						playLock.wait();
					}
					playing = true;

					while(isPlaying)
					{
						synchronized(data)
						{
							// Locked on the document so that frame changes do not interleave with
							// other code that synchronises on it.
							data.nextFrame();
						}
						Thread.sleep(frameDelay);
						parent.requestRepaint();
					}
				}
			}
			catch(InterruptedException ie) {}
		}
	}

	private ShapeEditorCanvas parent;
	private Thread thread;
	private Object playLock;
	private boolean playing;
	private MviDocument data;
	private boolean isPlaying;
	private long frameDelay;
}
