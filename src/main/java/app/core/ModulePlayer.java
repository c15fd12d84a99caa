package app.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.VolumeControl;

import app.audio.PcmSource;
import app.audio.WavHeaderWriter;

/**
* Plays a decoded PCM source as one seamless player by splitting it into
* WAV blocks that are played in turn by two internal players.
*/

public final class ModulePlayer
	implements Runnable, Player, PlayerListener
{
	private static Random random = new Random();

	public static final int sampleRates[] = {
		8000, 11025, 16000, 22050, 32000, 44100
	};

	private PcmSource source;
	private int sampleRate;
	private int blockCount; // number of seconds in one block
	private int bufferSamples; // number of samples in one block
	private int jitter; // random variation of the block length (in samples)
	private int totalSamples; // total number of samples in source
	private int remainingSamples;
	
	/**
	 * currentPlayer is always one of firstPlayer or secondPlayer, or null; the other slot holds
	 * the next block being prepared.
	 */
	private Player currentPlayer, firstPlayer, secondPlayer;
	private byte[] firstBuffer, secondBuffer; // blocks themselves
	private Thread bufferThread;

	private long mediaTimeOffset;
	private long durationMicros;

	private Vector listeners;
	private int state;
	private int loopCount;

	private VolumeControl volumeControl;
	private int volumeLevel;
	private boolean mute;

	public ModulePlayer(InputStream compressedSource, int _sampleRate,
		int sourceLength, int _blockCount)
		throws IOException
	{
		// _sampleRate is an index into sampleRates (0..5), not a rate in hertz; any other value
		// throws ArrayIndexOutOfBoundsException.
		sampleRate = sampleRates[_sampleRate];
		blockCount = _blockCount;

		source = new PcmSource(compressedSource, sampleRate, sourceLength);
		
		totalSamples = source.length();
		// Long arithmetic keeps the product from overflowing; for example 441000 samples at 44100
		// Hz give 10000000 microseconds.
		durationMicros = totalSamples * 1000000L / sampleRate;
		
		listeners = new Vector();
		
		state = UNREALIZED;
		volumeLevel = 100;
		mute = false;
	}

	public final void addPlayerListener(PlayerListener playerListener) {
		if (playerListener != null && !listeners.contains(playerListener))
			listeners.addElement(playerListener);
	}

	/**
	 * deallocate throws IllegalStateException if the player is already closed, so a second close
	 * fails before listeners hear CLOSED again. It waits for a block change under way (a stopped
	 * block reports END_OF_MEDIA in MicroEmulator), so no fill starts after the buffers are dropped.
	 */
	public final synchronized void close() {
		deallocate();
		state = Player.CLOSED;
		notifyListeners(PlayerListener.CLOSED, null);
		firstBuffer = null;
		secondBuffer = null;
		source = null;
		System.gc();
		// это последний хит для игрока, так что все выгружаем
	}

	public final void deallocate() {
		if (state == Player.CLOSED)
			throw new IllegalStateException("Player is closed");

		// Stopping first moves a STARTED player back to PREFETCHED so the release branch below
		// also runs for it.
		try {
			stop();
		} catch (MediaException e) {}

		if (state == PREFETCHED) {
			// Waits for a running fill so it cannot create a player after both slots have been
			// cleared.
			if (bufferThread != null) {
				if (bufferThread.isAlive()) {
					try {
						bufferThread.join();
					} catch (InterruptedException e) {}
				}
			}

			currentPlayer = null;
			updateVolumeControl();

			if (firstPlayer != null) {
				firstPlayer.close();
				firstPlayer = null;
			}

			if (secondPlayer != null) {
				secondPlayer.close();
				secondPlayer = null;
			}

			// After release, the next prefetch or start refills both blocks from the current
			// source position.
			state = REALIZED;
		}
	}

	public final String getContentType() {
		return "audio/x-wav";
	}

	public final long getDuration() {
		if (state == Player.CLOSED)
			throw new IllegalStateException("Player is closed");
		return durationMicros;
	}

	public final long getMediaTime() {
		if (state == Player.CLOSED)
			throw new IllegalStateException("Player is closed");

		// Media time is the sum of completed block durations plus the position inside the block
		// that is playing.
		if (currentPlayer != null)
			return mediaTimeOffset + currentPlayer.getMediaTime();
		return mediaTimeOffset;
	}

	public final int getState() {
		return state;
	}

	public final TimeBase getTimeBase() {
		// MicroEmulator's Manager has no getSystemTimeBase: the system clock in microseconds.
		return new TimeBase() { public long getTime() { return System.currentTimeMillis() * 1000; } };
	}

	public final void prefetch()
		throws MediaException
	{
		realize();

		// Both fills run on the helper thread but are joined one after the other, so prefetch
		// returns only when both blocks are ready. Each run fills the first empty slot, so the
		// first run builds firstPlayer and the second builds secondPlayer.
		if (state == REALIZED) {
			startBufferThread();
			if (bufferThread.isAlive()) {
				try {
					bufferThread.join();
				} catch (InterruptedException e) {}
			}
		
			currentPlayer = firstPlayer;
			updateVolumeControl();

			// буферизуем и второй блок

			startBufferThread();
			if (bufferThread.isAlive()) {
				try {
					bufferThread.join();
				} catch (InterruptedException e) {}
			}
		
			state = PREFETCHED;
		}
	}

	public final void realize()
		throws MediaException
	{
		if (state == Player.CLOSED)
			throw new IllegalStateException("Player is closed");

		if (state == UNREALIZED) {
			source.seek(0);
			remainingSamples = totalSamples;
			mediaTimeOffset = 0;
			
			while (true) { // заказываем память
				try {
					if (blockCount <= 0) {
						// With no block length given, a block holds half the duration plus one
						// second, for example 3 seconds for a 5-second source.
						blockCount = (int)(durationMicros / 2000000) + 1;
					}
				
					bufferSamples = blockCount * sampleRate;
					// Block lengths vary by up to a fifth either way; for example 1 second at 8000
					// Hz gives jitter 1600.
					jitter = bufferSamples / 5;

					// Мы вычисляем размер буфера с учетом дополнительной
					// памяти на jitter -- на случай, если он сработает на
					// все 100%

					final int fullBlockSize = (bufferSamples + jitter) << 1 << 1;
					// Four bytes per sample frame: 1 second at 8000 Hz is (8000 + 1600) * 4 =
					// 38400 bytes, plus the 44-byte header gives 38444.
					final int bufferSize = fullBlockSize + 44; // + WAV header
				
					firstBuffer = new byte[bufferSize];
					secondBuffer = new byte[bufferSize];
				} catch (Throwable e) {
					firstBuffer = null;
					secondBuffer = null;
					System.gc();

					--blockCount;

					if (blockCount <= 0) {
						throw new MediaException("Consider this as " +
							"\"OutOfMemoryError\"");
					}

					continue;
				}

				break;
			}
			
			state = REALIZED;
		}
	}

	public final void removePlayerListener(PlayerListener playerListener) {
		if (playerListener != null)
			listeners.removeElement(playerListener);
	}

	public final void setLoopCount(int count) {
		loopCount = count;
	}

	public final long setMediaTime(long t)
		throws MediaException
	{
		if (state == Player.CLOSED)
			throw new IllegalStateException("Player is closed");

		if (t < 0)
			t = 0;
		else if (t > durationMicros)
			t = durationMicros;

		if (currentPlayer != null) {
			// If the target time lies inside the block that is playing, only that player is moved.
			if (t >= mediaTimeOffset && t <= mediaTimeOffset
				+ currentPlayer.getDuration())
			{
				currentPlayer.setMediaTime(t - mediaTimeOffset);
				return getMediaTime();
			}
		}
		boolean wasStarted = state == Player.STARTED;
		// если закотовка блоков была прервана или уже закончена, и
		// текущие блоки не могут покрыть данный временной отрезок, нужно
		// деаллоцировать всю эту конструкцию

		deallocate();

		// Converts microseconds to a sample index; for example 2.5 s at 8000 Hz is sample 20000.
		int samplePosition = (int)(sampleRate * t / 1000000);
		source.seek(samplePosition);
		remainingSamples = totalSamples - samplePosition;
		
		mediaTimeOffset = t;
		if (wasStarted)
			start();
		
		return getMediaTime();
	}

	public final void setTimeBase(TimeBase timeBase) {}

	public final void start()
		throws MediaException
	{
		prefetch();

		// A player can still be null here when prefetch found no samples left to buffer.
		if (state == PREFETCHED && currentPlayer != null) {
			currentPlayer.start();
			state = Player.STARTED;
			notifyListeners(PlayerListener.STARTED, null);
		}
	}

	public final void stop()
		throws MediaException
	{
		if (state == Player.CLOSED)
			throw new IllegalStateException("Player is closed");

		if (state == Player.STARTED) {
			if (currentPlayer != null)
				currentPlayer.stop();
			state = PREFETCHED;
			notifyListeners(PlayerListener.STOPPED, null);
		}
	}

	public final String getSourceName() {
		return source.getName();
	}

	private void updateVolumeControl() {
		if (currentPlayer != null) {
			// Each new internal player receives the stored level and mute setting, so volume
			// persists across block changes.
			volumeControl = (VolumeControl)currentPlayer.getControl("VolumeControl");
			// A player without the control (MicroEmulator's has none) plays at its own level, as
			// setVolumeLevel already allows.
			if (volumeControl != null) {
				volumeControl.setLevel(volumeLevel);
				volumeControl.setMute(mute);
			}
		} else
			volumeControl = null;
	}

	public final void setVolumeLevel(int newLevel) {
		volumeLevel = newLevel;

		if (volumeControl != null)
			volumeControl.setLevel(volumeLevel);
	}
	
	public final void setMute(boolean newMute) {
		mute = newMute;

		if (volumeControl != null)
			volumeControl.setMute(mute);
	}

	/**
	* Observing internal players to track playback state and create
	* new ones.
	*/

	public final synchronized void playerUpdate(Player player, String event, Object data) {
		// Internal players may report STARTED after this player has already stopped; they are
		// halted so sound never plays outside the STARTED state.
		if (event.equals(PlayerListener.STARTED)) {
			if (state != Player.STARTED) {
				try {
					player.stop();
				} catch (MediaException e) {}
			}
		} else if (event.equals(END_OF_MEDIA)) {
			try {
				// Waits until the next block is built before switching to it.
				if (bufferThread.isAlive()) {
					try {
						bufferThread.join();
					} catch (InterruptedException e) { }
				}

				if (player == firstPlayer) {
					mediaTimeOffset += player.getDuration();
					currentPlayer = secondPlayer;
					
					updateVolumeControl();
					
					// A null second player means no block was built because the source is
					// exhausted.
					if (secondPlayer != null) {
						if (state == Player.STARTED) {
							secondPlayer.start();
						}
					} else { // закончился последний блок
						notifyListeners(END_OF_MEDIA, null);
						
						if (state != Player.CLOSED) {
							state = PREFETCHED;
							if (loopCount < 0) {
								// A negative loop count repeats forever; a positive one is
								// decremented per repeat. Seeking back deallocates, so the loop
								// is started again here.
								setMediaTime(0);
								start();
							} else if(loopCount > 0) {
								setMediaTime(0);
								--loopCount;
								start();
							} else
								setMediaTime(0);
						}
						return;
					}

					// Closing the finished player frees its slot so the fill started below can
					// build the block after the next one.
					if (firstPlayer != null) {
						firstPlayer.close();
						firstPlayer = null;
					}
				} else if (player == secondPlayer) {
					mediaTimeOffset += player.getDuration();
					currentPlayer = firstPlayer;
					
					updateVolumeControl();
					
					if (firstPlayer != null) {
						if (state == Player.STARTED) {
							firstPlayer.start();
						}
					} else { // закончился последний блок
						notifyListeners(END_OF_MEDIA, null);

						if (state != Player.CLOSED) {
							state = PREFETCHED;
							if (loopCount < 0) {
								setMediaTime(0);
								start();
							} else if(loopCount > 0) {
								setMediaTime(0);
								--loopCount;
								start();
							} else
								setMediaTime(0);
						}
						return;
					}

					if (secondPlayer != null) {
						secondPlayer.close();
						secondPlayer = null;
					}
				} else
					return;

				startBufferThread();
			} catch (Exception e) {
				ErrorLog.logError(97, e);
				deallocate();
			}
		}
	}

	private void startBufferThread() {
		bufferThread = new Thread(this, "ModulePlayer/Bufferization");
		bufferThread.setPriority(Thread.MIN_PRIORITY);
		bufferThread.start();
	}

	public final void run() {
		try {
			// With nothing left to read, no player is built and its slot stays null, which marks
			// the end of the source.
			if (remainingSamples <= 0)
				return;

			Thread.yield();

			final int samples;

			if (remainingSamples > bufferSamples + jitter) {
				if (jitter > 0) {
					// nextInt() % jitter lies in (-jitter, jitter), so a block never exceeds
					// bufferSamples + jitter, the size that was allocated.
					samples = bufferSamples + (random.nextInt() % jitter);
				} else {
					samples = bufferSamples;
				}
			} else {
				samples = remainingSamples;
			}

			remainingSamples -= samples;

			/*
			* Each run prepares a single block: the first player if it is
			* missing, otherwise the second one.
			*/

			if (firstPlayer == null) {
				/// --- firstBuffer ---

				WavHeaderWriter.writeHeader(firstBuffer, 2, sampleRate, 2,
					samples);
				source.read(firstBuffer, 44, samples);
			
				firstPlayer = Manager.createPlayer
					(new ByteArrayInputStream(firstBuffer), "audio/x-wav");
				firstPlayer.realize();

				firstPlayer.prefetch();
				firstPlayer.addPlayerListener(this);
			} else if (secondPlayer == null) {
				/// --- secondBuffer ---
			
				WavHeaderWriter.writeHeader(secondBuffer, 2, sampleRate, 2,
					samples);
				source.read(secondBuffer, 44, samples);
			
				secondPlayer = Manager.createPlayer
					(new ByteArrayInputStream(secondBuffer), "audio/x-wav");
				secondPlayer.realize();
			
				secondPlayer.prefetch();
				secondPlayer.addPlayerListener(this);
			} else {
				deallocate();
			}
		} catch (Exception e) {
			ErrorLog.logError(98, e);
		}
	}

	/**
	* Fires specified event on all listeners.
	*/
	
	private void notifyListeners(String event, Object eventData) {
		// The eventData argument is never passed on; listeners always receive null.
		for (int i = 0; i < listeners.size(); ++i)
			((PlayerListener)listeners.elementAt(i)).playerUpdate(this,
				event, null);
	}

	/**
	* Returns null (we do not support Controls).
	*/
		
	public final Control getControl(String s) {
		// Returning null means volume is set only through setVolumeLevel and setMute.
		return null;
	}
	
	public final Control[] getControls() {
		return null;
	}

}
