/*
 * Moves the renderer's playlist one item forward for a positive direction or back for a negative
 * one, after clearing the animating flag and joining the animation thread so no animation step
 * runs during the move. The new position is then passed to AppContext.fileList.onFileRead with the
 * renderer's panel id, and animation restarts on a new thread running task if it was on.
 */
package modules.mascot;

import app.ui.AppContext;

final class PlaybackTask implements Runnable
{
	private Runnable	task;
	private int	direction;
	private final MascotRenderer	owner;

	public PlaybackTask( final MascotRenderer owner, Runnable runnable, int direction )
	{
		this.owner = owner;
		this.task = runnable;
		this.direction = direction;
	}

	public final void	run()
	{
		boolean	wasAnimating;

		wasAnimating = MascotRenderer.isAnimating(owner);
		MascotRenderer.setAnimating(owner, false);

		if ((MascotRenderer.getAnimThread(owner) != null) && MascotRenderer.getAnimThread(owner).isAlive())
			try
			{
				MascotRenderer.getAnimThread(owner).join();
			}
			catch (InterruptedException e) {}

		if (direction > 0)
			MascotRenderer.getPlaylist(owner).advance( false );
		else if (direction < 0)
			MascotRenderer.getPlaylist(owner).retreat( false );

		AppContext.fileList.onFileRead( MascotRenderer.getPlaylist(owner), null, MascotRenderer.getPlayerId(owner) );

		MascotRenderer.setAnimating(owner, wasAnimating);
		if (MascotRenderer.isAnimating(owner))
		{
			MascotRenderer.setAnimThread(owner, new Thread( task )).start();
		}
	}
}
