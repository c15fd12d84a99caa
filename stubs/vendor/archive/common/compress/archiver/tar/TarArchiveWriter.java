// Stand-in for the outside library class vendor.archive.common.compress.archiver.tar.TarArchiveWriter:
// a tar file browsed as a folder (a CacheStore); the tar format work is done by Apache Commons
// Compress.
package vendor.archive.common.compress.archiver.tar;

import app.archive.ArchiveStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class TarArchiveWriter extends ArchiveStore {

	protected final void list(InputStream in) throws IOException {
		TarArchiveInputStream tar = new TarArchiveInputStream(in);
		TarArchiveEntry entry;
		while ((entry = tar.getNextEntry()) != null) {
			found(entry.getName(), entry.getSize(), entry.getModTime().getTime());
		}
	}

	protected final InputStream openStored(InputStream in, String name) throws IOException {
		TarArchiveInputStream tar = new TarArchiveInputStream(in);
		TarArchiveEntry entry;
		while ((entry = tar.getNextEntry()) != null) {
			if (entry.getName().equals(name)) {
				return tar;
			}
		}
		tar.close();
		throw new IOException("No entry " + name);
	}

	protected final Object startArchive(OutputStream out) {
		TarArchiveOutputStream tar = new TarArchiveOutputStream(out);
		tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
		tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
		return tar;
	}

	protected final void writeEntry(Object archive, String path, long size, long time, InputStream data) throws IOException {
		TarArchiveOutputStream tar = (TarArchiveOutputStream) archive;
		TarArchiveEntry entry = new TarArchiveEntry(path);
		entry.setModTime(new Date(time > 0 ? time : System.currentTimeMillis()));
		if (data != null) {
			entry.setSize(size);
		}
		tar.putArchiveEntry(entry);
		if (data != null) {
			byte[] buffer = new byte[65536];
			int n;
			while ((n = data.read(buffer)) > 0) {
				tar.write(buffer, 0, n);
			}
		}
		tar.closeArchiveEntry();
	}

	protected final void finishArchive(Object archive) throws IOException {
		((TarArchiveOutputStream) archive).finish();
	}
}
