/*
 * Holds ints in a backing array where only the first size slots are in use; add appends,
 * removeRange shifts later entries down over the removed ones, and trimToSize cuts capacity to the
 * count. set ignores indexes outside 0..count()-1.
 */
package app.compat;

/**
 * Flat resizable int array. Grows in steps of 4096 entries and shrinks
 * again after large removals; a failed allocation leaves the array as it is.
 */
public final class IntList {

    private int[] data;
    private int size;

    public IntList() {
        this.data = new int[0];
        this.size = 0;
    }

    public IntList(int initialCapacity) {
        this.data = new int[initialCapacity];
        this.size = 0;
    }

    public final void add(int n) {
        if (size >= data.length) {
            try {
                int[] tmp = new int[data.length + 4096];
                System.arraycopy(data, 0, tmp, 0, data.length);
                data = tmp;
            } catch (OutOfMemoryError e) {
                // If the larger array cannot be allocated, the new value is dropped and size stays
                // the same.
                return;
            }
        }
        data[size++] = n;
    }

    public final void removeRange(int pos, int len) {
        if (pos < 0 || pos >= size || len <= 0)
            return;
        // A range that reaches the end is dropped by truncating size; for example, size 10, pos 7,
        // len 5 leaves size 7.
        if (pos + len >= size) {
            size = pos;
        } else {
            for (int i = pos; i < size - len; i++)
                this.data[i] = this.data[i + len];
            size -= len;
        }
        // Capacity shrinks by 4096 per step while more than 8192 slots are spare; for example,
        // length 20480 with size 8000 becomes 16384, then 12288, then stops.
        while (size + 8192 < data.length) {
            try {
                int[] tmp = new int[data.length - 4096];
                System.arraycopy(data, 0, tmp, 0, tmp.length);
                data = tmp;
            } catch (OutOfMemoryError e) {
                return;
            }
        }
    }

    public final int get(int index) {
        return data[index];
    }

    public final void set(int index, int n) {
        if (index < 0 || index >= size)
            return;
        data[index] = n;
    }

    public final int count() {
        return size;
    }

    public final void trimToSize() {
        if (data.length == size)
            return;
        try {
            int[] tmp = new int[size];
            System.arraycopy(data, 0, tmp, 0, tmp.length);
            data = tmp;
        } catch (OutOfMemoryError e) {
            return;
        }
    }
}
