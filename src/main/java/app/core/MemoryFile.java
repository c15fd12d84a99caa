/*
 * In-memory FileHandle whose contents live in a byte array, used by CacheStore to stage entry
 * data. One cached input stream and one cached output stream serve reads and writes; the input
 * stream reads the array and length fields directly and falls back to the backing file when the
 * array is null. Directory operations, listing and renaming throw IOException unchecked, and most
 * metadata calls return fixed values. close closes both streams, deletes any backing file and
 * drops the array, after which opening a stream throws.
 */
package app.core;

import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public final class MemoryFile implements FileHandle {
	protected String path;
	protected byte[] data;
	protected int length, reserve;
	protected InputStream input, backingInput;
	protected OutputStream output, backingOutput;
	protected FileHandle backingFile;

	/**
	 * Sizes below 32, including -1 for an unknown size, are raised to 32; reserve sets the slack
	 * kept when truncate shrinks the buffer.
	 */
	public MemoryFile(String id, int size, int reserve) {
		path = id;
		if (size < 32)
			size = 32;
		data = new byte[size];
		this.reserve = reserve;
		length = 0;
	}

	/**
	 * The backing file is handled as a temp file: its path is released, then it is deleted and
	 * closed. Failures are rethrown unchecked.
	 */
	public final void close() {
		try {
			if (input != null)
				input.close();
			if (output != null)
				output.close();

			if (backingFile != null) {
				ResourceLoader.releaseTempPath(backingFile.getPath() + backingFile.getName());
				backingFile.delete();
				backingFile.close();
				backingFile = null;
			}
			
			data = null;
			System.gc();
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The file counts as open while either the array or a backing file remains.
	 */
	private void checkOpen() {
		if (data == null && backingFile == null)
			throw sneakyThrow(new IOException("Connection is closed"));
	}

	public final long getAvailableSize() {
		if (backingFile != null)
			return backingFile.getAvailableSize();
		else
			return Runtime.getRuntime().freeMemory();
	}

	public final boolean canWrite() {
		return true;
	}

	public final void create() {
	}

	public final void delete() {
	}

	public final long getDirectorySize(boolean includeSubDirs) {
		throw sneakyThrow(new IOException());
	}

	public final boolean exists() {
		return true;
	}

	public final String getUrl() {
		return null;
	}

	public final boolean isDirectory() {
		return false;
	}

	public final boolean isHidden() {
		return false;
	}

	public final long lastModified() {
		return System.currentTimeMillis();
	}

	public final Enumeration list() {
		throw sneakyThrow(new IOException());
	}

	public final Enumeration listFiltered(String filter, boolean includeHidden) {
		throw sneakyThrow(new IOException());
	}

	public final void makeDirectory() {
		throw sneakyThrow(new IOException());
	}

	public final DataInputStream openDataInput() {
		return new DataInputStream(openInput());
	}

	public final DataOutputStream openDataOutput() throws IOException {
		return new DataOutputStream(openOutput());
	}

	/**
	 * The input stream is shared; CacheInputStream.close clears this field so the next call makes
	 * a new one.
	 */
	public final InputStream openInput() {
		checkOpen();
		if (input == null)
			input = new CacheInputStream(this);

		return input;
	}

	public final OutputStream openOutput() throws IOException {
		checkOpen();
		if (output == null)
			output = new ByteBufferOutputStream(this);

		return output;
	}

	/**
	 * The offset is applied only when no output stream exists yet; an existing stream is returned
	 * as it is.
	 */
	public final OutputStream openOutputAt(long offset) throws IOException {
		checkOpen();
		if (output == null)
			output = new ByteBufferOutputStream(this, (int) offset);

		return output;
	}

	public final void rename(String newPath) {
		throw sneakyThrow(new IOException());
	}

	public final void setHidden(boolean hidden) {
	}

	public final void setWritable(boolean writable) {
	}

	public final long getTotalSize() {
		if (backingFile != null)
			return backingFile.getTotalSize();
		else
			return Runtime.getRuntime().totalMemory();
	}

	/**
	 * The length is set without clearing bytes, and the array is reallocated when more than twice
	 * the reserve, or more than three quarters of it without a reserve, would be unused. Example:
	 * reserve 4096, array 16384 and length 5000: since 5000 < 8192, a 9096-byte array is made. A
	 * failed allocation keeps the old array.
	 */
	public final void truncate(long length) throws IOException {
		if (backingFile != null)
			backingFile.truncate(length);
		else {
			this.length = (int) length;
			// shrink the buffer when much of it is unused
			if (this.length < (reserve > 0 ? (data.length - (reserve << 1)) : (data.length / 4)))
				try {
					int sz = this.length + (reserve > 0 ? reserve : this.length);
					if (sz < 32)
						sz = 32;
					byte[] newData = new byte[sz];
					System.arraycopy(data, 0, newData, 0, this.length);
					data = newData;
				}
				catch (OutOfMemoryError e) { }
		}
	}

	public final long getFileSize() throws IOException {
		if (backingFile != null)
			return backingFile.getFileSize();
		else
			return length;
	}

	public final String getName() {
		return null;
	}

	public final String getPath() {
		return null;
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
	
}
