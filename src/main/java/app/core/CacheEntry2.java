/*
 * Cache entry that adds a public byte offset, which CacheStore.shiftOffsets moves, and a stored
 * size that starts unset.
 */
package app.core;

public class CacheEntry2 extends CacheEntry {
	public int offset;
	protected int storedSize;

	public CacheEntry2() {
		// -1 means the stored size is not known.
		storedSize = -1;
	}
	
	public CacheEntry2(String path) {
		super(path);
		storedSize = -1;
	}

	public void setStoredSize(int i) {
		storedSize = i;
	}
	
	public int getStoredSize() {
		return storedSize;
	}
	
}
