package modules.viart;

/* RepeatTimer - action-repeat timer (to emulate pressing and hold of a key) */
public final class RepeatTimer implements Runnable
{
	public RepeatTimer(ShapeEditorCanvas parent)
	{
		this.parent = parent;
		moveLock = new Object();
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * A trigger arriving while the worker is still repeating is dropped, not queued.
	 */
	public void trigger(int arg)
	{
		if(moving)
			return;

		argument = arg;

		isMoving = true;
		synchronized(moveLock)
		{
			moveLock.notifyAll();
		}
	}
	
	public void stop()
	{
		isMoving = false;
		// The interrupt ends the sleep or repeat loop; the worker returns to waiting for the next
		// trigger.
		thread.interrupt();
	}

	public void run()
	{
		// An interrupt only ends the current repeat; the thread keeps waiting for the next one
		for(;;)
		{
			try
			{
				for(;;)
				{
					synchronized(moveLock)
					{
						// The flag is cleared under the lock so that trigger accepts new requests
						// only while the worker waits.
						moving = false;
						moveLock.wait();
					}
					moving = true;

					// Initial delay (process is started after this)
					Thread.sleep(450);

					while(isMoving)
					{
						parent.onKeyPressed(argument);
						// The yield is the only pause between repeats, so the key handler runs as
						// often as the thread is scheduled.
						Thread.yield();
					}
				}
			}
			catch(InterruptedException ie) {}
		}
	}

	private ShapeEditorCanvas parent;
	private Thread thread;
	private Object moveLock;
	private boolean moving;
	private boolean isMoving;
	private int argument;
}
