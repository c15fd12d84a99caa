package app.core;

/**
 * A function operating on two integers.
 */
public interface IntOperation {

    /**
     * Applies the function to two integers.
     *
     * @param  first integer
     * @param  second integer
     */
    public int apply (int a, int b);
}
