/*
 * Runnable that forwards to the player: a positive direction ends the current media, a negative
 * one plays the next, and zero does nothing.
 */
package modules.audio;

final class AccelEvent implements Runnable {

  private final AudioPlayer owner;
  private final int direction;

  AccelEvent(final AudioPlayer player, final int dir) {
    owner = player;
    direction = dir;
  }

  public final void run() {
    if (direction > 0) {
      owner.onEndOfMedia();
    } else if (direction < 0) {
      owner.playNext();
    }
  }
}
