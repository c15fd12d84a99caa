package app.core;

import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A {@link FileHandle} backed by a {@link CacheStore} entry. Provides access to files stored in a cache store.
 */
public final class ArchiveFile implements FileHandle {
	/** The parent file handle containing the archive. */
	private FileHandle parent;
	/** The cache store backing this file. */
	private CacheStore store;
	/** The cache entry representing this file. */
	private CacheEntry2 node;

	/** The access mode. */
	private int mode;
	/** The root URL of the enclosing volume. */
	private String rootUrl;
	/** The path of the parent (directory) within the volume. */
	private String parentPath;
	/** The file name of this entry. */
	private String name;

	/** Whether this entry represents a directory. */
	private boolean directory;

	/**
	 * Creates a new archive file handle.
	 *
	 * @param parent the parent file handle
	 * @param store the cache store
	 * @param path the path within the store
	 * @param mode the access mode
	 */
	public ArchiveFile(final FileHandle parent, final CacheStore store, final String path, final int mode) {
		super();

		this.parent = parent;
		this.store = store;
		this.mode = mode;

		// The root URL is the parent's path, its name and a slash. A parent at "/sd/" named
		// "a.zip" gives "/sd/a.zip/".
		this.rootUrl = parent.getPath() + parent.getName() + "/";

		// The search starts at length - 2 so a trailing slash is skipped. "dir/sub/" splits into
		// "dir/" and "sub/", and "a.txt" gives "" and "a.txt". For an empty path the search starts
		// at -2 and finds nothing, so j is 0.
		final int j = path.lastIndexOf('/', path.length() - 2) + 1;

		this.parentPath = path.substring(0, j);
		this.name = path.substring(j);

		// A path missing from the store still gets a node, flagged deleted, so every method has
		// one to work on.
		this.node = store.getEntry(path);

		if (this.node == null) {
			this.node = new CacheEntry2(this.parentPath + this.name);
			this.node.deleted = true;
		}

		// An empty name is the volume itself, which is always a directory.
		this.directory = this.name.endsWith("/") || this.name.length() == 0;
	}

	/**
	 * Closes this handle. This class does not need to be closed.
	 */
	public void close() {
		// nothing needs to be closed
	}

	/**
	 * Returns the number of bytes available on the parent volume.
	 *
	 * @return the available size in bytes
	 */
	public long getAvailableSize() {
		return this.parent.getAvailableSize();
	}

	/**
	 * Returns whether this file system can be written to. True is always returned unless the underlying store is read-only.
	 *
	 * @return {@code true} if the entry is writable
	 */
	public boolean canWrite() {
		return !this.store.isReadOnly();
	}

	/**
	 * Creates a file entry for writing. If the entry already exists or represents a directory, an exception is thrown.
	 */
	public void create() {
		try {
			// Directories are made with makeDirectory, so create refuses names that end in "/".
			if (this.exists() || this.directory) {
				throw new IOException("Entry already exists or is a directory");
			}

			// exists() looks the node name up with hasDirectory, so the name is added after the
			// entry is stored.
			this.store.storeEntry(this.node);
			this.store.addDirectory(this.node.getName2());
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Deletes a file entry. If the entry does not exist or is a directory with contents, an exception is thrown.
	 */
	public void delete() {
		try {
			if (!this.exists()) {
				throw new IOException("Entry does not exist");
			}

			// Only an empty directory may be removed.
			if (this.directory && this.store.listDirectory(this.parentPath + this.name).hasMoreElements()) {
				throw new IOException("Directory is not empty");
			}

			// An extracted copy is released and deleted along with the entry.
			if (this.node.data != null) {
				ResourceLoader.releaseTempPath(this.node.data.getPath() + this.node.data.getName());

				this.node.data.delete();
				this.node.data.close();
			}

			if (!this.store.removeEntry(this.node)) {
				throw new IOException("Entry not deleted or not found");
			}
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Returns the size of a directory and optionally its contents.
	 *
	 * @param deep {@code true} to traverse subdirectories recursively
	 * @return the total size of all entries
	 */
	public long getDirectorySize(final boolean deep) {
		try {
			if (!this.directory) {
				throw new IOException("Entry is a file");
			}

			return this.store.getDirectorySize(this.parentPath + this.name, deep);
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Checks whether this entry exists. {@code true} is always returned for the volume itself.
	 *
	 * @return {@code true} if the entry exists
	 */
	public boolean exists() {
		// An empty node name is the volume root, which always exists.
		return (this.node.getName2().length() > 0) ? this.store.hasDirectory(this.node.getName2()) : true;
	}

	/**
	 * Returns the size of the file. This may block while the entry is extracted from the store.
	 *
	 * @return the file size in bytes
	 */
	public long getFileSize() {
		try {
			if (this.directory) {
				throw new IOException("Entry is a directory");
			} else if (this.node.data != null) {
				return this.node.data.getFileSize();
			} else if (this.node.getLength() < 0) {
				this.store.storeEntry(this.node);

				return this.node.data.getFileSize();
			}

			return this.node.getLength();
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Returns the stored size of the cache entry.
	 *
	 * @return the stored size in bytes
	 */
	public long getStoredSize() {
		try {
			if (this.directory) {
				throw new IOException("Entry is a directory");
			}

			return this.node.getStoredSize();
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Returns the name of this entry.
	 *
	 * @return the entry name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the full path to the parent directory as an URL.
	 *
	 * @return the parent path URL
	 */
	public String getPath() {
		// With root "/sd/a.zip/" and parent "dir/" this gives "/sd/a.zip/dir/".
		return this.rootUrl + this.parentPath;
	}

	/**
	 * Returns the full path to this entry as an URL.
	 *
	 * @return the entry URL
	 */
	public String getUrl() {
		return "file://" + this.rootUrl + this.parentPath + this.name;
	}

	/**
	 * Returns whether this entry is a directory.
	 *
	 * @return {@code true} if this is a directory entry
	 */
	public boolean isDirectory() {
		return this.directory;
	}

	/**
	 * Returns whether this entry is flagged as an hidden entry in the file system.
	 *
	 * @return {@code true} if this entry is hidden
	 */
	public boolean isHidden() {
		return false;
	}

	/**
	 * Returns the time the entry was last modified, falling back to the parent's time if the entry has none.
	 *
	 * @return the last modified timestamp
	 */
	public long lastModified() {
		long stamp;

		// A negative timestamp means the entry has none, so the parent's time is used.
		return (stamp = this.node.getTimestamp()) >= 0L ? stamp : this.parent.lastModified();
	}

	/**
	 * Returns the names of all contents of this directory.
	 *
	 * @return an enumeration of entry names
	 */
	public Enumeration list() {
		try {
			if (!(this.exists() && this.directory)) {
				throw new IOException("Entry does not exist or is a file");
			}

			return this.store.listDirectory(this.parentPath + this.name);
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Returns the names of the contents of this directory that match the given pattern, always ignoring case. The filter pattern supports the character {@code *} to match multiple characters and {@code ;} to separate alternative patterns.
	 *
	 * @param pattern the filter pattern
	 * @param ignoreCase unused; matching always ignores case
	 * @return an enumeration of matching names
	 */
	public Enumeration listFiltered(final String pattern, final boolean ignoreCase) {
		final Enumeration enu = this.list();
		final Vector v = new Vector();
		// Matching always ignores case, because true is passed here whatever ignoreCase holds.
		final StringSplitter sep = new StringSplitter(pattern, true);

		while (enu.hasMoreElements()) {
			final String s = (String) enu.nextElement();

			if (sep.matches(s)) {
				v.addElement(s);
			}
		}

		return v.elements();
	}

	/**
	 * Creates a directory in the current path. If the entry already exists or is a file, an exception is thrown.
	 */
	public void makeDirectory() {
		try {
			// Only names ending in "/", or the empty root name, count as directories here.
			if (this.exists() || !this.directory) {
				throw new IOException("Entry already exists or is a file");
			}

			this.store.addDirectory(this.node.getName2());
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Returns a data input stream to read from this entry.
	 *
	 * @return a {@link DataInputStream} for reading
	 */
	public DataInputStream openDataInput() {
		return new DataInputStream(this.openInput());
	}

	/**
	 * Returns a data output stream to write to this entry.
	 *
	 * @return a {@link DataOutputStream} for writing
	 */
	public DataOutputStream openDataOutput() {
		return new DataOutputStream(this.openOutput());
	}

	/**
	 * Returns a raw input stream to read from this entry. Unless this handle was opened with mode 1, the entry is extracted from the store first.
	 *
	 * @return an {@link InputStream} for reading
	 */
	public InputStream openInput() {
		try {
			if (!(this.exists() && !this.directory)) {
				throw new IOException("Entry does not exist or is a directory");
			} else {
				// In mode 1 the entry is not extracted. Unless a copy already exists, it is read
				// straight from the store.
				if (this.mode != 1) {
					this.store.storeEntry(this.node);
				}

				// An extracted copy is read in preference to the stored data.
				return this.node.data != null ? this.node.data.openInput() : this.store.openEntryStream(this.node);
			}
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Returns a raw output stream to write to this entry. The entry is extracted from the store first.
	 *
	 * @return an {@link OutputStream} for writing
	 */
	public OutputStream openOutput() {
		try {
			if (!(this.exists() && !this.directory)) {
				throw new IOException("Entry does not exist or is a directory");
			}

			// Writes always go to an extracted copy, never straight into the store.
			this.store.storeEntry(this.node);

			return this.node.data.openOutput();
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Returns a raw output stream to write to this entry starting at the given position. The entry is extracted from the store first.
	 *
	 * @param position the byte offset to append from
	 * @return an {@link OutputStream} for writing
	 */
	public OutputStream openOutputAt(final long position) {
		try {
			if (!(this.exists() && !this.directory)) {
				throw new IOException("Entry does not exist or is a directory");
			}

			this.store.storeEntry(this.node);

			return this.node.data.openOutputAt(position);
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Renames this entry within the cache store.
	 *
	 * @param newName the new name
	 */
	public void rename(final String newName) {
		if (this.directory) {
			// A directory renames every entry under its prefix; a file renames only its own entry.
			this.store.renamePrefix(this.node.getName2(), this.parentPath + newName);
		} else {
			this.store.renameEntry(this.node, this.parentPath + newName);
		}
	}

	/**
	 * Flags this entry in the file system as hidden. This file system has no hidden entries, so this method has no effect.
	 *
	 * @param option if {@code true} sets the file as hidden, if {@code false} removes the hidden attribute
	 */
	public void setHidden(final boolean option) {
		// no effect
	}

	/**
	 * Flags this entry in the file system as writable. This method has no effect here.
	 *
	 * @param option the requested writable state
	 */
	public void setWritable(final boolean option) {
		// no effect
	}

	/**
	 * Returns the total number of bytes contained within the parent volume.
	 *
	 * @return the total size in bytes
	 */
	public long getTotalSize() {
		return this.parent.getTotalSize();
	}

	/**
	 * Truncates the entry to the given length. The entry is extracted from the store first.
	 *
	 * @param size the length in bytes to truncate the entry to
	 */
	public void truncate(final long size) {
		try {
			if (!(this.exists() && !this.directory)) {
				throw new IOException("Entry does not exist or is a directory");
			}

			this.store.storeEntry(this.node);

			this.node.data.truncate(size);
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Rethrows the given exception unchanged without declaring it.
	 *
	 * @param thrown the exception to rethrow
	 * @return never returns normally
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// Generics erase the cast, so checked exceptions pass through undeclared. The return type
		// lets callers write "throw rethrow(exc)" so the compiler sees the branch end.
		throw (T) thrown;
	}
}
