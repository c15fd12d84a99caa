package modules.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static galbezo.Screens.field;

import org.junit.BeforeClass;
import org.junit.Test;

import app.compat.BaseCanvas;
import app.core.Carousel;
import app.ui.AppContext;
import app.ui.TaskScheduler;
import modules.playlist.M3UFileSource;
import galbezo.Phone;

public class AudioPlayerTest {
	@BeforeClass
	public static void boot() throws Exception {
		File dir = new File(Phone.root(), "c/music/sub");
		dir.mkdirs();
		wav(new File(Phone.root(), "c/music/a.wav"));
		wav(new File(dir, "b.wav"));
		Files.write(new File(Phone.root(), "c/music/list.m3u").toPath(),
				"#EXTM3U\r\na.wav\r\nsub\\b.wav\r\n".getBytes("ISO-8859-1"));
		galbezo.Screens.start();
	}

	private static void wav(File f) throws Exception {
		byte[] pcm = new byte[8000];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) ((i / 20) % 2 == 0 ? 60 : -60);
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length),
				AudioFileFormat.Type.WAVE, f);
	}


	@Test
	public void playlistOpensItsFirstFileAndStepsToTheSecond() throws Exception {
		AppContext.fileList.onFileRead(new Carousel("c/music/list.m3u"), null, AppContext.panelManager.getCurrent());
		// the test phone may have no sound device: its error is shown, then the player
		galbezo.Screens.dismissError();
		AudioPlayer player = AudioPlayer.getInstance();
		assertSame(player, galbezo.Screens.current());
		assertEquals("a.wav", field(player, "title"));

		player.playNext();
		galbezo.Screens.dismissError();
		assertEquals("b.wav", field(player, "title"));
	}

	@Test
	public void queuedFilesAreWrittenToANewPlaylistThatOpens() throws Exception {
		TaskScheduler.clear();
		TaskScheduler.enqueue("c/music/a.wav", false);
		TaskScheduler.enqueue("c/music/sub/b.wav", false);
		TaskScheduler.enqueue("c/music/list.m3u", false); // not in the Audio group
		M3UFileSource source = new M3UFileSource();
		source.open("c/music/new.m3u");
		source.commandAction(new Command("OK", Command.OK, 1), null);
		String text = new String(Files.readAllBytes(new File(Phone.root(), "c/music/new.m3u").toPath()), "ISO-8859-1");
		assertTrue(text.endsWith("a.wav\r\nsub\\b.wav\r\n"));

		AppContext.fileList.onFileRead(new Carousel("c/music/new.m3u"), null, AppContext.panelManager.getCurrent());
		galbezo.Screens.dismissError();
		assertEquals("a.wav", field(AudioPlayer.getInstance(), "title"));
	}

	@Test
	public void trackerModuleIsPlayedThroughTheModulePlayer() throws Exception {
		Files.write(new File(Phone.root(), "c/music/song.mod").toPath(), app.audio.PcmSourceTest.module());
		AppContext.fileList.onFileRead(new Carousel("c/music/song.mod"), null, AppContext.panelManager.getCurrent());
		galbezo.Screens.dismissError();
		AudioPlayer player = AudioPlayer.getInstance();
		assertSame(player, galbezo.Screens.current());
		assertEquals("song.mod", field(player, "title"));
		assertTrue(field(player, "modulePlayer") != null || field(player, "errorText") != null);
	}

	@Test
	public void volumeKeysChangeTheVolumeAndTheEqualizerFormOpens() throws Exception {
		AppContext.fileList.onFileRead(new Carousel("c/music/a.wav"), null, AppContext.panelManager.getCurrent());
		galbezo.Screens.dismissError();
		AudioPlayer player = AudioPlayer.getInstance();
		AudioOptions.volume = 50;
		player.onKeyPressed(BaseCanvas.keyUp);
		assertEquals(55, AudioOptions.volume);
		player.onKeyPressed(BaseCanvas.keyDown);
		player.onKeyPressed(BaseCanvas.keyDown);
		assertEquals(45, AudioOptions.volume);

		player.onKeyPressed(BaseCanvas.edgeKeyLeft);
		Form eq = (Form) galbezo.Screens.waitFor(Form.class);
		assertTrue(eq instanceof AccelListener);
		assertEquals(5, eq.size());
	}
}
