package app.core;

import app.util.AppUtil;
import app.util.Codec;
import app.util.DataReader;
import app.util.ProgressListener;
import app.util.Strings;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A cache file holding named entries, each stored as its UTF name, an int length and the data.
 * An entry with an empty name and a length of -1 marks the end.
 * This is not thread-safe.
 */
public final class CacheFile extends bm {

    public CacheFile() {
    }

    /**
     * Rebuilds the index from the start of body; it stops at the end marker or at the end of the
     * data.
     */
    protected final void readIndex() {
        index = new Hashtable();
        DataReader oi = new DataReader(body);
        IndexEntry e;
        try {
            // lets the compiler accept the EOFException handler
            if (false) {
                // Never runs; it only declares that EOFException may come out of the block.
                throw (EOFException) null;
            }
            while (true) {
                e = new IndexEntry();
                e.name = oi.readUTF();
                e.length = oi.readInt(); // can be negative
                e.offset = oi.getPosition();
                // An empty name or a negative length is the end marker; it is not indexed.
                if (e.name.length() <= 0 || e.length < 0) {
                    break;
                }
                index.put(e.name, e);
                // Moves past the entry data to the next header.
                oi.skip(e.length);
                registerEntry(e.name);
            }
        } catch (EOFException eof) {
            // dirty is cleared only when the data ends without an end marker; after a marker it
            // keeps its earlier value.
            dirty = false;
        }
    }

    public final InputStream openEntry(final IndexEntry e) {
        if (e == null) {
            return null;
        }
        ensureOpen();
        return new SubRangeStream(body, e.offset, e.length);
    }

    protected final IndexEntry writeEntry(PatternSearchStream source,
            String name, long timestamp, ProgressListener progressListener) throws IOException {
        IndexEntry entry = new IndexEntry();
        entry.name = name;
        entry.length = source != null ? source.getSize() : 0;
        // When dirty, the new entry starts 6 bytes back, over the end marker: 2 bytes of empty UTF
        // plus 4 bytes of int -1.
        entry.offset = (dirty ? (int) file.length() - 6 : (int) file.length());
        DataOutputStream df = new DataOutputStream(file.getOutputStream(entry.offset));
        df.writeUTF(entry.name);
        df.writeInt(entry.length);
        if (source != null) {
            byte[] buf = new byte[65536]; // 64 kB copy buffer
            int c;
            if (progressListener != null) {
                // Copies until the source reports nothing available, so the length written up
                // front must match the bytes copied.
                while (source.available() > 0) {
                    c = source.read(buf);
                    df.write(buf, 0, c);
                    progressListener.advance(c);
                }
            } else {
                while (source.available() > 0) {
                    df.write(buf, 0, source.read(buf));
                }
            }
            source.close();
        }
        df.close();
        // Lets body see the bytes just appended to the file.
        body.refill();
        return entry;
    }

    protected final void compactEntry(final IndexEntry entry) {
        // Removes the 6-byte end marker before the file layout is changed.
        if (dirty) {
            body.clearBuffer(); // clear the cache before compacting
            file.truncate(file.length() - 6L);
            body.compact();
        }
        body = new InsertedInputStream(body);
        // Header size before the data: 2-byte UTF length, the encoded name, 4-byte length; a
        // 5-byte name gives 11.
        int prevEntryHead = 2 + Codec.utfLength(entry.getName2(), -1) + 4;
        // Replaces the header and data with nothing, removing the entry.
        int newLength = ((InsertedInputStream) body).insertBytes(new byte[0], entry.offset - prevEntryHead,
                entry.offset + entry.length);
        adjustOffsets(entry.offset, newLength);
    }

    protected final void renameEntry(final IndexEntry entry, final String newName) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream df = new DataOutputStream(baos);
            df.writeUTF(entry.name);
            // Byte size of the old name including its 2-byte prefix; exactly that span is
            // replaced.
            int prevSize = baos.size();
            entry.setName(newName);
            baos.reset();
            df.writeUTF(newName);
            byte[] newEntry = baos.toByteArray();
            df.close();

            if (dirty) {
                body.clearBuffer(); // clear the cache before compacting
                file.truncate(file.length() - 6L);
                body.compact();
            }
            body = new InsertedInputStream(body);
            int newLength = ((InsertedInputStream) body).insertBytes(newEntry, entry.offset, entry.offset + prevSize);
            adjustOffsets(entry.offset, newLength);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void finish() throws IOException {
        // Returns early when dirty is true.
        if (dirty) {
            return; // nothing to be done
        }
        flush();
        ProgressListener progressListener = ProgressHost.getListener();
        ProgressHost.show();
        progressListener.setText(Strings.get(super.getClass().getName(), 300, file.getName()));
        if (body instanceof InsertedInputStream) {
            file = AppUtil.rebuild(file, (InsertedInputStream) body, progressListener);
        } else {
            body.close();
        }
        // write an end-of-file entry
        DataOutputStream df = new DataOutputStream(file.getOutputStream(file.length()));
        df.writeUTF("");
        df.writeInt(-1);
        df.close();
        // Marks that an end marker is present, so the next write starts 6 bytes back over it.
        dirty = true;
        body = new FileBackedStream(file);
        ProgressHost.hide();
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
