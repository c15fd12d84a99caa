/*
 * Opens a clip through the file list and checks the screens that follow: the player's error log,
 * then the player titled with the file name, then the list again on back. Both tests share the
 * file written in boot, the started screens and the one VideoPlayer instance, so each ends by
 * pressing back.
 */
package modules.video;

import static galbezo.Screens.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import app.compat.BaseCanvas;
import app.core.Carousel;
import app.core.ErrorLog;
import app.ui.AppContext;
import galbezo.Phone;
import galbezo.Screens;

public class VideoPlayerTest {
	@BeforeClass
	public static void boot() throws Exception {
		new File(Phone.root(), "c/v").mkdirs();
		// The clip only needs to exist under the phone root for the list to open it.
		Files.write(new File(Phone.root(), "c/v/clip.3gp").toPath(), new byte[] { 0, 0, 0, 20, 'f', 't', 'y', 'p' });
		Screens.start();
	}

	@Test
	public void videoTheHostCannotPlayShowsItsErrorThenThePlayerThenTheList() throws Exception {
		AppContext.fileList.onFileRead(new Carousel("c/v/clip.3gp"), null, AppContext.panelManager.getCurrent());
		// Gives the player's opening time to reach its error screen before checking.
		Thread.sleep(300);
		// MicroEmulator makes no video players: the player's error path logs code 16 and shows it
		assertTrue(Screens.current() instanceof ErrorLog);
		Screens.dismissError();
		VideoPlayer player = VideoPlayer.getInstance();
		assertSame(player, Screens.current());
		assertEquals("clip.3gp", field(player, "title"));

		player.onKeyPressed(BaseCanvas.edgeKeyRight); // back
		assertSame(AppContext.fileList, Screens.current());
	}

	@Test
	public void aHeldSeekKeyReleasedWithNoPlayerLeavesThePlayerOpen() throws Exception {
		AppContext.fileList.onFileRead(new Carousel("c/v/clip.3gp"), null, AppContext.panelManager.getCurrent());
		Thread.sleep(300);
		// The error log stays on top until dismissed; only then is the player current.
		Screens.dismissError();
		VideoPlayer player = VideoPlayer.getInstance();
		player.onKeyRepeated(BaseCanvas.keyDown);
		player.onKeyReleased(BaseCanvas.keyDown);
		// A release after a repeat, with no player to seek, must leave the player showing.
		assertSame(player, Screens.current());
		player.onKeyPressed(BaseCanvas.edgeKeyRight);
	}
}
