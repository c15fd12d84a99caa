package app.core;

import java.io.IOException;

/**
 * A module that makes a new file of its type ([FileSource] and [ContainerSource] in
 * /config/modules.ini).
 */
public interface FileSource {
	/**
	 * Creates (or starts creating) a new file at the given path.
	 *
	 * @param path the path of the new file
	 * @throws IOException if the file cannot be written
	 */
	void open(String path) throws IOException;
}
