package app.core;

import java.io.IOException;

/**
 * Callback interface for visiting entries.
 */
public interface EntryVisitor {
	/**
	 * Called for each visited entry.
	 * 
	 * @param entryName the name of the current entry
	 * @param nodeValue the carousel associated with this entry
	 * @throws IOException if the entry cannot be processed
	 */
	void visit(String entryName, Carousel nodeValue) throws IOException;
}
