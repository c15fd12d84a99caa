/*
 * Entry point that passes a media path to the shared player, first attaching the browsing item
 * when one is given.
 */
package modules.video;

import app.core.Carousel;
import app.core.EntryVisitor;

public class VideoModule implements EntryVisitor {

	public final void visit(String mediaPath, Carousel item) {
		VideoPlayer player = VideoPlayer.getInstance();
		if (item != null) {
			player.setCurrentItem(item);
		}
		player.openMedia(mediaPath);
	}
}
