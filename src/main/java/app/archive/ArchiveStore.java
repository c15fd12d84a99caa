package app.archive;

import app.compat.ProgressListener;
import app.core.CacheEntry2;
import app.core.CacheStore;
import app.core.PatternSearchStream;
import app.core.RewindableStream;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A CacheStore over an archive format that is read as a stream and written anew: entries are
 * listed on load, new content is staged in temp files, and save() writes the whole archive again
 * (kept entries copied from the old file) and puts it in place of the old one.
 */
public abstract class ArchiveStore extends CacheStore {

	/** An entry of the archive: its name in the archive file, or the staged new content. */
	protected static final class Item extends CacheEntry2 {
		/**
		 * Name of this entry's data in the archive file as last saved. It is null for an entry
		 * that has only staged content.
		 */
		String stored;
		FileHandle content;
		/**
		 * Write position: save() writes file entries in ascending order.
		 */
		int order;

		Item(String path) {
			super(path);
		}
	}

	/**
	 * Next order number. It grows for every entry found or created and is never reset, so no two
	 * items share an order.
	 */
	private int count;

	/** Lists the archive read from in, calling found() for each file and directory entry. */
	protected abstract void list(InputStream in) throws IOException;

	/** Returns a stream of the data of the entry stored under name in the archive read from in. */
	protected abstract InputStream openStored(InputStream in, String name) throws IOException;

	/** Starts writing a new archive into out. */
	protected abstract Object startArchive(OutputStream out) throws IOException;

	/** Writes one entry (a directory when its path ends with '/', then data is null). */
	protected abstract void writeEntry(Object archive, String path, long size, long time, InputStream data) throws IOException;

	/** Finishes the archive started by startArchive. */
	protected abstract void finishArchive(Object archive) throws IOException;

	/**
	 * Called by list() for each entry. Names ending in '/' only register a directory. Every other
	 * name becomes an Item read from the archive by that same name.
	 */
	protected final void found(String name, long size, long time) {
		if (name.endsWith("/")) {
			addDirectory(name);
			return;
		}
		Item item = new Item(name);
		item.stored = name;
		// The length is held as an int, so the long size is narrowed to its low 32 bits.
		item.setLength((int) size);
		item.setTimestamp(time);
		item.order = count++;
		entries.put(name, item);
		addDirectory(name);
	}

	/**
	 * A failed listing leaves entries null rather than half filled. The throwable goes out
	 * unchanged, checked or not.
	 */
	protected final void load() {
		entries = new Hashtable();
		try {
			InputStream in = openArchive();
			try {
				list(in);
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			entries = null;
			throw ArchiveStore.<RuntimeException>rethrow(t);
		}
	}

	/** A table that never loaded holds nothing staged: only the store and its file are closed. */
	public final void flush() throws IOException {
		if (entries == null)
			entries = new Hashtable();
		super.flush();
	}

	public final InputStream openEntryStream(CacheEntry2 entry) throws IOException {
		if (entry instanceof Item) {
			Item item = (Item) entry;
			// Staged content takes precedence over the stored copy, so a replaced entry reads its
			// new data before save().
			if (item.content != null) {
				return item.content.openInput();
			}
			// Every read of a kept entry opens a new connection and scans the archive from its
			// start.
			return openStored(openArchive(), item.stored);
		}
		// Any other entry gives a null stream.
		return null;
	}

	/**
	 * Reads the archive file through a connection of its own, closed with the stream: the store's
	 * own connection keeps its source stream open, and a connection gives one stream at a time.
	 */
	private InputStream openArchive() throws IOException {
		final FileHandle file = (FileHandle) ResourceLoader.openConnection(archiveFile.getUrl());
		return new FilterInputStream(file.openInput()) {
			public void close() throws IOException {
				super.close();
				file.close();
			}
		};
	}

	/** Stages the new content in a temp file until the archive is saved. */
	protected final CacheEntry2 createEntry(PatternSearchStream data, String path, long createTime, ProgressListener progress) throws IOException {
		Item item = new Item(path);
		item.setTimestamp(createTime);
		item.order = count++;
		// Each staged entry gets its own temp file, released in dropContent.
		item.content = (FileHandle) ResourceLoader.openConnection("file:///" + ResourceLoader.createTempPath(archiveFile.getPath(), false));
		item.content.create();
		OutputStream out = item.content.openOutput();
		int length = 0;
		if (data != null) {
			byte[] buffer = new byte[65536];
			int n;
			// A read of 0 ends the copy, just as -1 does.
			while ((n = data.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				length += n;
				if (progress != null) {
					progress.advance(n);
				}
			}
			// The caller hands data over: it is closed here once read to its end.
			data.close();
		}
		out.close();
		item.setLength(length);
		return item;
	}

	protected final void purgeEntryData(CacheEntry2 entry) {
		if (entry instanceof Item) {
			dropContent((Item) entry);
		}
	}

	/**
	 * Only the name changes. stored still holds the old name, so save() can still find the data in
	 * the archive.
	 */
	protected final void relocateEntryData(CacheEntry2 entry, String newPath) {
		entry.setName(newPath);
	}

	public final void save() throws IOException {
		// The new archive is built in a temp file first, because kept entries are read from the
		// old file while writing.
		String tempPath = ResourceLoader.createTempPath(archiveFile.getPath(), false);
		FileHandle temp = (FileHandle) ResourceLoader.openConnection("file:///" + tempPath);
		temp.create();
		OutputStream out = temp.openOutput();
		Object archive = startArchive(out);

		// Directories come first, each parent before its children, stamped with the current time.
		Vector dirs = new Vector();
		collectDirectories("", dirs);
		for (int i = 0; i < dirs.size(); i++) {
			writeEntry(archive, (String) dirs.elementAt(i), 0, System.currentTimeMillis(), null);
		}

		Item[] items = sortedItems();
		for (int i = 0; i < items.length; i++) {
			// The old archive must stay intact until every kept entry has been copied out of it.
			InputStream in = openEntryStream(items[i]);
			writeEntry(archive, items[i].getName2(), items[i].getLength(), items[i].getTimestamp(), in);
			// Closing the stream also closes the connection opened for this entry.
			in.close();
		}
		finishArchive(archive);
		out.close();

		// The new archive replaces the old content in the same file.
		if (source != null) {
			// source holds the file open, so it is closed before the file is truncated and
			// rewritten.
			source.close();
		}
		// Truncating first means a shorter new archive leaves no tail of the old one.
		archiveFile.truncate(0L);
		InputStream in = temp.openInput();
		out = archiveFile.openOutput();
		byte[] buffer = new byte[65536];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		out.close();
		in.close();
		temp.delete();
		temp.close();
		ResourceLoader.releaseTempPath(tempPath);

		// The file now holds the new archive. Staged data is dropped, and each entry is looked up
		// again by its current name, which also covers renamed entries.
		for (int i = 0; i < items.length; i++) {
			dropContent(items[i]);
			items[i].stored = items[i].getName2();
		}
		// A fresh source over the rewritten file replaces the one closed above.
		source = new RewindableStream(archiveFile);
		clean = true;
	}

	private void collectDirectories(String path, Vector dirs) {
		Enumeration e = listDirectory(path);
		while (e != null && e.hasMoreElements()) {
			String name = (String) e.nextElement();
			if (name.endsWith("/")) {
				dirs.addElement(path + name);
				collectDirectories(path + name, dirs);
			}
		}
	}

	/** The file entries in the order they were found or added. */
	private Item[] sortedItems() {
		// Insertion sort by order, because the Hashtable returns its elements in no set order.
		Vector v = new Vector();
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			Object o = e.nextElement();
			if (o instanceof Item) {
				Item item = (Item) o;
				int i = v.size();
				while (i > 0 && ((Item) v.elementAt(i - 1)).order > item.order) {
					i--;
				}
				v.insertElementAt(item, i);
			}
		}
		Item[] items = new Item[v.size()];
		v.copyInto(items);
		return items;
	}

	/**
	 * Errors while deleting are ignored. content is cleared either way, so the item falls back to
	 * stored.
	 */
	private static void dropContent(Item item) {
		if (item.content != null) {
			try {
				ResourceLoader.releaseTempPath(item.content.getPath() + item.content.getName());
				item.content.delete();
				item.content.close();
			} catch (IOException e) {
			}
			item.content = null;
		}
	}

	/**
	 * Throws t as itself. T is inferred as RuntimeException at the call, so a checked exception
	 * leaves load() without being wrapped. The return type only allows writing throw rethrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
