/*
 * IntOperation that ignores both operands and always returns zero.
 */
package app.ui;

import app.core.IntOperation;

final class ZeroFunction implements IntOperation {
    public final int apply(int x, int y) {
	return 0;
    }
}
