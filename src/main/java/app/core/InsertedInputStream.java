/*
 * Presents a source stream with one byte span replaced by the bytes of another stream, and maps
 * each position in the combined view back to the source or to the inserted stream. setInsertion
 * fixes the span and computes shift, the size change, which getSize, available and the read
 * methods all depend on. close removes the insertion, so reads pass through to the source again.
 * The source may itself be such a wrapper, so several edits stack into a chain that collectChain
 * and getRoot walk. Every read seeks the underlying stream first, so the view's own position alone
 * decides where the next byte comes from.
 */
package app.core;

import java.io.IOException;
import java.util.Vector;

public final class InsertedInputStream extends PatternSearchStream
{
    /**
     * The stream being edited; view positions past the inserted bytes map back into it by
     * subtracting shift.
     */
    private PatternSearchStream source;
    /**
     * Bytes that take the span's place; read at view position minus spanStart.
     */
    private PatternSearchStream inserted;

    /**
     * Offset within the combined view, not within the source.
     */
    private int position;
    private int mark;

    /**
     * spanStart and spanEnd are source coordinates with spanEnd exclusive; spanLimit is where the
     * inserted bytes end in view coordinates.
     */
    private int spanStart;
    private int spanEnd;
    private int spanLimit;
    private int insertedLength;
    /**
     * insertedLength minus the replaced span length: how much longer or shorter the view is than
     * the source.
     */
    private int shift;

    public InsertedInputStream(PatternSearchStream source)
    {
        this.source = source;
        this.position = 0;
        this.mark = 0;

        clearState();
    }

    /**
     * Recurses before adding itself, so wrappers are appended innermost first and this stream
     * comes last.
     */
    public void collectChain(Vector chain)
    {
        if (source instanceof InsertedInputStream)
            ((InsertedInputStream)source).collectChain(chain);
        chain.addElement(this);
    }

    /**
     * Follows source links down the chain and returns the first stream that is not a wrapper.
     */
    public final PatternSearchStream getRoot()
    {
        InsertedInputStream current = this;
        while (current.source instanceof InsertedInputStream)
            current = (InsertedInputStream)current.source;
        return current.source;
    }

    // replaces the source bytes from start to end by the inserted stream; returns the size change
    public int setInsertion(PatternSearchStream inserted, int start, int end)
    {
        this.inserted = inserted;

        spanStart = start;
        spanEnd = end;

        insertedLength = inserted.getSize();

        // Example: start 10, end 20 and a 4-byte stream give spanLimit 14 and shift 4-20+10 = -6,
        // so a 100-byte source reads as 94 bytes and view position 14 maps to source position 20.
        // position and mark are left as they were.
        spanLimit = spanStart+insertedLength;
        shift = insertedLength-spanEnd+spanStart;

        return shift;
    }

    /**
     * Wraps the array as a CachedByteStream and returns the size change as setInsertion does.
     */
    public int insertBytes(byte[] data, int start, int end)
    {
        return setInsertion(new CachedByteStream(data), start, end);
    }

    private void clearState()
    {
        inserted = null;

        System.gc();

        // insertedLength < 0 marks "no insertion", so reads pass straight to the source.
        spanEnd = spanStart = insertedLength = spanLimit = -1;
        // A zero shift makes getSize equal the source size again.
        shift = 0;
    }

    /**
     * Adds this link's amount to the total of the wrapped link by recursing down the chain; which
     * amount is added depends on whether shift is positive, negative or zero.
     */
    public int computeLength()
    {
        int totalLength = 0;
        if (source instanceof InsertedInputStream)
            totalLength += ((InsertedInputStream)source).computeLength();

        if (shift > 0)
            totalLength += shift+(source.getSize()-spanEnd)+insertedLength;
        else
        if (shift < 0)
            totalLength += (source.getSize()-spanEnd)+insertedLength;
        else
            totalLength += Math.max(insertedLength, 0);

        return totalLength;
    }

    public PatternSearchStream getInserted()
    {
        return inserted;
    }

    /**
     * A cached stream hands over its own buffer; any other stream is rewound to 0 and copied into
     * a new CachedByteStream. Needs an insertion, as inserted is null after close.
     */
    public byte[] toByteArray()
    {
        if (inserted instanceof CachedByteStream)
            return ((CachedByteStream)inserted).getBuffer();
        else
        {
            inserted.seek(0);
            return new CachedByteStream(inserted, true, false).getBuffer();
        }
    }

    public final int getStart()
    {
        return spanStart;
    }

    public final int getEnd()
    {
        return spanEnd;
    }

    public final int available()
    {
        return getSize()-position;
    }

    public void close()
    {
        clearState();
    }

    /**
     * Only records the position; the read-ahead limit is ignored.
     */
    public void mark(int ahead)
    {
        mark = position;
    }

    public int read() throws IOException
    {
        // Before spanStart bytes come from the source at the same offset, up to spanLimit from the
        // inserted stream, after that from the source at position minus shift.
        if (insertedLength >= 0 && position >= spanStart)
        {
            if (position < spanLimit)
            {
                inserted.seek(position++ - spanStart);
                return inserted.read();
            }
            else
            {
                source.seek(position - shift);
                position++;
                return source.read();
            }
        }
        else
        {
            source.seek(position);
            position++;
            return source.read();
        }
    }

    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        // With no insertion, reads go straight through; -1 at the source's end leaves position.
        if (insertedLength < 0)
        {
            source.seek(position);
            int result = source.read(buffer, offset, length);
            position += Math.max(result, 0);
            return result;
        }

        int totalRead = 0;
        int bytesRead = 0;

        // Clamping to the view's remaining bytes keeps the tail region from reading past the
        // shifted size.
        int available = available();
        if (available <= 0)
            return -1;
        if (length > available)
            length = available;

        // Each pass stops at the end of the current region, so one call can cross regions. With
        // 10..20 replaced by 4 bytes, reading 10 at position 8 takes 2 source bytes, 4 inserted
        // bytes, then 4 from source position 20.
        while (length > 0)
        {
            if (position < spanStart)
            {
                int len = spanStart-position;
                if (len > length)
                    len = length;
                source.seek(position);
                bytesRead = source.read(buffer, offset, len);
            }
            else
            if (position < spanLimit)
            {
                int len = spanLimit-position;
                if (len > length)
                    len = length;
                inserted.seek(position - spanStart);
                bytesRead = inserted.read(buffer, offset, len);
            }
            else
            {
                source.seek(position - shift);
                // The tail region runs to the source's end, so the whole remaining length is asked
                // for.
                bytesRead = source.read(buffer, offset, length);
            }

            // A source that ends short ends the read with what it gave.
            if (bytesRead <= 0)
                return totalRead > 0 ? totalRead : -1;
            position += bytesRead;
            totalRead += bytesRead;

            length -= bytesRead;
            offset += bytesRead;
        }

        return totalRead;
    }

    public void reset()
    {
        position = mark;
    }

    public long skip(long amount)
    {
        // Clamps to the bytes left in the view and returns the count actually skipped.
        if (amount > available())
            amount = available();
        position += amount;
        return amount;
    }

    public void seek(int position)
    {
        if (position == this.position)
            return;

        // Clamps into 0 to getSize; no underlying stream is touched until the next read.
        if (position < 0)
            position = 0;
        else
        if (position > getSize())
            position = getSize();

        this.position = position;
    }

    public int getPosition()
    {
        return position;
    }

    public final int getSize()
    {
        // In the setInsertion example, 100 + (-6) = 94.
        return source.getSize()+shift;
    }

    public void refill() throws IOException
    {
        // Buffer operations go to the source only; the inserted stream is left alone.
        source.refill();
    }

    public void clearBuffer()
    {
        source.clearBuffer();
    }

    public void compact()
    {
        source.compact();
    }
}
