/*
 * Background task that unpacks the current file into the path typed into an SFCModule's name
 * field. The missing parent folders are created first, and then the target file is emptied or
 * created. The source bytes pass through the module's wrapInput into the target, and the
 * controller shows progress. Any failure is handed to logError.
 */
package modules.sfc;

import app.compat.AppUtil;
import app.compat.Strings;
import app.core.LoggingTask;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import app.ui.AppContext;
import app.ui.FileUtil;

import java.io.InputStream;
import java.io.OutputStream;

final class SaveFileTask extends LoggingTask {
    private final SFCModule module;

    SaveFileTask(SFCModule module) {
        this.module = module;
    }

    // unpacks the current file into the path typed by the user
    public final void run() {
        // Sets the progress message before any file is touched.
        controller.setMessage(Strings.getStringReplaced(this, 289, AppContext.currentEntry));
        try {
            String filePath;
            String parentPath;
            // The parent is everything up to and including the last slash, so E:/out/song.mp3
            // needs E:/out/.
            if (!FileUtil.exists(parentPath = (filePath = this.module.nameField.getString()).substring(0, filePath.lastIndexOf(47) + 1))) {
                FileUtil.createDirectories(parentPath);
            }
            FileHandle file;
            if ((file = (FileHandle) ResourceLoader.openConnection(new StringBuffer().append("file:///").append(filePath).toString())).exists()) {
                // An existing target is truncated so longer old contents cannot remain past the
                // new data.
                file.truncate(0L);
            } else {
                file.create();
            }
            OutputStream output = file.openOutput();
            InputStream input;
            // The source is currentFolder plus currentEntry, that is, the current folder plus the current
            // file.
            AppUtil.copy(input = this.module.wrapInput(ResourceLoader.openInputStream(new StringBuffer().append("file:///").append(AppContext.currentFolder).append(AppContext.currentEntry).toString())),
                    output, this.controller);
            input.close();
            output.close();
            file.close();
            // Afterwards currentEntry names the unpacked file.
            AppContext.currentEntry = filePath.substring(filePath.lastIndexOf(47) + 1);
            return;
        } catch (Exception e) {
            this.logError(e);
            return;
        }
    }
}
