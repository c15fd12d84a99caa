package app.core;

public class CacheEntry2 extends CacheEntry {
	public int offset;
	protected int index;

	public CacheEntry2() {
		// -1 means no index has been assigned.
		index = -1;
	}
	
	public CacheEntry2(String path) {
		super(path);
		index = -1;
	}

	public void setIndex(int i) {
		index = i;
	}
	
	public int getIndex() {
		return index;
	}
	
}
