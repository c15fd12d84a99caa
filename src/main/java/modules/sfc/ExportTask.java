/*
 * Background task that compresses the current file into a chosen target path. It uses the format
 * of the SFCFileSource it is given, whose wrapOutput supplies the compressing stream. The progress
 * message and the copy both go through the task's controller. Any failure is handed to logError.
 */
package modules.sfc;

import app.compat.AppUtil;
import app.compat.Strings;
import app.core.LoggingTask;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import app.ui.AppContext;

import java.io.InputStream;
import java.io.OutputStream;

final class ExportTask extends LoggingTask {
    private final String targetPath;
    private final SFCFileSource fileSource;

    ExportTask(SFCFileSource fileSource, String targetPath) {
        this.fileSource = fileSource;
        this.targetPath = targetPath;
    }

    // packs the current file into the target path
    public final void run() {
        this.controller.setMessage(Strings.getStringReplaced(this, 280, AppContext.currentEntry));
        try {
            FileHandle file;
            // An existing target is emptied first, so no old bytes remain after the new data.
            if ((file = (FileHandle) ResourceLoader.openConnection(new StringBuffer().append("file:///").append(targetPath).toString())).exists()) {
                file.truncate(0L);
            } else {
                file.create();
            }
            OutputStream output = this.fileSource.wrapOutput(file.openOutput());
            InputStream input;
            // Reads the uncompressed source from currentFolder plus currentEntry and writes it
            // into the compressor; the controller receives progress.
            AppUtil.copy(input = ResourceLoader.openInputStream(new StringBuffer().append("file:///").append(AppContext.currentFolder).append(AppContext.currentEntry).toString()), output, this.controller);
            input.close();
            // The compressing stream is closed before the file handle beneath it.
            output.close();
            file.close();
            // Afterwards currentEntry names the packed file.
            AppContext.currentEntry = targetPath.substring(targetPath.lastIndexOf(47) + 1);
            return;
        } catch (Exception e) {
            this.logError(e);
            return;
        }
    }
}
