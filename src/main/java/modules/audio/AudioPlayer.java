package modules.audio;

import app.compat.AppUtil;
import app.compat.BaseCanvas;
import app.compat.Strings;
import app.core.Carousel;
import app.core.ErrorLog;
import app.core.Graphics2;
import app.core.ModulePlayer;
import app.core.TextFont;
import app.core.provider.ResourceLoader;
import app.ui.AppContext;
import app.ui.MimeTypes;
import app.ui.PlayerUiTheme;
import app.ui.Settings;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays audio files (through MMAPI) and tracker modules (through ModulePlayer) and shows the
 * title, position, volume and a needle meter or visualizer. Only one player is open at a time.
 */
public final class AudioPlayer extends BaseCanvas implements Runnable, PlayerListener {

  private static AudioPlayer instance;

  private Player player;
  private ModulePlayer modulePlayer;
  private VolumeControl volumeControl;
  private InputStream streamSource;

  private Carousel playlist;
  private String title = "";
  private String errorText;
  private int panelId = -1;

  private Thread updateThread;
  private boolean running;
  private boolean userPaused;
  private boolean seeking;
  private long duration;
  private long position;
  // visualizer (true) or needle meter (false) in the middle area
  private boolean showVisualizer;

  private int width;
  private int height;
  private int areaY;
  private int areaHeight;
  private TextFont font;
  private Meter meter;
  private Visualizer visualizer;

  /**
   * Created on first use; closing the player clears it when Settings.freeMemoryOnExit is set.
   */
  public static AudioPlayer getInstance() {
    if (instance == null) {
      instance = new AudioPlayer();
    }
    return instance;
  }

  public AudioPlayer() {
    setFullScreen(true);
    width = getScreenWidth();
    height = getScreenHeight();
    font = TextFont.getFont(0, 1, 8);
    // The middle area lies between the title bar and the position line above the bottom bar.
    areaY = PlayerUiTheme.uiTopHeight;
    // Two text lines are kept below the area, for the progress bar and the time. Example: height
    // 320, bars 30 and 40, font 16 gives 320-30-40-32 = 218.
    areaHeight = height - PlayerUiTheme.uiTopHeight - PlayerUiTheme.uiBottomHeight - font.getHeight() * 2;
    meter = new Meter(width, areaHeight, 100, 4, areaHeight * 3 / 4);
    visualizer = new Visualizer(width, areaHeight);
  }

  public final void setPlaylist(Carousel playlist) {
    this.playlist = playlist;
  }

  /**
   * Plays a file that the host's player reads itself (WAV, AU, MP3, MIDI), with the type taken
   * from the file extension.
   */
  public final void playFile(String path) {
    open(path);
    try {
      // The stream is kept so that stopMedia can close it together with the player.
      streamSource = ResourceLoader.openInputStream("file:///" + path);
      player = Manager.createPlayer(streamSource, MimeTypes.getMimeType(path));
      player.realize();
      player.prefetch();
      volumeControl = (VolumeControl) player.getControl("VolumeControl");
      startPlayback();
    } catch (Exception e) {
      fail(e);
    }
  }

  /**
   * Plays a tracker module: ModulePlayer renders it to PCM at the sample rate chosen in the
   * options and plays it in WAV blocks.
   */
  public final void playStream(InputStream input, String name) {
    open(name);
    try {
      streamSource = input;
      // Both fields refer to one player. This path sets no VolumeControl, so applyVolume goes
      // through modulePlayer.
      player = modulePlayer = new ModulePlayer(input, AudioOptions.sampleRateIndex, input.available(), 0);
      player.realize();
      player.prefetch();
      startPlayback();
    } catch (Exception e) {
      fail(e);
    }
  }

  /**
   * The track ended: played again when looping is set, otherwise the next one in the playlist.
   */
  public final void onEndOfMedia() {
    // If the restart fails, playback moves on to the next track.
    if (AudioOptions.looping && player != null) {
      try {
        player.setMediaTime(0);
        player.start();
        return;
      } catch (MediaException e) {
        ErrorLog.logError(16, e);
      }
    }
    playNext();
  }

  public final void playNext() {
    // The old player is closed before the playlist opens the next file. Without a playlist,
    // playback just stops.
    stopMedia();
    if (playlist != null) {
      playlist.advance(false);
      AppContext.fileList.onFileRead(playlist, null, panelId);
    }
  }

  private void playPrevious() {
    stopMedia();
    if (playlist != null) {
      playlist.retreat(false);
      AppContext.fileList.onFileRead(playlist, null, panelId);
    }
  }

  /**
   * Stops the old track, takes the panel and shows this screen for the given path.
   */
  private void open(String path) {
    stopMedia();
    // The playlist is created only when none was set. setCurrent marks this path either way.
    if (playlist == null) {
      playlist = new Carousel(path);
    }
    playlist.setCurrent(path);
    title = path.substring(path.lastIndexOf('/') + 1);
    errorText = null;

    // The panel id is allocated once and reused for later tracks until close sets it back to -1.
    if (panelId < 0) {
      panelId = AppContext.panelManager.allocateId();
    }
    AppContext.panelManager.setItem(this, panelId);
    AppContext.panelManager.setPath(panelId, path);
    AppContext.panelManager.select(panelId);
  }

  private void startPlayback() throws MediaException {
    player.addPlayerListener(this);
    duration = player.getDuration();
    applyVolume();
    // A user pause carries over to the next track, which is loaded but not started.
    if (!userPaused) {
      player.start();
      AppContext.setBusy(true);
    }
    // The update thread runs even while paused, so the screen keeps redrawing.
    running = true;
    updateThread = new Thread(this, "AudioPlayer/Update");
    updateThread.start();
    show();
  }

  private void fail(Exception e) {
    ErrorLog.logError(16, e);
    errorText = AppUtil.describe(e);
    show();
  }

  private void applyVolume() {
    if (volumeControl != null) {
      volumeControl.setLevel(AudioOptions.volume);
    } else if (modulePlayer != null) {
      modulePlayer.setVolumeLevel(AudioOptions.volume);
    }
  }

  private void stopMedia() {
    // running is cleared before the join so that the update loop ends. Joining from the update
    // thread itself would never return.
    running = false;
    if (updateThread != null) {
      if (updateThread != Thread.currentThread()) {
        try {
          updateThread.join();
        } catch (InterruptedException e) {
        }
      }
      updateThread = null;
    }
    if (player != null) {
      try {
        // no longer listening: the stop would come back as end of media
        player.removePlayerListener(this);
        player.stop();
        player.close();
      } catch (Exception e) {
      }
      player = null;
    }
    modulePlayer = null;
    volumeControl = null;
    if (streamSource != null) {
      try {
        streamSource.close();
      } catch (Exception e) {
      }
      streamSource = null;
    }
    // The values are reset so that the next track starts at 0:00 with no bar.
    position = 0;
    duration = 0;
    seeking = false;
    AppContext.setBusy(false);
  }

  private boolean isPlaying() {
    return player != null && player.getState() == Player.STARTED;
  }

  public final void playerUpdate(Player source, String event, Object data) {
    // MicroEmulator reports a stop as end of media, so a paused player's is ignored.
    if (event.equals(PlayerListener.END_OF_MEDIA) && !userPaused) {
      // Opening the next file closes this player, so it runs on its own thread.
      new Thread(new AccelEvent(this, 1), "AudioPlayer/EndOfMedia").start();
    } else if (event.equals(PlayerListener.DURATION_UPDATED) && player != null) {
      duration = player.getDuration();
    }
  }

  public final void run() {
    long lastSensor = System.currentTimeMillis();
    while (running) {
      if (player != null && !seeking) {
        // While seeking, position holds the user's target and is not overwritten by the player.
        position = player.getMediaTime();
      }
      // The needle shows the volume while playing and drops to 0 when paused or stopped.
      meter.setPosition(isPlaying() ? AudioOptions.volume : 0);
      // Option 266 (tilt to switch) polls the accelerometer every 300 ms.
      if (AudioOptions.useAccelerometer && System.currentTimeMillis() - lastSensor > 300) {
        lastSensor = System.currentTimeMillis();
        int code = AppContext.accelerometer.apply(0, 1200);
        if (code != 0) {
          // Handed to its own thread, as end of media is, so that this loop is not the thread that
          // stops the player.
          new Thread(new AccelEvent(this, code), "AudioPlayer/AccelEvent").start();
        }
      }
      show();
      try {
        // About ten redraws and position reads a second.
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
  }

  public final void render(Graphics2 g) {
    g.setClip(0, 0, width, height);
    if (PlayerUiTheme.screenBackground != null) {
      // Anchor 20 is TOP|LEFT, and 17 below is TOP|HCENTER.
      g.drawImage(PlayerUiTheme.screenBackground, 0, 0, 20);
    } else {
      g.setColor(PlayerUiTheme.visBack1Color);
      g.fillRect(0, 0, width, height);
    }

    if (showVisualizer) {
      g.setClip(0, areaY, width, areaHeight);
      visualizer.draw(g, 0, areaY, width, areaHeight, isPlaying());
    } else {
      meter.draw(g, 0, areaY, isPlaying());
    }
    g.setClip(0, 0, width, height);

    g.setFont(font);
    g.setColor(PlayerUiTheme.playTitleColor);
    g.drawString(title, PlayerUiTheme.uiTopHSpace, PlayerUiTheme.uiTopVSpace, 20);

    int lineY = areaY + areaHeight;
    g.setColor(PlayerUiTheme.playFore1Color);
    if (errorText != null) {
      g.drawString(errorText, width / 2, lineY, 17);
    } else if (AudioOptions.showProgress && duration > 0) {
      int barWidth = width * 9 / 16;
      int barX = (width - barWidth) / 2;
      int barHeight = font.getHeight() * 3 / 4;
      g.drawRect(barX, lineY, barWidth, barHeight);
      // The fill is inset 2 px inside the border, and the duration check avoids dividing by zero.
      // Example: bar 180 at half the duration fills 177/2 = 88 px.
      g.fillRect(barX + 2, lineY + 2, (int) ((barWidth - 3) * position / duration), barHeight - 3);
    }
    g.drawString(AppUtil.formatTime(position), width / 2, lineY + font.getHeight(), 17);

    // One bar for each 25 volume steps, as in the video player.
    int volumeY = height - PlayerUiTheme.uiBottomHeight / 2;
    g.setColor(PlayerUiTheme.playFore2Color);
    PlayerUiTheme.drawIcon(g, AudioOptions.volume == 0 ? 23 : 22,
        width / 2 - PlayerUiTheme.scaledIconWidth, volumeY - PlayerUiTheme.fontHeight / 2);
    // Volume 100 draws bars at v = 0, 25, 50 and 75, four in all, each 3 px higher. Volume 0 draws
    // none and uses icon 23.
    for (int v = 0; v < AudioOptions.volume; v += 25) {
      g.fillRect(width / 2 + 4, volumeY + 3 - (v / 25) * 3, 10, 2);
    }
  }

  public final void onKeyPressed(int keyCode) {
    int key = gameActionToKey(keyCode);
    if (key == edgeKeyRight) {
      // Close: stop, give the panel back and forget the playlist.
      stopMedia();
      userPaused = false;
      AppContext.panelManager.removeCurrent();
      if (playlist != null) {
        playlist.stopWorkers();
        playlist = null;
      }
      panelId = -1;
      // With the instance cleared, the next getInstance builds a new player.
      if (Settings.freeMemoryOnExit) {
        instance = null;
      }
    } else if (key == altKeyB) {
      // Back to the previous panel; playback goes on.
      AppContext.panelManager.select(AppContext.panelManager.getPrevious());
    } else if (key == edgeKeyLeft) {
      try {
        AccelListener equalizer = new AccelListener(this);
        equalizer.buildBands();
        AppContext.screenManager.show(equalizer);
      } catch (Exception e) {
        // no equalizer on this device
        errorText = Strings.getString(this, 262) + ": -";
      }
    } else if (key == keyFire) {
      if (isPlaying()) {
        try {
          player.stop();
        } catch (MediaException e) {
        }
        userPaused = true;
        AppContext.setBusy(false);
      } else if (player != null) {
        try {
          player.start();
        } catch (MediaException e) {
          ErrorLog.logError(16, e);
        }
        userPaused = false;
        AppContext.setBusy(true);
      }
    } else if (key == keyLeft || key == keyRight) {
      // Left adds 5 and right takes 5; the result is clamped to 0..100.
      AudioOptions.volume += key == keyLeft ? 5 : -5;
      if (AudioOptions.volume > 100) {
        AudioOptions.volume = 100;
      } else if (AudioOptions.volume < 0) {
        AudioOptions.volume = 0;
      }
      applyVolume();
    } else if (key == 42) { // '*' next colour mode
      visualizer.nextMode();
    } else if (key == 35) { // '#' next wave shape
      // The wave mode cycles through 0 to 6.
      AudioOptions.waveMode = (AudioOptions.waveMode + 1) % 7;
    } else if (key == 48) { // '0' meter or visualizer
      showVisualizer = !showVisualizer;
    }
    show();
  }

  public final void onKeyRepeated(int keyCode) {
    int key = gameActionToKey(keyCode);
    if ((key == keyUp || key == keyDown) && player != null) {
      // Held left/right seek by the step set in the options; the release commits it.
      seeking = true;
      // Down moves forward and up moves back, in microseconds: seekSeconds 10 moves 10,000,000 per
      // repeat.
      position += (key == keyDown ? 1000000L : -1000000L) * AudioOptions.seekSeconds;
      if (position < 0) {
        position = 0;
      } else if (duration > 0 && position > duration) {
        position = duration;
      }
      show();
    } else {
      onKeyPressed(keyCode);
    }
  }

  public final void onKeyReleased(int keyCode) {
    int key = gameActionToKey(keyCode);
    // The release after a seek only commits the position and resumes unless paused; it does not
    // also change the track.
    if (seeking) {
      seeking = false;
      try {
        player.setMediaTime(position);
        if (!userPaused) {
          player.start();
        }
      } catch (Exception e) {
        ErrorLog.logError(16, e);
      }
      return;
    }
    // A short press of up or down, with no repeats, changes the track on release.
    if (key == keyUp) {
      playPrevious();
    } else if (key == keyDown) {
      playNext();
    }
  }
}
