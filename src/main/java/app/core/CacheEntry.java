/*
 * Holds an entry's name, length and timestamp, plus a public data handle and deleted flag; equals
 * and hashCode go by name alone, so two entries with the same name count as the same key.
 */
package app.core;

/**
 * A named entry of a cache file.
 */
public class CacheEntry {

    protected String name;
    protected int length;
    // timestamp of the entry
    private long timestamp;
    public app.core.provider.FileHandle data;
    public boolean deleted;

    /**
     * Starts with an empty name and -1 for length and timestamp; the one-argument constructor then
     * overwrites only the name.
     */
    public CacheEntry() {
        name = "";
        length = -1;
        timestamp = -1;
    }

    public CacheEntry(final String p) {
        this();
        setName(p);
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName2() {
        return name;
    }

    public void setLength(final int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String toString() {
        StringBuffer str = new StringBuffer();
        // Uses Object's identity hash rather than the name-based hashCode, so two equal entries
        // print different prefixes.
        str.append("[").append(Integer.toHexString(super.hashCode()).toUpperCase())
                .append("][").append(this.getClass().getName()).append("] ").append(name);
        return str.toString();
    }

    public int hashCode() {
        return name.hashCode();
    }

    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a plain CacheEntry with the same
        // name.
        if (this.getClass() != o.getClass()) {
            return false;
        }
        final CacheEntry other = (CacheEntry) o;
        // Two null names count as equal.
        if (this.name == null
                ? other.name != null
                : !this.name.equals(other.name)) {
            return false;
        }
        return true;
    }
}
