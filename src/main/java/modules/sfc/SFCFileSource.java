package modules.sfc;

import app.core.FileSource;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base for single-file compressed formats. It packs the current file into the new file's path
 * through wrapOutput.
 */
public abstract class SFCFileSource implements FileSource {
    /**
     * Returns the stream that compresses into the given output in this format.
     */
    public abstract OutputStream wrapOutput(OutputStream output) throws IOException;

    public final void open(String targetPath) {
        // The export is registered as a task, not run here.
        new ExportTask(this, targetPath).register();
    }
}
