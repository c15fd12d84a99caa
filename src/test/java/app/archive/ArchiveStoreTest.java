/*
 * Checks that ZipArchiveWriter and TarArchiveWriter can list, read, add and delete entries in
 * archives written by java.util.zip and Commons Compress, with the results read back by those same
 * libraries. Further tests cover a truncated zip, an empty zip made through ZipFileSource, and the
 * zip compression level. Paths such as "c/t.zip" are relative to Phone.root().
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

import app.archive.zip.ZipArchiveWriter;
import app.core.CacheStore;
import app.core.CachedByteStream;
import app.core.provider.FileHandle;
import galbezo.Phone;
import modules.cfs.ZipFileSource;
import vendor.archive.common.compress.archiver.tar.TarArchiveWriter;

public class ArchiveStoreTest {
	@BeforeClass
	public static void boot() throws Exception {
		galbezo.Screens.start();
	}

	/**
	 * Listing opens the directory with mode 1, the mode also used for reading. Names come back
	 * relative to dir, so the root lists "dir/" and "dir/" lists "a.txt".
	 */
	private static Vector list(CacheStore store, String dir) throws Exception {
		Vector v = new Vector();
		for (Enumeration e = store.openEntry(dir, 1).list(); e.hasMoreElements();)
			v.addElement(e.nextElement());
		return v;
	}

	/** Browses dir/, copies dir/a.txt out, copies b.txt in and deletes c.txt, as the file list does. */
	private static void browseAndChange(CacheStore store, String file) throws Exception {
		store.open(file, false);
		assertTrue(list(store, "").contains("dir/"));
		assertTrue(list(store, "dir/").contains("a.txt"));
		FileHandle a = store.openEntry("dir/a.txt", 1);
		assertEquals("inside", slurp(a.openInput()));
		a.close();
		FileHandle b = store.openEntry("b.txt", 3);
		b.create();
		OutputStream out = b.openOutput();
		out.write("added".getBytes("UTF-8"));
		out.close();
		b.close();
		store.openEntry("c.txt", 3).delete();
		// Changes reach the archive file only through flush, and the callers inspect the file only
		// after it.
		store.flush();
	}

	@Test
	public void zipMadeByOtherToolsIsBrowsedAndChanged() throws Exception {
		File f = new File(Phone.root(), "c/t.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		// The directory gets an entry of its own with no data, and the zip test checks that it
		// survives the rewrite.
		zip.putNextEntry(new ZipEntry("dir/"));
		zip.putNextEntry(new ZipEntry("dir/a.txt"));
		zip.write("inside".getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("c.txt"));
		zip.write("gone".getBytes("UTF-8"));
		zip.close();

		browseAndChange(new ZipArchiveWriter(), "c/t.zip");

		Map<String, String> found = new HashMap<String, String>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(f));
		// Each entry is read into the map. The directory entry maps to an empty string, so it is
		// checked with containsKey, while the deleted c.txt must give null.
		for (ZipEntry e; (e = in.getNextEntry()) != null;)
			found.put(e.getName(), slurp(in));
		in.close();
		assertEquals("inside", found.get("dir/a.txt"));
		assertEquals("added", found.get("b.txt"));
		assertTrue(found.containsKey("dir/"));
		assertNull(found.get("c.txt"));
	}

	@Test
	public void tarMadeByOtherToolsIsBrowsedAndChanged() throws Exception {
		File f = new File(Phone.root(), "c/t.tar");
		TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(f));
		tar.putArchiveEntry(new TarArchiveEntry("dir/"));
		tar.closeArchiveEntry();
		put(tar, "dir/a.txt", "inside");
		put(tar, "c.txt", "gone");
		tar.close();

		browseAndChange(new TarArchiveWriter(), "c/t.tar");

		Map<String, String> found = new HashMap<String, String>();
		TarArchiveInputStream in = new TarArchiveInputStream(new FileInputStream(f));
		for (TarArchiveEntry e; (e = in.getNextEntry()) != null;)
			found.put(e.getName(), slurp(in));
		in.close();
		assertEquals("inside", found.get("dir/a.txt"));
		assertEquals("added", found.get("b.txt"));
		assertNull(found.get("c.txt"));
	}

	@Test
	public void aDamagedZipFailsOnEachOpen() throws Exception {
		File f = new File(Phone.root(), "c/bad.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		zip.putNextEntry(new ZipEntry("a.txt"));
		zip.putNextEntry(new ZipEntry("b.txt"));
		zip.write(new byte[100000]);
		zip.close();
		// Halving the file cuts off its end, where the zip central directory lies.
		RandomAccessFile cut = new RandomAccessFile(f, "rw");
		cut.setLength(f.length() / 2);
		cut.close();
		ZipArchiveWriter store = new ZipArchiveWriter();
		store.open("c/bad.zip", false);
		// Each of the two attempts must end in EOFException; the index in the fail message shows
		// which attempt unexpectedly listed.
		for (int i = 0; i < 2; i++) {
			try {
				list(store, "");
				fail("opened " + i);
			} catch (EOFException e) {
			}
		}
		// with no table there is nothing to write back: the store and its file close
		store.flush();
	}

	@Test
	public void newEmptyZipTakesAFile() throws Exception {
		new ZipFileSource().open("c/new.zip");
		File f = new File(Phone.root(), "c/new.zip");
		ZipInputStream in = new ZipInputStream(new FileInputStream(f));
		// The new file must already be a valid zip with no entries before any store opens it.
		assertNull(in.getNextEntry());
		in.close();

		ZipArchiveWriter store = new ZipArchiveWriter();
		store.open("c/new.zip", false);
		FileHandle n = store.openEntry("n.txt", 3);
		n.create();
		OutputStream out = n.openOutput();
		out.write("new".getBytes("UTF-8"));
		out.close();
		store.flush();
		in = new ZipInputStream(new FileInputStream(f));
		assertEquals("n.txt", in.getNextEntry().getName());
		assertEquals("new", slurp(in));
	}

	@Test
	public void zipLevelChangesTheSize() throws Exception {
		byte[] data = new byte[100000];
		// Seed 1 makes the data repeatable. Bytes drawn from four letters carry about two bits
		// each, so level 9 must get under half the size. Level 0 stores them, and the headers push
		// the file above 100000 bytes.
		Random r = new Random(1);
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ('a' + r.nextInt(4));
		long[] sizes = new long[2];
		for (int level = 0; level <= 1; level++) {
			// setLevel is static, so level 9 from the last pass stays set after this test.
			ZipArchiveWriter.setLevel(level * 9);
			ZipArchiveWriter store = new ZipArchiveWriter();
			store.open("c/level" + level + ".zip", true);
			store.addEntry(new CachedByteStream(data), "d.txt", -1L, false, null);
			store.flush();
			sizes[level] = new File(Phone.root(), "c/level" + level + ".zip").length();
		}
		assertTrue(sizes[0] > data.length);
		assertTrue(sizes[1] < data.length / 2);
	}

	private static void put(TarArchiveOutputStream tar, String name, String text) throws Exception {
		byte[] b = text.getBytes("UTF-8");
		TarArchiveEntry e = new TarArchiveEntry(name);
		// The size goes into the tar header that putArchiveEntry writes before the data, so it has
		// to be set first.
		e.setSize(b.length);
		tar.putArchiveEntry(e);
		tar.write(b);
		tar.closeArchiveEntry();
	}

	private static String slurp(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Reads until read returns 0 or -1; on the zip and tar input streams this is the end of
		// the current entry.
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toString("UTF-8");
	}
}
