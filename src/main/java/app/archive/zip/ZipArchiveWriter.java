/*
 * Connects java.util.zip to ArchiveStore. list walks the zip and reports each entry through found.
 * openStored scans from the start to the named entry and returns the stream positioned at its
 * data. startArchive, writeEntry and finishArchive write a new zip entry by entry. The level is
 * static, so every store of this class writes at whatever level is set when save starts its
 * archive.
 */
package app.archive.zip;

import app.archive.ArchiveStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A zip file browsed as a folder ([Container] zip). Reading and writing go through java.util.zip;
 * the deflate level (0..9) is the one set in ZipOptions.
 */
public class ZipArchiveWriter extends ArchiveStore {
	private static int level = 6;

	public static int getLevel() {
		return level;
	}

	public static void setLevel(int newLevel) {
		level = newLevel;
	}

	protected final void list(InputStream in) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			long size = entry.getSize();
			// entries written with a data descriptor give their size only once read
			if (size < 0 && !entry.isDirectory()) {
				size = 0;
				byte[] buffer = new byte[8192];
				int n;
				while ((n = zip.read(buffer)) > 0) {
					size += n;
				}
			}
			// found recognises directories by their trailing '/' and returns before using the
			// size, so a directory's -1 size is harmless.
			found(entry.getName(), size, entry.getTime());
		}
	}

	protected final InputStream openStored(InputStream in, String name) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			if (entry.getName().equals(name)) {
				// The returned ZipInputStream is positioned at the entry's data, and closing it
				// also closes in.
				return zip;
			}
		}
		zip.close();
		throw new IOException("No entry " + name);
	}

	protected final Object startArchive(OutputStream out) {
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.setLevel(level);
		return zip;
	}

	protected final void writeEntry(Object archive, String path, long size, long time, InputStream data) throws IOException {
		ZipOutputStream zip = (ZipOutputStream) archive;
		ZipEntry entry = new ZipEntry(path);
		// A time of 0 or less leaves the entry's time unset, so ZipOutputStream stamps it with the
		// current time when it writes the entry.
		if (time > 0) {
			entry.setTime(time);
		}
		zip.putNextEntry(entry);
		if (data != null) {
			byte[] buffer = new byte[65536];
			int n;
			while ((n = data.read(buffer)) > 0) {
				zip.write(buffer, 0, n);
			}
		}
		zip.closeEntry();
	}

	protected final void finishArchive(Object archive) throws IOException {
		((ZipOutputStream) archive).finish();
	}
}
