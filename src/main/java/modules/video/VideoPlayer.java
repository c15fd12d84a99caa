/*
 * Fullscreen video player: one shared instance opens a file path, lays the video out on the
 * canvas, and draws themed bars, title, volume and progress around it. Keys drive play, pause,
 * seek, volume, mute and track changes. openMedia stops any earlier playback and records the path
 * in the browsing item and panel slot. It then builds a Player from a file URL, or from a stream
 * if that fails, and starts one update thread. That thread starts playback and, while running is
 * set, scrolls the title, polls tilt and asks for repaints. stopMedia joins that thread and closes
 * the old player and stream before a new one is made.
 */
package modules.video;

import app.core.Carousel;
import app.core.provider.ResourceLoader;
import app.core.ErrorLog;
import app.core.Graphics2;
import app.core.TextFont;
import app.compat.AppUtil;
import app.compat.BaseCanvas;
import app.compat.Strings;

import app.ui.AppContext;
import app.ui.MimeTypes;
import app.ui.PlayerUiTheme;
import app.ui.Settings;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class VideoPlayer extends BaseCanvas implements Runnable, PlayerListener {

	/**
	 * Static, so every VideoPlayer shares it; stopMedia closes it and clears it.
	 */
	private static Player mediaPlayer;
	private VolumeControl volumeControl;
	private VideoControl videoControl;
	private InputStream streamSource;
	/**
	 * Code passed to initDisplayMode and, on every key event, to rotateKey; it is reset to 0 when
	 * the rotated display modes fail.
	 */
	private int rotation;
	/**
	 * Loop condition of the update thread; stopMedia clears it before joining that thread.
	 */
	private boolean running;
	private boolean paused;
	private Thread updateThread = null;

	private String mediaPath;
	private String title;
	private int width;
	private int height;
	private int centerX;
	private TextFont font;

	/**
	 * Title marquee state: textX is the draw x, scrollStep is the shift per tick (0 when the title
	 * fits), and scrollPause counts the ticks to hold still at an end.
	 */
	private int textWidth;
	private int textX;
	private int scrollStep;
	private int scrollPause;

	/**
	 * True while a repeated up or down key moves position; the next key release seeks there and
	 * ends seeking.
	 */
	private boolean seeking = false;
	private boolean userPaused = false;
	private long duration;
	private long position;
	/**
	 * One hundredth of duration, so 100 repeats of a seek key cross the whole clip.
	 */
	private long seekStep;
	private int barX;
	private int barY;
	private int barWidth;
	private int barHeight;

	private Carousel currentItem;

	private boolean videoVisible = true;

	/**
	 * Set when the display mode with flag 0x100 is accepted; render then paints on every call, not
	 * only during playback or forced redraws.
	 */
	private boolean hardwareMode;
	private boolean redrawNeeded;
	private boolean visible;
	private int panelId;

	private static VideoPlayer instance;

	/**
	 * onKeyPressed may drop the instance on exit, and the next call here then builds a fresh
	 * player.
	 */
	public static VideoPlayer getInstance() {
		if (instance == null) {
			instance = new VideoPlayer();
		}
		return instance;
	}

	/**
	 * Layout is fixed once from the screen size. On a 240-wide screen the bar is 240*9/16 = 135
	 * wide, at x = (240-135)/2 = 52, and is centred vertically between the theme's top and bottom
	 * bars.
	 */
	public VideoPlayer() {
		setFullScreen(true);
		width = getScreenWidth();
		height = getScreenHeight();
		centerX = width / 2;
		font = TextFont.getFont(0, 1, 8);
		barWidth = width * 9 / 16;
		barHeight = font.getHeight() * 3 / 4;
		barX = (width - barWidth) / 2;
		barY = PlayerUiTheme.uiTopHeight
				+ (height - PlayerUiTheme.uiTopHeight - PlayerUiTheme.uiBottomHeight - font.getHeight()) / 2;
		// A negative value means no playback slot is held yet, so registerPanel will allocate
		// one.
		panelId = -1;
	}

	/**
	 * Keeps VideoOptions.volume in step with volume changes the player reports; at end of media it
	 * moves to the next item, which stops this player.
	 */
	public final void playerUpdate(Player source, String event, Object eventData) {
		if (event.equals(PlayerListener.VOLUME_CHANGED)) {
			if (volumeControl != null) {
				VideoOptions.volume = volumeControl.getLevel();
			}
			show();
		} else if (event.equals(PlayerListener.END_OF_MEDIA)) {
			playNext();
		}
	}

	public final void setCurrentItem(Carousel item) {
		currentItem = item;
	}

	private void initScrolling() {
		// Title is the text after the last slash; with no slash the whole path is used, since
		// lastIndexOf returns -1.
		title = mediaPath.substring(mediaPath.lastIndexOf('/') + 1);
		textWidth = font.stringWidth(title);
		textX = PlayerUiTheme.uiTopHSpace;
		scrollPause = 1;
		// Scrolls only when the title is wider than the space between the side margins. The step
		// is one average character width: a 200 px title of 20 chars moves -10 px per tick.
		if (textWidth > width - (PlayerUiTheme.uiTopHSpace << 1)) {
			scrollStep = -(textWidth / title.length());
		} else {
			scrollStep = 0;
		}
	}

	private void updateDuration() {
		duration = mediaPlayer.getDuration();
		// Integer division, so any duration below 100 microseconds, including the -1 reported when
		// it is unknown, gives a step of 0, and seeking then does not move.
		seekStep = duration / 100;
	}

	private void registerPanel() {
		// The slot is reused across tracks; a new id is allocated only on the first open after
		// construction or exit.
		if (panelId < 0) {
			panelId = AppContext.panelManager.allocateId();
		}
		AppContext.panelManager.setItem(this, panelId);
		AppContext.panelManager.setPath(panelId, currentItem.currentItem());
	}

	private void setMediaPath(String path) {
		mediaPath = path;
		// Builds a browsing item from the path when the module entry supplied none.
		if (currentItem == null) {
			currentItem = new Carousel(mediaPath);
		}
		currentItem.setCurrent(mediaPath);
	}

	public final void openMedia(String path) {
		stopMedia();
		// The path is set first: registerPanel reads currentItem, which is null after BACK.
		setMediaPath(path);
		registerPanel();
		mediaPlayer = null;
		running = true;
		initScrolling();
		try {
			String avkonUrl = "file:///".concat(path);
			mediaPlayer = Manager.createPlayer(avkonUrl);
			// realize then prefetch bring the player to PREFETCHED, so the duration and controls
			// can be read and the update thread's start can begin at once.
			mediaPlayer.realize();
			mediaPlayer.prefetch();
			mediaPlayer.addPlayerListener(this);
			mediaPlayer.setLoopCount(1);
			updateDuration();
			videoControl = (VideoControl) mediaPlayer.getControl("VideoControl");
			// Needs the video control from the line above; with none, the layout is skipped.
			setDisplayLayout(true);
			volumeControl = (VolumeControl) mediaPlayer.getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(VideoOptions.volume);
				volumeControl.setMute(VideoOptions.muted);
			}
		} catch (Exception e) {
			// Any exception above, including one raised after the player was created, lands here
			// and retries with the file opened as a stream.
			try {
				// Fallback: open the file as a stream
				String fallbackUrl = "file:///".concat(path);
				InputStream stream = ResourceLoader.openInputStream(fallbackUrl);
				// Stopping again discards whatever the first attempt built; running is set again
				// right after, because stopMedia clears it.
				stopMedia();
				registerPanel();
				mediaPlayer = null;
				running = true;
				// Here only the file name is stored as the media path, so the title and the MIME
				// lookup work from the name alone.
				setMediaPath(path.substring(path.lastIndexOf('/') + 1));
				initScrolling();
				try {
					streamSource = stream;
					try {
						mediaPlayer = Manager.createPlayer(stream,
								MimeTypes.getMimeType(mediaPath));
						mediaPlayer.realize();
						mediaPlayer.prefetch();
					} catch (Exception e2) {
						// Second try with a fixed 3GPP type on the same stream when the type taken
						// from the name is refused.
						mediaPlayer = Manager.createPlayer(stream, "video/3gpp");
						mediaPlayer.realize();
						mediaPlayer.prefetch();
					}
					mediaPlayer.addPlayerListener(this);
					mediaPlayer.setLoopCount(1);
					updateDuration();
					videoControl = (VideoControl) mediaPlayer.getControl("VideoControl");
					setDisplayLayout(true);
					volumeControl = (VolumeControl) mediaPlayer.getControl("VolumeControl");
					if (volumeControl != null) {
						volumeControl.setLevel(VideoOptions.volume);
						volumeControl.setMute(VideoOptions.muted);
					}
				} catch (Exception playerError) {
					// A failed stream player is only logged; the update thread still starts, and
					// with no player it only scrolls the title.
					ErrorLog.logError(16, playerError);
				}
				if (updateThread == null) {
					updateThread = new Thread(this, "VideoPlayer/Update");
					updateThread.start();
				}
				// Returns so the thread start at the end of the method is not reached.
				return;
			} catch (IOException ioError) {
				// Control then falls through to the thread start below, with whatever the first
				// attempt left in mediaPlayer.
				ErrorLog.logError(16, ioError);
			}
		}
		if (updateThread == null) {
			updateThread = new Thread(this, "VideoPlayer/Update");
			updateThread.start();
		}
	}

	public final void onHide() {
		if (videoControl != null) {
			try {
				videoControl.setVisible(false);
			} catch (Exception e) {
			}
		}
		visible = false;
	}

	/**
	 * Forces the next render to repaint the whole screen, background included.
	 */
	public final void onShow() {
		if (videoControl != null) {
			try {
				videoControl.setVisible(true);
			} catch (Exception e) {
			}
		}
		visible = true;
		redrawNeeded = true;
	}

	public final void render(Graphics2 g) {
		// Reads and clears the flag together, so each requested full redraw happens on one render.
		boolean fullRedraw = redrawNeeded;
		redrawNeeded = false;
		// Without a forced redraw, nothing is painted unless the player is started or the 0x100
		// display mode was accepted.
		if (!fullRedraw && !hardwareMode && (mediaPlayer == null || mediaPlayer.getState() != Player.STARTED)) {
			return;
		}
		// With the video hidden by the # key, the screen is filled only on full redraws.
		if (!videoVisible) {
			g.setClip(0, 0, width, height);
			if (fullRedraw) {
				g.setColor(-16777216);
				g.fillRect(0, 0, width, height);
			}
		} else {
			if (PlayerUiTheme.screenBackground != null) {
				// The whole background is drawn only on a full redraw or when there is no player;
				// otherwise only the bars are.
				if (fullRedraw || mediaPlayer == null) {
					g.setClip(0, 0, width, height);
					g.drawImage(PlayerUiTheme.screenBackground, 0, 0, 20);
				} else {
					// Only redraw top and bottom bars to preserve video
					g.setClip(0, 0, width, PlayerUiTheme.uiTopHeight);
					g.drawImage(PlayerUiTheme.screenBackground, 0, 0, 20);
					g.setClip(0, height - PlayerUiTheme.uiBottomHeight, width, PlayerUiTheme.uiBottomHeight);
					g.drawImage(PlayerUiTheme.screenBackground, 0, 0, 20);
					g.setClip(0, 0, width, height);
				}
			}
			if (PlayerUiTheme.buttonImage != null) {
				g.drawRegion(PlayerUiTheme.buttonImage,
						0, 0,
						PlayerUiTheme.btnWidth,
						PlayerUiTheme.btnHeight,
						0,
						PlayerUiTheme.uiBottomHOffset,
						height - PlayerUiTheme.uiBottomHeight + PlayerUiTheme.uiBottomVOffset,
						20);
				g.drawRegion(PlayerUiTheme.buttonImage,
						PlayerUiTheme.btnWidth << 1, 0,
						PlayerUiTheme.btnWidth,
						PlayerUiTheme.btnHeight,
						0,
						width - PlayerUiTheme.btnWidth - PlayerUiTheme.uiBottomHOffset,
						height - PlayerUiTheme.uiBottomHeight + PlayerUiTheme.uiBottomVOffset,
						20);
			}
			g.setColor(PlayerUiTheme.playFore2Color);
			int volumeY = height - PlayerUiTheme.uiBottomHeight / 2;
			// Zero volume shows icon 23 and one line. Otherwise one 2 px bar is drawn per 25
			// steps, each 3 px above the last: volume 60 gives bars for v = 0, 25 and 50, so three
			// bars.
			if (VideoOptions.volume == 0) {
				PlayerUiTheme.drawIcon(g, 23, centerX - PlayerUiTheme.scaledIconWidth,
						volumeY - PlayerUiTheme.fontHeight / 2);
				g.fillRect(centerX + 4, volumeY + 4, 10, 1);
			} else {
				if (!VideoOptions.muted) {
					PlayerUiTheme.drawIcon(g, 22, centerX - PlayerUiTheme.scaledIconWidth,
							volumeY - PlayerUiTheme.fontHeight / 2);
				} else {
					PlayerUiTheme.drawIcon(g, 23, centerX - PlayerUiTheme.scaledIconWidth,
							volumeY - PlayerUiTheme.fontHeight / 2);
				}
				for (int v = 0; v < VideoOptions.volume; v += 25) {
					g.fillRect(centerX + 4, volumeY + 3 - (v / 25) * 3, 10, 2);
				}
			}
			g.setFont(font);
			g.setColor(PlayerUiTheme.playFore1Color);
			if (VideoOptions.showSign) {
				g.drawString("\u00b1", width - 1, PlayerUiTheme.uiTopHeight, 24);
			}
			if (mediaPlayer != null) {
				// While playing, the second button frame is drawn over the left button and no
				// progress shows; when stopped, the bar or a time string appears instead.
				if (mediaPlayer.getState() == Player.STARTED && PlayerUiTheme.buttonImage != null) {
					g.drawRegion(PlayerUiTheme.buttonImage,
							PlayerUiTheme.btnWidth, 0,
							PlayerUiTheme.btnWidth,
							PlayerUiTheme.btnHeight,
							0,
							PlayerUiTheme.uiBottomHOffset,
							height - PlayerUiTheme.uiBottomHeight + PlayerUiTheme.uiBottomVOffset,
							20);
				} else if (duration > 0 && position >= 0 && VideoOptions.showProgress) {
					g.drawRect(barX, barY, barWidth, barHeight);
					// The fill scales with position, computed in long before the cast. With a 135
					// px bar at 30 s of 120 s, the fill is 132*30/120 = 33 px.
					g.fillRect(barX + 2, barY + 2,
							(int) ((barWidth - 3) * position / duration),
							barHeight - 3);
				} else {
					g.drawString(AppUtil.formatTime(position), centerX, barY, 17);
				}
			}
			g.setColor(PlayerUiTheme.playTitleColor);
			// Clips the title to the top bar between the side margins, so the scrolled text stays
			// inside it.
			g.setClip(PlayerUiTheme.uiTopHSpace, PlayerUiTheme.uiTopVSpace,
					width - (PlayerUiTheme.uiTopHSpace << 1),
					PlayerUiTheme.uiTopHeight - PlayerUiTheme.uiTopVSpace);
			if (title != null) {
				g.drawString(title, textX, PlayerUiTheme.uiTopVSpace, 20);
			}
			// Ends with the clip set to the area between the top and bottom bars.
			g.setClip(0, PlayerUiTheme.uiTopHeight, width,
					height - PlayerUiTheme.uiTopHeight - PlayerUiTheme.uiBottomHeight);
		}
	}

	private void setDisplayLayout(boolean useRotation) {
		if (videoControl == null) {
			return;
		}
		int displayWidth = width;
		int displayHeight = height;
		double screenRatio = (double) displayWidth / displayHeight;
		int videoWidth = videoControl.getSourceWidth();
		int videoHeight = videoControl.getSourceHeight();
		boolean rotated = false;
		rotation = 0;

		// Cases 1 to 3 always set a rotation code. Cases 4 and 5 rotate only landscape sources, so
		// portrait clips stay unrotated under them.
		switch (VideoOptions.aspectMode) {
		case 1:
			rotated = true;
			rotation = 5;
			break;
		case 2:
			rotated = false;
			rotation = 3;
			break;
		case 3:
			rotated = true;
			rotation = 6;
			break;
		case 4:
			if (videoWidth > videoHeight) {
				rotated = true;
				rotation = 5;
			}
			break;
		case 5:
			if (videoWidth > videoHeight) {
				rotated = true;
				rotation = 6;
			}
			break;
		}

		// Try the mode with flag 0x100 first, then fall back to plainer modes
		hardwareMode = true;
		try {
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO | (rotation << 4) | 0x100, getDisplay());
		} catch (Exception e) {
			try {
				// Second try drops the 0x100 flag but keeps the rotation; if this also fails,
				// rotation is abandoned below.
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO | (rotation << 4), getDisplay());
				hardwareMode = false;
			} catch (Exception e2) {
				try {
					videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO | 0x100, getDisplay());
				} catch (Exception e3) {
					videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, getDisplay());
					hardwareMode = false;
				}
				// Both later tries drop the rotation, so rotated and rotation are reset to match
				// the picture and the key mapping.
				rotated = false;
				rotation = 0;
			}
		}

		// Fits the source on the screen keeping its aspect. A 320x240 clip unrotated on a 240x320
		// screen: 1.33 > 0.75, so it is 240 wide and 240/1.33 = 180 high.
		double videoRatio = (double) videoWidth / videoHeight;
		int layoutWidth;
		int layoutHeight;
		// Rotated, the clip is fitted against the swapped screen. Here 1.33 is not above 1/0.75 =
		// 1.33, so the size is 240*1.33 = 320 by 240, which the swap below turns into 240x320.
		if (rotated) {
			if (videoRatio > 1.0 / screenRatio) {
				layoutWidth = displayHeight;
				layoutHeight = (int) (displayHeight / videoRatio);
			} else {
				layoutWidth = (int) (displayWidth * videoRatio);
				layoutHeight = displayWidth;
			}
		} else if (videoRatio > screenRatio) {
			layoutWidth = displayWidth;
			layoutHeight = (int) (displayWidth / videoRatio);
		} else {
			layoutWidth = (int) (displayHeight * videoRatio);
			layoutHeight = displayHeight;
		}

		if (rotated) {
			// XOR swap of width and height, giving the size in screen orientation.
			layoutWidth ^= layoutHeight;
			layoutHeight ^= layoutWidth;
			layoutWidth ^= layoutHeight;
		}

		int locX = (width - layoutWidth) / 2;
		// Centres the video: 240x180 on a 240x320 screen sits at (0, 70).
		int locY = 0 + (displayHeight - layoutHeight) / 2;
		videoControl.setDisplayLocation(locX, locY);
		try {
			videoControl.setDisplaySize(layoutWidth, layoutHeight);
		} catch (Exception e) {
		}
		// Applies the current canvas visibility, so a layout made while hidden does not show the
		// video.
		videoControl.setVisible(visible);
	}

	public final void run() {
		// A pause the user set on the previous item carries over: the new item loads but does not
		// start.
		if (userPaused) {
			paused = true;
		} else {
			playMedia();
		}
		long lastTime = System.currentTimeMillis();
		// Loops every 60 ms, but scrolling, tilt polling and repaints run only after more than 300
		// ms; while seeking, it repaints on every pass.
		while (running) {
			boolean refresh = false;
			long elapsed = System.currentTimeMillis() - lastTime;
			if (elapsed > 300) {
				lastTime = System.currentTimeMillis();
				if (scrollPause > 0) {
					scrollPause--;
				} else {
					textX += scrollStep;
				}
				// Bounces the title: moving left, it stops when its right edge reaches the right
				// margin; moving right, it stops at the left margin; then it reverses and holds
				// one tick.
				if (scrollStep > 0) {
					if (textX > PlayerUiTheme.uiTopHSpace) {
						textX = PlayerUiTheme.uiTopHSpace;
						scrollStep = -scrollStep;
						scrollPause = 1;
					}
				} else if (scrollStep < 0) {
					if (textX < width - PlayerUiTheme.uiTopHSpace - textWidth) {
						textX = width - PlayerUiTheme.uiTopHSpace - textWidth;
						scrollStep = -scrollStep;
						scrollPause = 1;
					}
				}
				if (VideoOptions.accelerometer) {
					int code = AppContext.accelerometer.apply(0, 1200);
					// Handled on a separate thread because playNext calls stopMedia, which joins
					// this update thread; joining from inside it would wait forever.
					if (code != 0) {
						AccelEventTask accelTask = new AccelEventTask(this, code);
						new Thread(accelTask, "VideoPlayer/AccelEvent").start();
					}
				}
				// No repaints are requested while the video is hidden.
				refresh = videoVisible;
			}
			if (refresh || seeking) {
				show();
			}
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
			}
		}
	}

	public final void onKeyPressed(int keyCode) {
		int action = gameActionToKey(keyCode);
		action = rotateKey(action, rotation);
		// Exits: stops playback, drops the panel and browsing item, and resets panelId so the next
		// open allocates a new slot.
		if (action == edgeKeyRight) {
			stopMedia();
			userPaused = false;
			AppContext.panelManager.removeCurrent();
			currentItem.stopWorkers();
			currentItem = null;
			panelId = -1;
			if (Settings.freeMemoryOnExit) {
				instance = null;
			}
		} else if (action == altKeyB) {
			AppContext.panelManager.select(AppContext.panelManager.getPrevious());
		} else if (mediaPlayer != null) {
			if (action == keyFire || action == altKeyA) {
				if (mediaPlayer.getState() == Player.STARTED) {
					pauseMedia();
					userPaused = true;
				} else if (mediaPlayer.getState() == Player.PREFETCHED) {
					playMedia();
					userPaused = false;
				}
			} else if (action == keyLeft) {
				// Volume keys do nothing while muted; each press moves the level by 5, clamped to
				// 0 to 100.
				if (!VideoOptions.muted) {
					VideoOptions.volume += 5;
					if (VideoOptions.volume > 100) {
						VideoOptions.volume = 100;
					}
					if (volumeControl != null) {
						volumeControl.setLevel(VideoOptions.volume);
					}
				}
			} else if (action == keyRight) {
				if (!VideoOptions.muted) {
					VideoOptions.volume -= 5;
					if (VideoOptions.volume < 0) {
						VideoOptions.volume = 0;
					}
					if (volumeControl != null) {
						volumeControl.setLevel(VideoOptions.volume);
					}
				}
			} else if (action == edgeKeyLeft) {
				VideoOptions.muted = !VideoOptions.muted;
				if (volumeControl != null) {
					volumeControl.setMute(VideoOptions.muted);
				}
			} else if (action == 48) { // "0" key - toggle sign
				VideoOptions.showSign = !VideoOptions.showSign;
				Thread redrawThread = new Thread(redisplayTask, "VideoPlayer/VideoRedisplay");
				redrawThread.start();
			} else if (action == 35) { // "#" key - toggle video visibility
				videoVisible = !videoVisible;
				Thread redrawThread = new Thread(redisplayTask, "VideoPlayer/VideoRedisplay");
				redrawThread.start();
			} else if (action == 42) { // "*" key - cycle aspect mode
				VideoOptions.aspectMode++;
				if (VideoOptions.aspectMode > 3) {
					VideoOptions.aspectMode = 0;
				}
				// The position is read before onFileRead and set back on the player afterwards,
				// then playback resumes.
				long currentPosition = mediaPlayer.getMediaTime();
				AppContext.fileList.onFileRead(currentItem, null, panelId);
				try {
					pauseMedia();
					mediaPlayer.setMediaTime(currentPosition);
					playMedia();
				} catch (MediaException e) {
				}
			}
		}
	}

	public final void onKeyReleased(int keyCode) {
		int action = gameActionToKey(keyCode);
		action = rotateKey(action, rotation);
		// Releasing any key ends a seek: the player jumps to the built-up position and resumes
		// unless the user paused. That release does not change track.
		if (seeking) {
			try {
				if (mediaPlayer != null) {
					mediaPlayer.setMediaTime(position);
				}
			} catch (MediaException e) {
			}
			if (!userPaused) {
				playMedia();
			}
			seeking = false;
			return;
		}
		// Only a press and release without repeats reaches here, because repeats set seeking.
		if (action == keyUp) {
			playPrevious();
		} else if (action == keyDown) {
			playNext();
		}
	}

	public final void onKeyRepeated(int keyCode) {
		int action = gameActionToKey(keyCode);
		action = rotateKey(action, rotation);
		// Holding down seeks forward and holding up seeks back by seekStep per repeat, clamped to
		// 0 through duration. A 120 s clip moves 1.2 s per repeat. Other repeated keys act as
		// presses.
		if (action == keyDown) {
			if (!seeking) {
				if (!userPaused) {
					pauseMedia();
				}
				seeking = true;
			}
			position += seekStep;
			if (position > duration) {
				position = duration;
			}
		} else if (action == keyUp) {
			if (!seeking) {
				pauseMedia();
				seeking = true;
			}
			position -= seekStep;
			if (position < 0) {
				position = 0;
			}
		} else {
			onKeyPressed(keyCode);
		}
	}

	/**
	 * Resets the title and marquee, then joins the update thread before closing the player and the
	 * stream.
	 */
	private void stopMedia() {
		title = Strings.getString(this, 63);
		textWidth = 0;
		textX = PlayerUiTheme.uiTopHSpace;
		scrollStep = 0;
		position = 0;
		running = false;
		if (updateThread != null) {
			if (updateThread.isAlive()) {
				try {
					// Returns once the loop sees running cleared, usually within one 60 ms sleep
					// plus the current pass.
					updateThread.join();
				} catch (InterruptedException e) {
				}
			}
			updateThread = null;
		}
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.close();
			} catch (Exception e) {
			}
			mediaPlayer = null;
		}
		if (streamSource != null) {
			try {
				streamSource.close();
			} catch (Exception e) {
			}
			streamSource = null;
		}
		AppContext.setBusy(false);
	}

	private void pauseMedia() {
		if (mediaPlayer == null) {
			return;
		}
		try {
			// Saves the media time into position, so a later seek starts where playback stopped.
			position = mediaPlayer.getMediaTime();
			mediaPlayer.stop();
			paused = true;
			show();
		} catch (Exception e) {
		}
		AppContext.setBusy(false);
	}

	private void playMedia() {
		if (mediaPlayer == null) {
			return;
		}
		try {
			mediaPlayer.start();
			// The paused flag, repaint and busy state change only once the player reports STARTED.
			if (mediaPlayer.getState() == Player.STARTED) {
				paused = false;
				show();
				AppContext.setBusy(true);
			}
		} catch (Exception e) {
			ErrorLog.logError(63, e);
		}
	}

	private void playNext() {
		stopMedia();
		// The flag is true only when the sign option is on and playback is not paused.
		currentItem.advance(VideoOptions.showSign && !paused);
		AppContext.fileList.onFileRead(currentItem, null, panelId);
	}

	private void playPrevious() {
		stopMedia();
		currentItem.retreat(VideoOptions.showSign && !paused);
		AppContext.fileList.onFileRead(currentItem, null, panelId);
	}

	/**
	 * One task is shared by the 0 and # keys; each press starts a new thread that runs it.
	 */
	private Runnable redisplayTask = new RedrawTask(this);

	/** Used by RedrawTask to set the redraw flag. */
	void markRedraw(boolean redraw) {
		redrawNeeded = redraw;
	}

	/** Used by RedrawTask to access the video control. */
	VideoControl getVideoControl() {
		return videoControl;
	}

	/** Used by RedrawTask to check visibility. */
	boolean isVisible() {
		return visible;
	}

	/** Used by AccelEventTask to trigger next media. */
	void triggerNext() {
		playNext();
	}

	/** Used by AccelEventTask to trigger previous media. */
	void triggerPrevious() {
		playPrevious();
	}
}
