package app.compat;

/**
 * Receives the progress of a long operation: a value counted up to a maximum, a message line
 * and a cancel flag. ProgressForm, ProgressAlert and SplashScreen show it.
 */
public interface ProgressListener {

    /** Sets the maximum value (the count of steps). */
    void setMaximum(int maximum);

    /** Sets the current value. */
    void setProgress(int value);

    /** Grows the maximum, for work found on the way. */
    void extendMaximum(int change);

    /** Adds count to the current value. */
    void advance(int count);

    /** Sets the message line. */
    void setMessage(String message);

    /**
     * The count of steps, as set by setMaximum and grown by extendMaximum.
     */
    int getMaximum();

    String getMessage();

    /** Shows the value as a percentage (true) or as "value / max" (false). */
    void setPercentMode(boolean percentMode);

    /** Marks the operation as cancelled; workers poll isCancelled. */
    void setCancelled(boolean cancelled);

    /**
     * True after setCancelled(true). Workers check it between steps and stop early.
     */
    boolean isCancelled();
}
