/*
 * Builds WAV files, a MIDI file, a tracker module and M3U playlists under the phone's c/ root,
 * starts the program, and opens files the way the file list does. AudioPlayer is a single instance
 * that the tests reach through getInstance, and its private state (position, title, errorText,
 * player) is read by reflection. Keys are sent straight to its key handlers, and short sleeps give
 * its events time to run. The queue, playlist writing, audio options and the module player are
 * also tested, each against the shared settings of AudioOptions.
 */
package modules.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static galbezo.Screens.field;

import org.junit.BeforeClass;
import org.junit.Test;

import app.compat.BaseCanvas;
import app.core.Carousel;
import app.core.ErrorLog;
import app.core.ModulePlayer;
import app.ui.AppContext;
import app.ui.TaskScheduler;
import modules.playlist.M3UFileSource;
import galbezo.Phone;

public class AudioPlayerTest {
	@BeforeClass
	public static void boot() throws Exception {
		File dir = new File(Phone.root(), "c/music/sub");
		dir.mkdirs();
		// At 8 kHz, 8000 samples last 1 s and 40000 last 5 s, so a.wav ends quickly and b.wav and
		// c.wav play on while keys are tested.
		wav(new File(Phone.root(), "c/music/a.wav"), 8000);
		wav(new File(dir, "b.wav"), 40000);
		wav(new File(Phone.root(), "c/music/c.wav"), 40000);
		// The playlist uses CRLF lines and a backslash path relative to its own folder.
		Files.write(new File(Phone.root(), "c/music/list.m3u").toPath(),
				"#EXTM3U\r\na.wav\r\nsub\\b.wav\r\nc.wav\r\n".getBytes("ISO-8859-1"));
		galbezo.Screens.start();
	}

	/** A WAV of the given 8 kHz samples. */
	private static void wav(File f, int samples) throws Exception {
		byte[] pcm = new byte[samples];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) ((i / 20) % 2 == 0 ? 60 : -60);
		// 8 kHz, 8-bit, mono, signed, little-endian: one byte per sample, so the sample count
		// equals the byte length.
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length),
				AudioFileFormat.Type.WAVE, f);
	}

	/** Opens a file as the file list does; it plays: no error, its media time moves. */
	private static AudioPlayer play(String path) throws Exception {
		AppContext.fileList.onFileRead(new Carousel(path), null, AppContext.panelManager.getCurrent());
		AudioPlayer player = AudioPlayer.getInstance();
		// Polls up to 10 s for the media time to leave zero.
		for (int i = 0; i < 200 && (Long) field(player, "position") == 0; i++)
			Thread.sleep(50);
		assertNull(field(player, "errorText"));
		assertTrue((Long) field(player, "position") > 0);
		return player;
	}

	/** The title shown after the player's events have had their time. */
	private static Object titleAfterEvents(AudioPlayer player) throws Exception {
		Thread.sleep(500);
		return field(player, "title");
	}

	@Test
	public void playlistPlaysItsFilesInTurnAndStepsOneAtATime() throws Exception {
		AudioPlayer player = play("c/music/list.m3u");
		assertSame(player, galbezo.Screens.current());
		assertEquals("a.wav", field(player, "title"));
		// a.wav (1 s) plays once, then the next file starts
		long start = System.currentTimeMillis();
		// Polls up to 5 s for the title to change away from the 1-second a.wav.
		for (int i = 0; i < 100 && field(player, "title").equals("a.wav"); i++)
			Thread.sleep(50);
		// A switch within 1.5 s shows that a.wav played once and was not repeated.
		assertTrue(System.currentTimeMillis() - start < 1500);
		assertEquals("b.wav", titleAfterEvents(player));

		// Key down steps to the next entry, key up back one; each step moves by one file.
		player.onKeyReleased(BaseCanvas.keyDown);
		assertEquals("c.wav", titleAfterEvents(player));
		player.onKeyReleased(BaseCanvas.keyUp);
		assertEquals("b.wav", titleAfterEvents(player));

		// the right soft key closes the player
		player.onKeyPressed(BaseCanvas.edgeKeyRight);
		titleAfterEvents(player);
		// A null player field shows the playback was closed along with the screen.
		assertNull(field(player, "player"));
		assertNotSame(player, galbezo.Screens.current());
	}

	@Test
	public void queuedFilesAreWrittenToANewPlaylistThatOpens() throws Exception {
		// The queue is emptied so only the three files below go into the playlist.
		TaskScheduler.clear();
		TaskScheduler.enqueue("c/music/a.wav", false);
		TaskScheduler.enqueue("c/music/sub/b.wav", false);
		TaskScheduler.enqueue("c/music/list.m3u", false); // not in the Audio group
		M3UFileSource source = new M3UFileSource();
		source.open("c/music/new.m3u");
		source.commandAction(new Command("OK", Command.OK, 1), null);
		String text = new String(Files.readAllBytes(new File(Phone.root(), "c/music/new.m3u").toPath()), "ISO-8859-1");
		// The entries are written relative to the playlist's folder, with a backslash and CRLF
		// endings; endsWith allows for a header line before them.
		assertTrue(text.endsWith("a.wav\r\nsub\\b.wav\r\n"));

		assertEquals("a.wav", field(play("c/music/new.m3u"), "title"));
	}

	@Test
	public void midiFileAndTrackerModulePlay() throws Exception {
		Sequence midi = new Sequence(Sequence.PPQ, 24);
		Track track = midi.createTrack();
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 96)); // at 2 s
		MidiSystem.write(midi, 0, new File(Phone.root(), "c/music/song.mid"));
		assertEquals("song.mid", field(play("c/music/song.mid"), "title"));

		Files.write(new File(Phone.root(), "c/music/song.mod").toPath(), app.audio.PcmSourceTest.module());
		AudioPlayer player = play("c/music/song.mod");
		assertNotNull(field(player, "modulePlayer"));
		// closing it logs no error (its stopped block reports an end)
		player.onKeyPressed(BaseCanvas.edgeKeyRight);
		Thread.sleep(500);
		assertFalse(galbezo.Screens.current() instanceof ErrorLog);
	}

	@Test
	public void volumeKeysChangeTheVolumeAndTheEqualizerFormOpens() throws Exception {
		AudioPlayer player = play("c/music/c.wav");
		// Starting from 50, key left raises the volume by 5 to 55, and two right presses lower it
		// by 10 to 45.
		AudioOptions.volume = 50;
		player.onKeyPressed(BaseCanvas.keyLeft);
		assertEquals(55, AudioOptions.volume);
		player.onKeyPressed(BaseCanvas.keyRight);
		player.onKeyPressed(BaseCanvas.keyRight);
		assertEquals(45, AudioOptions.volume);

		player.onKeyPressed(BaseCanvas.edgeKeyLeft);
		// The left soft key opens the equalizer form, which is also an accelerometer listener,
		// with five items.
		Form eq = (Form) galbezo.Screens.waitFor(Form.class);
		assertTrue(eq instanceof AccelListener);
		assertEquals(5, eq.size());
	}

	@Test
	public void optionsOkWithAnEmptySeekFieldKeepsTheSeekStep() throws Exception {
		AudioOptions options = new AudioOptions();
		options.show(AppContext.fileList);
		int seek = AudioOptions.seekSeconds;
		((TextField) field(options, "seekField")).setString("");
		options.commandAction(new Command("OK", Command.OK, 1), null);
		assertEquals(seek, AudioOptions.seekSeconds);
		assertSame(AppContext.fileList, galbezo.Screens.current());
	}

	@Test
	public void aTrackerModuleSeekWhilePlayingPlaysOn() throws Exception {
		byte[] mod = app.audio.PcmSourceTest.module();
		ModulePlayer module = new ModulePlayer(new ByteArrayInputStream(mod), 0, mod.length, 0);
		module.start();
		// MMAPI media time is in microseconds, so this seeks to 0.5 s; the player must stay
		// started afterwards.
		module.setMediaTime(500000);
		assertEquals(Player.STARTED, module.getState());
		module.close();
	}
}
