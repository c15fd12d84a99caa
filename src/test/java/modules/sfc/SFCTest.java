/*
 * Round-trips the same data through gzip and bzip2: a file source packs c/data.bin through
 * ExportTask, the matching module unpacks it through SaveFileTask, and the bytes must match. Both
 * tasks run on the test thread with a new ProgressForm as controller, and AppContext.currentEntry
 * must follow each output name.
 */
package modules.sfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;


import org.junit.BeforeClass;
import org.junit.Test;

import app.core.ProgressForm;
import app.ui.AppContext;
import galbezo.Phone;

public class SFCTest {
	@BeforeClass
	public static void boot() throws Exception {
		galbezo.Screens.start();
	}

	/** Packs c/data.bin with the file source, then unpacks it with the module into c/out/. */
	private static byte[] roundTrip(SFCFileSource packer, SFCModule unpacker, String ext) throws Exception {
		byte[] data = new byte[200000];
		new Random(7).nextBytes(data);
		// Indices 0, 3, 6 and so on become 'a', so a third of the 200000 seeded random bytes
		// repeat.
		for (int i = 0; i < data.length; i += 3)
			data[i] = 'a';
		Files.write(new File(Phone.root(), "c/data.bin").toPath(), data);

		AppContext.currentFolder = "c/";
		AppContext.currentEntry = "data.bin";
		ExportTask pack = new ExportTask(packer, "c/data.bin" + ext);
		pack.setController(new ProgressForm());
		pack.run();
		assertEquals("data.bin" + ext, AppContext.currentEntry);

		unpacker.visit("c/data.bin" + ext, null);
		// the proposed target is the folder plus the archive name without its extension
		assertEquals("c/data.bin", unpacker.nameField.getString());
		// The unpacked copy goes to c/out so the check reads a new file and not the input.
		unpacker.nameField.setString("c/out/data.bin");
		SaveFileTask unpack = new SaveFileTask(unpacker);
		unpack.setController(new ProgressForm());
		unpack.run();
		assertEquals("data.bin", AppContext.currentEntry);
		byte[] out = Files.readAllBytes(new File(Phone.root(), "c/out/data.bin").toPath());
		assertArrayEquals(data, out);
		return Files.readAllBytes(new File(Phone.root(), "c/data.bin" + ext).toPath());
	}

	@Test
	public void gzipPackAndUnpackGiveTheSameBytes() throws Exception {
		byte[] packed = roundTrip(new GZipFileSource(), new GZipModule(), ".gz");
		// Every gzip stream opens with 0x1f 0x8b.
		assertEquals(0x1f, packed[0] & 0xff);
		assertEquals(0x8b, packed[1] & 0xff);
	}

	@Test
	public void bzip2PackAndUnpackGiveTheSameBytes() throws Exception {
		byte[] packed = roundTrip(new BZipFileSource(), new BZipModule(), ".bz2");
		// A bzip2 stream starts with BZh and a block size digit.
		assertEquals("BZh9", new String(packed, 0, 4, "ISO-8859-1"));
	}
}
