// Stand-in for the outside library class vendor.archive.common.compress.stream.bzip2.BZip2ArchiveWriter:
// a bzip2 file browsed as a folder holding its one file (a CacheStore); the bzip2 format work is
// done by Apache Commons Compress.
package vendor.archive.common.compress.stream.bzip2;

import app.archive.ArchiveStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

public class BZip2ArchiveWriter extends ArchiveStore {

	/** The one entry is named after the archive without its extension; an empty stream is none. */
	protected final void list(InputStream in) throws IOException {
		InputStream data = new BZip2CompressorInputStream(in, true);
		long size = 0;
		byte[] buffer = new byte[8192];
		int n;
		while ((n = data.read(buffer)) > 0) {
			size += n;
		}
		if (size > 0) {
			String name = archiveFile.getName();
			int dot = name.lastIndexOf('.');
			found(dot > 0 ? name.substring(0, dot) : name, size, archiveFile.lastModified());
		}
	}

	protected final InputStream openStored(InputStream in, String name) throws IOException {
		return new BZip2CompressorInputStream(in, true);
	}

	protected final Object startArchive(OutputStream out) {
		return new OutputStream[] { out, null };
	}

	/** Only the first file is kept: the format holds one. */
	protected final void writeEntry(Object archive, String path, long size, long time, InputStream data) throws IOException {
		OutputStream[] streams = (OutputStream[]) archive;
		if (streams[1] != null || data == null) {
			return;
		}
		streams[1] = new BZip2CompressorOutputStream(streams[0]);
		byte[] buffer = new byte[65536];
		int n;
		while ((n = data.read(buffer)) > 0) {
			streams[1].write(buffer, 0, n);
		}
	}

	protected final void finishArchive(Object archive) throws IOException {
		OutputStream[] streams = (OutputStream[]) archive;
		if (streams[1] == null) {
			streams[1] = new BZip2CompressorOutputStream(streams[0]);
		}
		((BZip2CompressorOutputStream) streams[1]).finish();
	}
}
