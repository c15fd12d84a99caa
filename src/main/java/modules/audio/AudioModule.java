/*
 * Opens the given file in the shared player, first handing it the playlist when one is supplied.
 */
package modules.audio;

import app.core.Carousel;
import app.core.EntryVisitor;

public class AudioModule implements EntryVisitor {

  @Override
  public final void visit(final String filePath, final Carousel playlist) {
    AudioPlayer player = AudioPlayer.getInstance();

    if (playlist != null) {
      player.setPlaylist(playlist);
    }

    player.playFile(filePath);
  }
}
