/*
 * Abstract container of named entries, kept in a Hashtable keyed by path alongside a nested
 * Hashtable tree of directories maintained through PathTable; subclasses supply loading, saving,
 * entry creation, data purging, relocation and stream opening. open or setSource sets it up,
 * entries load lazily through ensureLoaded on first access, and the clean flag records whether
 * save is needed. storeEntry stages an entry's data in a MemoryFile or temp file, and flush writes
 * staged data back into the container, saves if dirty and closes everything, after which methods
 * that call checkOpen throw IllegalStateException.
 */
package app.core;

import app.compat.ProgressListener;
import app.compat.Strings;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class CacheStore extends FileSystem2 {
	protected Hashtable entries;
	protected boolean clean;
	private boolean closed;
	private Hashtable directories;
	protected FileHandle archiveFile;
	protected PatternSearchStream source;
	public static boolean cacheEnabled = true;

	public final void open(String sourcePath, boolean createIfMissing) {
		try {
			if (sourcePath.startsWith("/"))
				sourcePath = sourcePath.substring(1);

			archiveFile = (FileHandle) ResourceLoader.openConnection("file:///".concat(sourcePath));
			if (archiveFile.isDirectory()) {
				archiveFile.close();
				throw new IOException("Not a file: " + archiveFile.getPath() + archiveFile.getName());
			}
			else if (!archiveFile.exists()) {
				if (createIfMissing)
					archiveFile.create();
				else {
					archiveFile.close();
					throw new IOException("File does not exist: " + archiveFile.getPath() + archiveFile.getName());
				}
			}

			source = new RewindableStream(archiveFile);
			// An empty source starts an empty, dirty entry table so a new container gets saved;
			// otherwise entries stay null and are loaded on demand.
			if (source.getSize() == 0) {
				entries = new Hashtable();
				clean = false;
			}
			else
				clean = true;

			directories = new Hashtable();
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The store is marked clean and the directory tree starts empty; the entry table is left as it
	 * is.
	 */
	public final void setSource(PatternSearchStream src) {
		source = src;
		clean = true;
		directories = new Hashtable();
	}
	
	public final FileHandle openEntry(String path, int mode) {
		checkOpen();
		ensureLoaded();
		return new ArchiveFile(archiveFile, this, path, mode);
	}

	protected final void checkOpen() {
		if (closed)
			throw new IllegalStateException("Container is closed");
	}

	public boolean isReadOnly() {
		checkOpen();
		// A store set up through setSource alone has no archive file and so counts as read-only.
		if (archiveFile != null && archiveFile.canWrite())
			return false;

		return true;
	}

	protected final void checkWritable() {
		if (isReadOnly())
			throw sneakyThrow(new IOException("Container is read only"));
	}

	protected final void ensureLoaded() {
		if (entries == null)
			load();
	}

	protected abstract void load();
	
	public final boolean addEntry(PatternSearchStream src, String path, long timestamp, boolean overwrite, ProgressListener progress) throws IOException {
		// With overwrite, any existing entry at the path is removed first (removeEntry returns
		// false on null); without it, an existing entry makes the call return false with nothing
		// changed.
		if (overwrite) {
			checkWritable();
			removeEntry(getEntry(path));
		}
		else {
			checkWritable();
			ensureLoaded();
			if (getEntry(path) != null)
				return false;
		}

		if (progress != null) {
			progress.setMessage(Strings.getStringReplaced(this, 280, path));
			progress.setProgress(0);
			progress.setMaximum(src.getSize());
		}

		// the given timestamp is always replaced by the current time
		timestamp = System.currentTimeMillis();

		// The subclass builds the entry from src; the path then joins the directory tree and the
		// store is marked dirty.
		entries.put(path, createEntry(src, path, timestamp, progress));
		addDirectory(path);

		clean = false;
		return true;
	}

	public final boolean removeEntry(CacheEntry2 entry) {
		if (entry == null)
			return false;

		checkWritable();
		ensureLoaded();

		// A path ending in '/' is treated as a directory: it is dropped from the tree only when
		// empty, and no entry or data is touched. A file path not in the table returns false.
		if (entry.getName2().endsWith("/")) {
			if (listDirectory(entry.getName2()).hasMoreElements())
				return false;

			removeDirectory(entry.getName2());
			return true;
		}
		else if (!entries.containsKey(entry.getName2()))
			return false;

		// Data is purged only for entries not already flagged deleted, so only that case dirties
		// the store.
		if (!entry.deleted) {
			purgeEntryData(entry);
			clean = false;
		}

		entries.remove(entry.getName2());
		removeDirectory(entry.getName2());
		return true;
	}

	public final void renamePrefix(String oldPrefix, String newPrefix) {
		CacheEntry2 entry;
		String path;
		checkWritable();
		ensureLoaded();

		// Iterates a clone because renameEntry removes and puts keys in the live table. Example:
		// oldPrefix a/ and newPrefix b/ turn a/x into b/x.
		for (Enumeration e = ((Hashtable) entries.clone()).elements(), s = e; s.hasMoreElements();)
			if ((path = (entry = (CacheEntry2) e.nextElement()).getName2()).startsWith(oldPrefix))
				renameEntry(entry, newPrefix + path.substring(oldPrefix.length()));

		PathTable.removePath(directories, oldPrefix);
	}

	/**
	 * A live entry has its data relocated by the subclass, which dirties the store; a deleted
	 * entry only gets its name changed. Both cases then move the path in the directory tree and
	 * rekey the table, and the result is always true.
	 */
	public final boolean renameEntry(CacheEntry2 entry, String newPath) {
		String oldPath = entry.getName2();
		
		if (!entry.deleted) {
			checkWritable();
			ensureLoaded();
			relocateEntryData(entry, newPath);
			clean = false;
		}
		else
			entry.setName(newPath);

		PathTable.removePath(directories, oldPath);
		PathTable.insertPath(directories, newPath);
		
		entries.remove(oldPath);
		entries.put(newPath, entry);

		return true;
	}

	protected abstract CacheEntry2 createEntry(PatternSearchStream data, String path, long createTime, ProgressListener progress) throws IOException;
	protected abstract void purgeEntryData(CacheEntry2 entry);
	protected abstract void relocateEntryData(CacheEntry2 entry, String newPath);
	
	/**
	 * Only offsets strictly after begin move. Example: begin 100 and by -20 turn offset 150 into
	 * 130 and leave offset 100 unchanged.
	 */
	public void shiftOffsets(int begin, int by) {
		CacheEntry2 entry;
		for (Enumeration e = getEntries(); e.hasMoreElements(); ) {
			entry = (CacheEntry2) e.nextElement();
			if (entry.offset > begin)
				entry.offset += by;
		}
	}

	public abstract void save() throws IOException;
	
	public void flush() throws IOException {
		if (entries != null)
		for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
			CacheEntry2 entry = (CacheEntry2) e.nextElement();
			if (entry.data != null) {
				CacheStore self = this;
				self.checkWritable();
				self.ensureLoaded();

				ProgressListener progress = ProgressHost.getProgressCallback();
				ProgressHost.pushDisplayable();

				self.removeEntry(entry);
				// A reader may have left the staged copy's shared input at its end; the copy starts at 0.
				entry.data.openInput().close();
				// overwrite is false because the entry was removed just above, so its path is
				// free.
				self.addEntry(new RewindableStream(entry.data), entry.getName2(), -1, false, progress);
				
				ResourceLoader.releaseTempPath(entry.data.getPath() + entry.data.getName());
				entry.data.delete();
				entry.data.close();
				ProgressHost.popDisplayable();
			}
		}

		// Saving happens only when something changed; the store is then closed and its tables
		// dropped.
		if (!clean)
			save();

		closed = true;
		entries = null;
		directories = null;
		
		if (source != null) {
			source.close();
			source = null;
		}

		if (archiveFile != null) {
			archiveFile.close();
			archiveFile = null;
		}
	}

	public final Enumeration getEntries() {
		checkOpen();
		ensureLoaded();
		return entries.elements();
	}

	public final CacheEntry2 getEntry(String path) {
		// A trailing slash asks for a directory and yields a fresh placeholder entry when
		// listDirectory returns non-null, rather than a table lookup.
		if (path.endsWith("/")) {
			if (listDirectory(path) != null)
				return new CacheEntry2(path);
			
			return null;
		}

		checkOpen();
		ensureLoaded();
		return (CacheEntry2) entries.get(path);
	}

	public abstract InputStream openEntryStream(CacheEntry2 entry) throws IOException;

	public final int getEntryCount() {
		checkOpen();
		ensureLoaded();
		return entries.size();
	}

	/**
	 * Names ending in '/' are subdirectories and are joined to path for the recursion. Example: d/
	 * holding files a (10 bytes) and b (5) and subdirectory s/ with c (7) gives 15, or 22 with
	 * includeSubDirs.
	 */
	public final long getDirectorySize(String path, boolean includeSubDirs) {
		long total = 0;
		String name;
		
		for (Enumeration e = listDirectory(path); e.hasMoreElements(); ) {
			if ((name = (String) e.nextElement()).endsWith("/")) {
				if (includeSubDirs)
					total += getDirectorySize(path + name, true);
			}
			else
				total += ((CacheEntry2) entries.get(path + name)).getLength();
		}
		
		return total;
	}

	/**
	 * An entry not yet in the table is added, which needs a writable store; one without staged
	 * data gets a MemoryFile sized to its length, or a temp file when caching is off or creating
	 * the MemoryFile throws.
	 */
	public final void storeEntry(CacheEntry2 entry) throws IOException {
		ProgressListener progress;
		byte[] buffer;
		InputStream in;
		OutputStream out;
		int count, total;
		ensureLoaded();

		if (!entries.containsKey(entry.getName2())) {
			checkWritable();
			entries.put(entry.getName2(), entry);
		}

		if (entry.data == null) {
			if (cacheEnabled)
				try {
					// A deleted entry passes -1, which MemoryFile raises to its 32-byte minimum;
					// the 4 KB reserve governs how the buffer later shrinks.
					entry.data = new MemoryFile(archiveFile.getPath(), entry.deleted ? -1 : entry.getLength(), 4 * 1024);
				} 
				catch (Throwable e) { }

			if (entry.data == null) {
				entry.data = (FileHandle) ResourceLoader.openConnection("file:///" + ResourceLoader.createTempPath(archiveFile.getPath(), false));
				entry.data.create();
			}

			// Only a live entry has content to copy; a deleted one keeps an empty staging handle.
			if (!entry.deleted) {
				progress = ProgressHost.getProgressCallback();
				ProgressHost.pushDisplayable();
				progress.setMessage(Strings.getStringReplaced(this, 289, entry.getName2()));

				buffer = new byte[64 * 1024];
				in = openEntryStream(entry);
				out = entry.data.openOutput();

				total = 0;
				// available() serves only as an estimate for the progress maximum.
				progress.setMaximum(in.available());
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					total += count;

					// switch to an open-ended progress once the estimate is exceeded
					if (progress.getMaximum() < total)
						progress.setMaximum(-1);
					progress.setProgress(total);
				}

				out.close();
				in.close();
				ProgressHost.popDisplayable();
			}
		}
	}

	public final void addDirectory(String path) {
		PathTable.insertPath(directories, path);
	}

	public final void removeDirectory(String path) {
		PathTable.removePath(directories, path);
	}

	public final Enumeration listDirectory(String path) {
		return PathTable.listKeys(directories, path);
	}

	// walks the nested directory tables one path segment at a time
	public final boolean hasDirectory(String path) {
		int idx = 0;
		Hashtable base = directories;
		// Example: a/b/ looks up a/ then b/ and, with nothing left, returns true; a/b looks up a/
		// and then checks for key b in that table.
		while ((idx = path.indexOf('/') + 1) > 0) {
			if ((base = (Hashtable) base.get(path.substring(0, idx))) == null)
				return false;

			if ((path = path.substring(idx)).length() == 0)
				return true;
		}

		return base.containsKey(path);
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
	
}
