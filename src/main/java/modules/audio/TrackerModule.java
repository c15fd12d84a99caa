package modules.audio;

import app.core.Carousel;
import app.core.EntryVisitor;
import app.core.ErrorLog;
import app.core.provider.ResourceLoader;

import java.io.IOException;

public class TrackerModule implements EntryVisitor {

  @Override
  public final void visit(final String filePath, final Carousel playlist) {
    AudioPlayer player = AudioPlayer.getInstance();

    if (playlist != null) {
      player.setPlaylist(playlist);
    }

    // This opens the path itself. An open failure is logged rather than thrown, and nothing plays.
    try {
      player.playStream(ResourceLoader.openInputStream("file:///" + filePath), filePath);
    } catch (IOException e) {
      ErrorLog.logError(13, e);
    }
  }
}
