package app.core;

import app.compat.AppUtil;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A circular collection of string items that can be navigated
 * selectively (set to a known item) or sequentially (advance/retreat
 * by one).  Sequential navigation can follow insertion order or a
 * separate index sequence.
 */
public final class Carousel {

    // ---------------------------------------------------- Fields

    protected String[] items;
    protected int index;
    protected int sequenceIndex;
    protected int[] sequence;

    /**
     * Both workers are built before any constructor body runs, so they exist even in the
     * single-item carousel, which never starts the advance worker.
     */
    private ItemChangeWorker changeWorker = new ItemChangeWorker(this);
    protected AdvanceWorker advanceWorker = new AdvanceWorker(this);

    // ---------------------------------------------------- Constructors

    /**
     * Creates a carousel from an enumeration of strings.
     *
     * @param  the items for the carousel
     */
    public Carousel(Enumeration keys) {
        // Collects the enumeration first, because its size is not known until it is exhausted.
        Vector v = new Vector();
        for (; keys.hasMoreElements();) {
            v.addElement(keys.nextElement());
        }
        this.items = new String[v.size()];
        v.copyInto(this.items);
        this.sequence = AppUtil.range(0, this.items.length - 1, -1);
        this.index = 0;
        // Only the enumeration constructor starts the advance worker; the single-item constructor
        // leaves it idle.
        this.advanceWorker.start();
    }

    /**
     * Creates a single-item carousel, for convenience.
     *
     * @param  an item for the carousel
     */
    public Carousel(String item) {
        this.items = new String[1];
        this.items[0] = item;
        this.index = 0;
        this.sequence = new int[1];
        this.sequence[0] = 0;
        this.sequenceIndex = 0;
    }

    // ---------------------------------------------------- Public methods

    /**
     * Makes the given key current, unless it already is, by handing
     * it to the change worker.
     *
     * @param  the frame (key) to make current
     */
    public final void setCurrent(String key) {
        // currentItem() waits for a running change worker, so this compares against the settled
        // item.
        if (currentItem().equals(key)) return;
        // The target is set before start() so the worker sees the new key.
        this.changeWorker.target = key;
        this.changeWorker.start();
    }

    /**
     * Joins any live workers.  Call before resetting this carousel's
     * item array.
     */
    public final void joinWorkers() {
        // Waits for both workers so neither reads the item array while it is being replaced.
        if (this.changeWorker.isRunning()) {
            try { this.changeWorker.join(); } catch (InterruptedException x) { }
        }
        if (this.advanceWorker.isRunning()) {
            try { this.advanceWorker.join(); } catch (InterruptedException x) { }
        }
    }

    public final void stopWorkers() {
        this.changeWorker.stop();
        this.advanceWorker.stop();
    }

    /**
     * Advances to the next key, either through the index sequence or
     * by stepping the current index by one.
     */
    public final void advance(boolean sequential) {

        // Make sure we aren't changing pictures while advancing
        if (this.changeWorker.isRunning()) {
            // A running change may still be writing the index, so wait for it before stepping.
            try { this.changeWorker.join(); } catch (InterruptedException x) { }
        }

        if (sequential) {
            // Advance via sequence, wrapping around at the end
            if (this.advanceWorker.isRunning()) {
                // Sequential moves write index directly, so a running advance worker must finish
                // first.
                try { this.advanceWorker.join(); } catch (InterruptedException x) { }
            }
            // Wraps on the item count; for example, with 3 items sequenceIndex goes 2 to 0.
            if (++this.sequenceIndex >= this.items.length) {
                this.sequenceIndex = 0;
            }
            // The sequence maps a sequence position to an item index, so the two can differ.
            this.index = this.sequence[this.sequenceIndex];
            return;
        }

        // Step by one item, wrapping around at the end
        if (++this.index >= this.items.length) {
            // Stepping past the last item returns to the first, so advancing never runs off the
            // array.
            this.index = 0;
        }

        // Start the advance worker
        this.advanceWorker.start();
    }

    /**
     * Retreats to the previous key, either through the index sequence or
     * by stepping the current index back by one.
     */
    public final void retreat(boolean sequential) {

        // Make sure we aren't changing pictures while retreating
        if (this.changeWorker.isRunning()) {
            // A running change may still be writing the index, so wait for it before stepping
            // back.
            try { this.changeWorker.join(); } catch (InterruptedException x) { }
        }

        if (sequential) {
            // Retreat via sequence
            if (this.advanceWorker.isRunning()) {
                try { this.advanceWorker.join(); } catch (InterruptedException x) { }
            }
            // Wraps below zero to the last position; for example, with 3 items, 0 goes to 2.
            if (--this.sequenceIndex < 0) {
                this.sequenceIndex = this.items.length - 1;
            }
            this.index = this.sequence[this.sequenceIndex];
            return;
        }

        // Step back by one item, wrapping around at the start
        if (--this.index < 0) {
            // Stepping before the first item wraps to the last one.
            this.index = this.items.length - 1;
        }

        // Start the advance worker
        this.advanceWorker.start();
    }

    // ---------------------------------------------------- Current item

    /**
     * Returns the current item.
     */
    public final String currentItem() {
        return this.items[this.currentIndex()];
    }

    /**
     * Returns the index of the current item, joining the change worker
     * if needed to avoid returning a stale value.
     */
    private int currentIndex() {
        // Waits for a pending change so the index returned is the one the change set.
        if (this.changeWorker.isRunning()) {
            try { this.changeWorker.join(); } catch (InterruptedException x) { }
        }
        return this.index;
    }
}
