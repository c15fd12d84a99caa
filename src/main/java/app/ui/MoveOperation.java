package app.ui;

/**
 * Buffer operation "move here": as CopyOperation, and each entry is deleted once it is copied.
 */
public final class MoveOperation extends CopyOperation {
    public MoveOperation() {
        // The flag true turns on deleting each entry once it has been copied.
        super(true);
    }
}
