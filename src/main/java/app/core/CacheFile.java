package app.core;

import app.compat.AppUtil;
import app.compat.Codec;
import app.compat.ProgressListener;
import app.compat.Strings;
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
public final class CacheFile extends CacheStore {

    public CacheFile() {
    }

    /**
     * Rebuilds the index from the start of source; it stops at the end marker or at the end of the
     * data.
     */
    protected final void load() {
        entries = new Hashtable();
        DataReader oi = new DataReader(source);
        CacheEntry2 e;
        try {
            // lets the compiler accept the EOFException handler
            if (false) {
                // Never runs; it only declares that EOFException may come out of the block.
                throw (EOFException) null;
            }
            while (true) {
                e = new CacheEntry2();
                e.name = oi.readUTF();
                e.length = oi.readInt(); // can be negative
                e.offset = oi.getPosition();
                // An empty name or a negative length is the end marker; it is not indexed.
                if (e.name.length() <= 0 || e.length < 0) {
                    break;
                }
                entries.put(e.name, e);
                // Moves past the entry data to the next header.
                oi.skip(e.length);
                addDirectory(e.name);
            }
        } catch (EOFException eof) {
            // clean ("end marker present") is cleared only when the data ends without an end marker;
            // after a marker it keeps its earlier value.
            clean = false;
        }
    }

    public final InputStream openEntryStream(final CacheEntry2 e) {
        if (e == null) {
            return null;
        }
        checkOpen();
        return new SubRangeStream(source, e.offset, e.length);
    }

    protected final CacheEntry2 createEntry(PatternSearchStream source,
            String name, long timestamp, ProgressListener progressListener) throws IOException {
        CacheEntry2 entry = new CacheEntry2();
        entry.name = name;
        entry.length = source != null ? source.getSize() : 0;
        // When clean (end marker present), the new entry starts 6 bytes back, over the end marker:
        // 2 bytes of empty UTF plus 4 bytes of int -1.
        entry.offset = (clean ? (int) archiveFile.getFileSize() - 6 : (int) archiveFile.getFileSize());
        DataOutputStream df = new DataOutputStream(archiveFile.openOutputAt(entry.offset));
        df.writeUTF(entry.name);
        df.writeInt(entry.length);
        // The offset is that of the data, after the header, as load() records it.
        entry.offset += df.size();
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
        // Lets the store's source see the bytes just appended to the file.
        this.source.refill();
        return entry;
    }

    protected final void purgeEntryData(final CacheEntry2 entry) {
        try {
            // Removes the 6-byte end marker before the file layout is changed.
            if (clean) {
                source.clearBuffer(); // clear the cache before compacting
                archiveFile.truncate(archiveFile.getFileSize() - 6L);
                source.compact();
            }
            source = new InsertedInputStream(source);
            // Header size before the data: 2-byte UTF length, the encoded name, 4-byte length; a
            // 5-byte name gives 11.
            int prevEntryHead = 2 + Codec.byteLength(entry.getName2(), -1) + 4;
            // Replaces the header and data with nothing, removing the entry.
            int newLength = ((InsertedInputStream) source).insertBytes(new byte[0], entry.offset - prevEntryHead,
                    entry.offset + entry.length);
            shiftOffsets(entry.offset, newLength);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected final void relocateEntryData(final CacheEntry2 entry, final String newName) {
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

            if (clean) {
                source.clearBuffer(); // clear the cache before compacting
                archiveFile.truncate(archiveFile.getFileSize() - 6L);
                source.compact();
            }
            source = new InsertedInputStream(source);
            // The name ends 4 bytes (the length) before the data offset.
            int nameStart = entry.offset - 4 - prevSize;
            int newLength = ((InsertedInputStream) source).insertBytes(newEntry, nameStart, nameStart + prevSize);
            shiftOffsets(nameStart, newLength);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Called by flush() once the staged entries are written back.
     */
    public final void save() throws IOException {
        // Returns early when clean (end marker present).
        if (clean) {
            return; // nothing to be done
        }
        ProgressListener progressListener = ProgressHost.getProgressCallback();
        ProgressHost.pushDisplayable();
        progressListener.setMessage(Strings.getStringReplaced(super.getClass().getName(), 300, archiveFile.getName()));
        if (source instanceof InsertedInputStream) {
            archiveFile = AppUtil.rebuild(archiveFile, (InsertedInputStream) source, progressListener);
        } else {
            source.close();
        }
        // write an end-of-file entry
        DataOutputStream df = new DataOutputStream(archiveFile.openOutputAt(archiveFile.getFileSize()));
        df.writeUTF("");
        df.writeInt(-1);
        df.close();
        // Marks that an end marker is present, so the next write starts 6 bytes back over it.
        clean = true;
        source = new RewindableStream(archiveFile);
        ProgressHost.popDisplayable();
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
