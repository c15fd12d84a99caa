/*
 * Checks the byte layout the cache container writes and that entries survive reopening after being
 * added, removed or renamed. Each test opens a path with open(path, true), changes it, and calls
 * flush before the next open of the same path, which then reads what was written. Files are
 * created under the phone root, with the screens wired once in the class setup.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import galbezo.Phone;
import galbezo.Screens;

public class CacheFileTest {
	@BeforeClass
	public static void boot() {
		Screens.startWiring();
	}

	/**
	 * Every test opens with the second argument true, and the returned cache is used until flush.
	 */
	private static CacheFile open(String path) {
		CacheFile cache = new CacheFile();
		cache.open(path, true);
		return cache;
	}

	private static void add(CacheFile cache, String name, String text) throws Exception {
		// Stores the UTF-8 bytes of the text under the name; the last three arguments are the same
		// for every entry in these tests.
		cache.addEntry(new CachedByteStream(text.getBytes("UTF-8")), name, -1L, false, null);
	}

	private static String read(CacheFile cache, String name) throws Exception {
		// getEntry gives null for a name the file lacks, and read passes that null on.
		CacheEntry2 e = cache.getEntry(name);
		if (e == null)
			return null;
		InputStream in = cache.openEntryStream(e);
		// The buffer is sized from the entry's length and readFully must fill all of it, so a
		// stream shorter than that length throws EOFException instead of returning part of the
		// text.
		byte[] b = new byte[e.getLength()];
		new java.io.DataInputStream(in).readFully(b);
		return new String(b, "UTF-8");
	}

	@Test
	public void entriesAreWrittenAsNameLengthDataAndAnEndMarker() throws Exception {
		CacheFile cache = open("c/one.ppk");
		add(cache, "scheme.ini", "abc");
		cache.flush();

		// Expected layout for "abc" under "scheme.ini": writeUTF gives 2 + 10 bytes, then a 4-byte
		// length, the 3 data bytes, and an end marker of an empty name (2 bytes) and -1 (4 bytes),
		// 25 bytes in all.
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		out.writeUTF("scheme.ini");
		out.writeInt(3);
		out.write("abc".getBytes("UTF-8"));
		out.writeUTF("");
		out.writeInt(-1);
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(Phone.root(), "c/one.ppk").toPath()));

		cache = open("c/one.ppk");
		assertEquals("abc", read(cache, "scheme.ini"));
		assertNull(read(cache, "images.ini"));
		cache.flush();
	}

	@Test
	public void entriesAddedToAClosedFileReplaceItsEndMarker() throws Exception {
		CacheFile cache = open("c/two.ppk");
		add(cache, "a", "first");
		cache.flush();
		cache = open("c/two.ppk");
		add(cache, "b", "second");
		add(cache, "c", "third");
		// a new entry reads back before the file is closed
		assertEquals("second", read(cache, "b"));
		cache.flush();

		cache = open("c/two.ppk");
		// Three entries after reopening show that adding to a closed file replaced its old end
		// marker rather than leaving it in front of b and c.
		assertEquals(3, cache.getEntryCount());
		assertEquals("first", read(cache, "a"));
		assertEquals("second", read(cache, "b"));
		assertEquals("third", read(cache, "c"));
		cache.flush();
	}

	@Test
	public void removedAndRenamedEntriesAreRewritten() throws Exception {
		CacheFile cache = open("c/three.ppk");
		add(cache, "a", "first");
		add(cache, "b", "second");
		add(cache, "c", "third");
		cache.flush();
		cache = open("c/three.ppk");
		cache.removeEntry(cache.getEntry("b"));
		// The removal and the rename are made in one session and written by one flush; the
		// reopened file must then hold a and the renamed c, and not b.
		cache.renameEntry(cache.getEntry("c"), "longer name");
		cache.flush();

		cache = open("c/three.ppk");
		assertEquals(2, cache.getEntryCount());
		assertEquals("first", read(cache, "a"));
		assertNull(read(cache, "b"));
		assertEquals("third", read(cache, "longer name"));
		cache.flush();
	}

	@Test
	public void aFileFlushedUntouchedKeepsItsEntries() throws Exception {
		CacheFile cache = open("c/four.ppk");
		add(cache, "a", "first");
		cache.flush();
		// Opening and flushing without any change must leave the entry already on disk in place.
		open("c/four.ppk").flush();

		cache = open("c/four.ppk");
		assertEquals("first", read(cache, "a"));
		cache.flush();
	}
}
