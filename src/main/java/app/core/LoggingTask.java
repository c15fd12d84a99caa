/*
 * Base for Runnable tasks that collect a text log and share a cancel flag with a ProgressListener;
 * register passes the task to TaskScheduler. setController must come before stop, which uses the
 * controller.
 */
package app.core;

import app.compat.ProgressListener;
import app.ui.TaskScheduler;

public abstract class LoggingTask implements Runnable
{
	protected StringBuffer log = new StringBuffer();
	
	protected ProgressListener controller;
	
	protected boolean  running = true;
	protected boolean  done = true;
	
	public void register()
	{
		TaskScheduler.start(this);
	}
	
	public final void stop()
	{
		running = false;
		controller.setCancelled(true);
	}

	public final void setController(ProgressListener controller)
	{
		this.controller = controller;
		controller.setCancelled(false);
	}
	
	public final String getLog()
	{
		return log.toString();
	}
	
	protected final void logError(Throwable error)
	{
		error.printStackTrace();
		log.append(error);
		log.append('\n');
		log.append('\n');
	}
	
	public final boolean isDone()
	{
		return done;
	}
	
	public void run() {}
}
