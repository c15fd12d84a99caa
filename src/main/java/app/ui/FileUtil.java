package app.ui;

import app.compat.AppUtil;
import app.compat.ProgressListener;
import app.compat.Strings;
import app.core.ArchiveFile;
import app.core.ModuleRegistry;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import app.compat.CaseConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * File system utility operations.
 */
public final class FileUtil {

    /**
     * Check whether a path refers to a directory (URL-style path).
     * If it ends with '/', it's a directory by convention; otherwise check if it's a directory.
     */
    public static boolean isDirectory(String path) {
        // An empty path is never a directory; the check also keeps charAt below from failing on an
        // empty string.
        if (path.length() == 0) {
	    return false;
	}
	// A trailing '/' marks a directory by convention, so no file handle is opened.
	if (path.charAt(path.length() - 1) == '/') {
	    return true;
	}
	boolean result = false;
        // The file handle is only queried when Settings.markHidden is set. Otherwise any path without
        // a trailing '/' is reported as not a directory.
        if (Settings.markHidden) {
            try {
                FileHandle node = (FileHandle)ResourceLoader.openWithMode("file:///" + path, 1);
		result = node.isDirectory();
		node.close();
	    } catch (Exception e) {
		result = false;
	    }
        }
	return result;
    }

    /**
     * 检查文件是否存在
     * @param path 文件路径
     * @return 如果文件存在返回true,否则返回false
     */
    public static boolean exists(String path) {
		boolean result;
		// Any failure to open or query the handle counts as "does not exist".
		try {
		    FileHandle fileConnection = (FileHandle)ResourceLoader.openWithMode("file:///" + path, 1);
		    result = fileConnection.exists();
		    fileConnection.close();
		} catch (Exception e) {
		    result = false;
		}
		return result;
    }

    /**
     * List all root areas,e.g. file systems
     * @return An Enumeration of available roots (or null on error)
     */
    public static Enumeration listRoots() {
	// Returns null on any exception, so callers must check for null before iterating.
	Enumeration result = null;
	try {
	    result = ResourceLoader.listRoots();
	} catch (Exception e) {
	    result = null;
	}
	return result;
    }

    /**
     * List all entries in a given directory.
     *
     * @param path The directorys path
     * @param hidden True if hidden entries should be listed
     * @return An <code>Enumeration</code> of all items in the given directory
     *   (or null if the path isn't a valid directory)
     */
    public static Enumeration listChildren(String path, boolean hidden) {
	// Returns null if the path cannot be opened or listed. The stack trace is printed, but the
	// error is not rethrown.
	Enumeration result = null;
	try {
	    FileHandle directory = (FileHandle)ResourceLoader.openWithMode("file:///" + path, 1);
	    result = directory.listFiltered("*", hidden);
	    directory.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return result;
    }

    /**
     * Same listing as listChildren, but opened through openFileHandle, and failures are swallowed
     * silently (result stays null).
     */
    public static Enumeration listEntries(String path, boolean hidden) {
	Enumeration result = null;
	try {
	    FileHandle directory = ResourceLoader.openFileHandle("file:///" + path, 1);
	    result = directory.listFiltered("*", hidden);
	    directory.close();
	} catch (Exception e) { }
	return result;
    }

    /**
     * Recursively delete a directory tree. The progressListener's text is set to
     * the filename of the currently deleted file.
     */
    private static void deleteNode(String path, boolean recursive, ProgressListener progressListener)
	throws IOException
    {
	// Children are deleted before the node itself, so a directory is removed only after its
	// contents.
	FileHandle node = (FileHandle)ResourceLoader.openConnection("file:///" + path);
	if (node.isDirectory()) {
	    // Drops the trailing '/' so child paths join with a single separator, e.g. "a/b/" + "c"
	    // gives "a/b/c".
	    if (path.charAt(path.length() - 1) == '/') {
		path = path.substring(0, path.length() - 1);
	    }
	    // Hidden entries are included so that none are left behind in the directory.
	    for (Enumeration e = node.listFiltered("*", true); e.hasMoreElements(); ) {
		String filename = (String)e.nextElement();
		deleteNode(path + "/" + filename, true, progressListener);
	    }
	}
	if (progressListener != null) {
	    progressListener.setMessage(path);
	}
	node.delete();
	node.close();
    }

    /**
     * Delete a given file. Tries to delete it recursively but returns false if an
     * exception occurs (such as a security exception). In this case however
     * some files in the directory tree may already be deleted.
     */
    public static boolean delete(String path, boolean recursive, ProgressListener progressListener) {
	// Any exception returns false. Entries removed before the failure stay deleted.
	try {
	    if (recursive) {
		deleteNode(path, true, progressListener);
	    } else {
		if (progressListener != null) {
		    progressListener.setMessage(path);
		}
		FileHandle node = (FileHandle)ResourceLoader.openConnection("file:///" + path);
		node.delete();
		node.close();
	    }
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }

	/**
	 * Returns the files size, for a directory this is the sum of all files sizes
	 */
	public static long fileSize(String path, boolean content) {
		long size;
		try {
			FileHandle node = (FileHandle)ResourceLoader.openWithMode("file:///" + path, 1);
			if (node.isDirectory()) {
				size = node.getDirectorySize(content);
				// A negative directory size becomes -2, keeping -1 reserved for "could not open or
				// query".
				if (size < 0) {
					size = -2;
				}
			} else {
				size = node.getFileSize();
			}
			node.close();
		} catch (Exception e) {
			// -1 signals an exception while opening or reading the handle.
			size = -1;
		}
		return size;
	}

	/**
	 * Return the files size if possible. If it's not a file it returns -2
	 */
	public static long sizeOf(String path) {
		// Stays -1 for a plain file that is not an ArchiveFile, and for any failure.
		long size = -1;
		try {
			FileHandle node = (FileHandle)ResourceLoader.openWithMode("file:///" + path, 1);
			if (node.isDirectory()) {
				size = -2;
			} else if (node instanceof ArchiveFile) {
				// Archive entries report their stored size.
				size = ((ArchiveFile)node).getStoredSize();
			}
			node.close();
		} catch (Exception e) {
			size = -1;
		}
		return size;
	}

	/**
	 * Count all children of a given directory
	 */
	public static int[] countEntries(String path, boolean hidden) {
	    // result[0] counts directories, result[1] counts everything else. Both stay 0 on failure.
	    int result[] = new int[2];
	    // A trailing '/' is needed so path + child forms a full path for isDirectory.
	    if (!path.endsWith("/")) {
		path = path + "/";
	    }
	    try {
		// A null listing throws inside the try and yields {0, 0}.
		Enumeration e = listChildren(path, hidden);
                // With useBold, each child is checked through the file handle. Otherwise the check
                // relies on directory names ending in '/'.
                if (Settings.markHidden) {
                    while (e.hasMoreElements()) {
			String child = (String)e.nextElement();
			if (isDirectory(path + child)) {
			    result[0]++;
			} else {
			    result[1]++;
			}
		    }
                } else {
                    while (e.hasMoreElements()) {
			String child = (String)e.nextElement();
			// An empty child name throws here, which leaves the counts collected so far.
			if (child.charAt(child.length() - 1) == '/') {
			    result[0]++;
			} else {
			    result[1]++;
			}
		    }
                }
	    } catch (Exception e) { }
	    return result;
	}

	/**
	 * Sets the writable state of a file to the inverse of value.
	 */
	public static boolean setReadOnly(String path, boolean value) {
		try {
			FileHandle node = (FileHandle)ResourceLoader.openWithMode("file:///" + path, 3);
			node.setWritable(!value);
			node.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Sets the hidden state of a file.
	 */
	public static boolean setHidden(String path, boolean value) {
		try {
			FileHandle node = (FileHandle)ResourceLoader.openWithMode("file:///" + path, 3);
			node.setHidden(value);
			node.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Available size as reported by the file handle, or -1 if unknown
	 */
	public static long availableSize(String path) {
		// -1 when the handle cannot be opened or queried.
		long size = -1;
		try {
			FileHandle node = (FileHandle)ResourceLoader.openWithMode("file:///" + path, 1);
			size = node.getAvailableSize();
			node.close();
		} catch (Exception e) { }
		return size;
	}


	/**
	 * Hidden state of the file, false if unknown
	 */
	public static boolean isHidden(String path) {
		boolean result;
		try {
			FileHandle node = (FileHandle)ResourceLoader.openWithMode("file:///" + path, 1);
			result = node.isHidden();
			node.close();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Whole fs size, or -1 if unknown
	 */
	public static long totalSize(String path) {
		long size = -1;
		try {
			FileHandle node = (FileHandle)ResourceLoader.openWithMode("file:///" + path, 1);
			size = node.getTotalSize();
			node.close();
		} catch (Exception e) { }
		return size;
	}

	/** Is the file read-only
	*/
	public static boolean isReadOnly(String path) {
		// A failure reports false, i.e. the file is treated as writable.
		boolean result;
		try {
			FileHandle node = (FileHandle)ResourceLoader.openWithMode("file:///" + path, 1);
			result = !node.canWrite();
			node.close();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Last modification time of the file, or 0 if unknown
	 */
	public static long lastModified(String path) {
		// 0 when the handle cannot be opened or queried.
		long size = 0;
		try {
			FileHandle node = (FileHandle)ResourceLoader.openWithMode("file:///" + path, 1);
			size = node.lastModified();
			node.close();
		} catch (Exception e) {
		
		}
		return size;
	}

    /** 
     * Rename a file. This is the only method which throws IOExceptions to the caller.
     */
    public static void rename(String path, String oldname, String newname, ProgressListener listener)
	throws IOException
    {
	// Renaming to the identical name touches nothing on the file system.
	if (newname.equals(oldname)) {
	    return;
	}
	if (false) throw new IOException();
	FileHandle node = null;
	try {
	    node = (FileHandle)ResourceLoader.openConnection("file:///" + path + oldname);
	    // names differing only in case are renamed through a temporary name first
	    if (CaseConverter.foldCase(newname).equals(CaseConverter.foldCase(oldname))) {
		// The temporary name keeps a trailing '/' so a directory is still addressed as one.
		node.rename(ResourceLoader.newTempName() + (oldname.endsWith("/") ? "/" : ""));
	    }
	    node.rename(newname);
	    node.close();
	} catch (IOException e) {
	    // The handle is closed before rethrowing. If openConnection itself failed, node is null
	    // and that close error is swallowed. Only IOException is caught here.
	    try {
		node.close();
	    } catch (Exception e2) { }
	    throw e;
	}
    }
    
    /**
     * Create a non-existing directory.
     */
    private static boolean createDirectoryIfMissing(String path) {
	boolean result;
	try {
	    FileHandle newDir = (FileHandle)ResourceLoader.openWithMode("file:///" + path, 3);
	    // Also calls makeDirectory when something other than a directory exists at the path.
	    // Returns true if the directory already existed.
	    if (!newDir.exists() || !newDir.isDirectory()) {
		newDir.makeDirectory();
	    }
	    newDir.close();
	    result = true;	
	} catch (Exception e) {
	    result = false;
	}
	return result;
    }
    
    /**
     * Create a non-existing directory and all necessary parent directories.
     */
    public static boolean createDirectories(String path) {
	try {
	boolean result;

	    // Tries the full path first and only walks up to parents on failure. Example: "a/b/c/"
	    // fails → "a/b" is created recursively → then "a/b/c/".
	    if (createDirectoryIfMissing(path)) {
		result = true;
	    } else {
		if (path.charAt(path.length() - 1) == '/') {
		    path = path.substring(0, path.length() - 1);
		}
		int pos = path.lastIndexOf('/');
		// Once no '/' is left, lastIndexOf gives -1 and substring throws. That is caught below as
		// false and ends the recursion.
		if (!createDirectories(path.substring(0, pos))) {
		    result = false;
		} else {
		    result = createDirectoryIfMissing(path + "/");
		}
	    }
	    return result;
	} catch (Exception e) {
	    return false;
	}
    }
    
    /**
     * Recursively copy a directory tree, using {@link #copyFile copyFile()}.
     */
    private static boolean copyDirectory(String source, String target, ProgressListener communicator, Vector errorSink) {
	// Both paths end in '/' so that appending a child name yields a valid path.
	if (source.charAt(source.length() - 1) != '/') {
	    source = source + "/";
	}
	if (target.charAt(target.length() - 1) != '/') {
	    target = target + "/";
	}
	boolean success = true;
	for (Enumeration e = listChildren(source, true); e.hasMoreElements(); ) {
	    String filename = (String)e.nextElement();
	    // &= keeps copying after a failed child. The result is false if any child failed.
	    success &= copyFile(source + filename, target + filename, communicator, errorSink);
	}
	return success;
    }

    /**
     * Copy a file.
     */
    public static boolean copyFile(String from, String to, ProgressListener progressListener, Vector errorSink) {
	if (progressListener != null) {
	    // While the listener reports busy, the copy is skipped and still returns true.
	    if (progressListener.isCancelled()) {
		return true;
	    }
	    progressListener.setMessage(AppUtil.copyMessage(from, to));
	}
	// A "null:/" target discards the copy without even opening the source.
	if (to.startsWith("null:/")) {
	    return true;
	}

	try {
	    FileHandle source = (FileHandle)ResourceLoader.openWithMode("file:///" + from, 1);
	    if (!source.exists())
		throw new IOException("Source file does not exist");

	    if (source.isDirectory()) {
		FileHandle target = (FileHandle)ResourceLoader.openConnection("file:///" + to);
		// A non-directory at the target is deleted so a directory can be created in its place.
		if (target.exists() && !target.isDirectory()) {
		    target.delete();
		}
		if (!target.exists()) {
		    target.close();
		    createDirectories(to);
		} else {
		    target.close();
		}
		source.close();
		return copyDirectory(from, to, progressListener, errorSink);
	    } else {
		FileHandle target = (FileHandle)ResourceLoader.openConnection("file:///" + to);
		if(!target.exists()) {
		    target.create();
		} else {
		    // An existing target is truncated so a shorter source leaves no old bytes behind.
		    target.truncate(0);
		}
		// Copies in 64 KiB chunks.
		byte buffer[] = new byte[65536];
		InputStream fin = source.openInput();
		OutputStream fout = target.openOutput();
		if (progressListener != null) {
		    int maxSize = (int)source.getFileSize();
		    // The maximum is only raised, never lowered. A caller's larger total (e.g. for a whole
		    // tree) is kept, and progress keeps accumulating against it.
		    if (progressListener.getMaximum() <= maxSize) {
			progressListener.setProgress(0);
			progressListener.setMaximum(maxSize);
		    }
		    int read;
		    // read() returns -1 at end of stream, which ends the loop.
		    while ((read = fin.read(buffer)) > 0) {
			fout.write(buffer, 0, read);
			progressListener.advance(read);
		    }
		} else {
		    int read;
		    while ((read = fin.read(buffer)) > 0) {
			fout.write(buffer, 0, read);
		    }
		}
		fout.close();
		fin.close();
		target.close();
		source.close();
		return true;
	    }
	} catch (IOException ex) {
	    ex.printStackTrace();
	    // errorSink must be non-null. Each entry is {source path, error message}. Only IOException
	    // is caught.
	    errorSink.addElement(new String[] {from, AppUtil.describe(ex)});
	    return false;
	}
    }

    /**
     *  Fill a file with a given string or random data if no string given
     *
     **/
     public static boolean fillFile(String path, String input,int count) {
	try {
	    FileHandle fs = (FileHandle)ResourceLoader.openConnection("file:///" + path);
	    if (fs.exists()) {
		fs.truncate(0);
	    } else {
		fs.create();
	    }
	    
	    OutputStream stream = fs.openOutput();
	    // Only the first character of input is used.
	    if (input != null && input.length() > 0) {
		int b = input.charAt(0);
		try {
		    // try with a buffer or...
		    byte[] buffer = new byte[count];
		    int i = 0;
		    while (i < count) {
			// The (byte) cast keeps the low 8 bits, e.g. 'A' (65) stays 65, while characters above
			// 255 are truncated.
			buffer[i++]=(byte)b;
		    }
		    stream.write(buffer);
		} catch (OutOfMemoryError oome) {
		    // ...try with single chars
		    int i = 0;
		    while (i < count) {
			stream.write(b);
			i++;
		    }
		}
	    } else { 
		// write(int) stores only the low 8 bits of each random value. A count of 0 leaves an empty
		// file.
		Random rand = new Random();
		int i = 0;
		while (i < count) {
		    stream.write(rand.nextInt());
		    i++;
		}
	    }

	    stream.close();
	    fs.close();
	} catch (IOException e) {
	    return false;
	}
	return true;
     }

    /** Format a size.
     *
     * This function produces a multiline String, summing up the size in bytes
     * and a more human readable byte-unit if the size is 1K or larger.
     **/
    public static String formatSize(long size, boolean byteSwitch) {
        String result; 
	// Thresholds are powers of 1024: 1024, 1048576 (1024²) and 1073741824 (1024³).
	if (size < 1024) {
	    result = Long.toString(size) + " " + Strings.getString(null, 8);
	} else if (size < 1048576) {
	    // Example: 1536 bytes gives quot 1.5, formatted with 2 decimals.
	    double quot = size / 1024.0;
	    result = AppUtil.formatDouble(quot, 2) + " " + Strings.getString(null, 7);
	} else if (size < 1073741824) {
	    double quot = size / 1048576.0;
	    result = AppUtil.formatDouble(quot, 2) + " " + Strings.getString(null, 121);
	} else {
	    double quot = size / 1073741824.0;
	    result = AppUtil.formatDouble(quot, 2) + " " + Strings.getString(null, 87);
	}
	// The exact byte count is added as a second line only when a larger unit was used above.
	if (size >= 1024) {
	    result += "\n" + AppUtil.formatNumber(size)
		    + " " + Strings.getString(null, 8);
	}
		return result;	       

    }

    /**
     * Within the folder of a given file, find all entries with the same alias.
     *@param absolute The absolute path of a file in the file system
     *@param hidden True if hidden files should be returned
     *@return <code>Enumeration</code> of all found files (or null if the folder is
     * not a valid directory
     **/
	public static Enumeration listMatching(String absolute, String finding, boolean hidden) {
		String alias;
		Enumeration i;
		// A file without an alias matches only itself.
		if ((alias = ModuleRegistry.getAlias(AppUtil.getExtension(absolute))) == null) {
		    Vector filtered = new Vector(1);
		    filtered.addElement(absolute);
		    return filtered.elements();
		} else {
		// folder keeps its trailing '/'.
		String folder = absolute.substring(0, absolute.lastIndexOf('/') + 1);
		// When the folder equals AppContext.currentFolder, the items already held by
		// AppContext.fileList are reused instead of listing again.
		if (folder.equals(AppContext.currentFolder)) {
			i = AppContext.fileList.getEntries();
		} else {
		    Vector items = new Vector();
		    // null when the folder cannot be listed.
		    if ((i = listChildren(folder, hidden)) == null) {
			return null;
		    }
		    while (i.hasMoreElements()) {
			items.addElement(new FileItem(folder, (String)i.nextElement(),
			    false));
		    }
		    if (Settings.sortOrder > 0) {
			// Sorts indexes 1 to size-1, so the first item keeps its place.
			FileItem.sort(items, Settings.sortOrder, Settings.caseSensitive, !Settings.sortDescending, 1,
			    items.size() - 1);
		    }
		    i = items.elements();
		}
		Vector result = new Vector();
		FileItem item;
		while (i.hasMoreElements()) {
		    item = (FileItem)i.nextElement();
		    // The result holds full paths and includes the given file itself.
		    if (alias.equals(ModuleRegistry.getAlias(item.getTitle()))) {
		    result.addElement(item.getFullPath());
		    }
		}
		return result.elements();
	}
	}

}
