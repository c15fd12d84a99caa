package app.core;

import app.core.provider.FileHandle;
import java.io.IOException;

/**
 * Base class for file systems that open their entries as file handles.
 */
public abstract class FileSystem2 {
	/**
	 * Each implementation decides what the access mode values mean.
	 */
	public abstract FileHandle openEntry(String path, int mode);

	public abstract void open(String path, boolean createIfMissing);

	public abstract void flush() throws IOException;
}
