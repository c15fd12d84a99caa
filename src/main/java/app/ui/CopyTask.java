/*
 * Processes each entry listed by TaskScheduler in turn. The file is opened and streamed through
 * StreamDecryptor into a temporary file. The original is then deleted, and the temporary file is
 * renamed to the original's bare name. When a controller is set, its maximum is first set to the
 * summed file sizes, and it is advanced after each file. The running flag is checked between
 * files, so stopping takes effect only once the current file is done. Any exception ends the whole
 * run: it is logged and the open source handle is closed.
 */
package app.ui;

import app.core.LoggingTask;
import app.core.StreamDecryptor;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;

// Runs every marked file through the stream transformer; the result
// replaces the file.
public final class CopyTask extends LoggingTask {
    private StreamDecryptor decryptor;

    /**
     * The decryptor is built once here and reused for every file in the run.
     */
    public CopyTask(String password) {
        decryptor = new StreamDecryptor(password);
        TaskScheduler.rebuild();
    }

    public final void run() {
        FileHandle fh = null;

        try {
            String key;
            Enumeration e;

            if(controller != null) {
                int total = 0;
                e = TaskScheduler.getEntries();

                while(e.hasMoreElements()) {
                    total += FileUtil.fileSize(
                        (String)e.nextElement(), true
                    );
                }

                controller.setMaximum(total);
                controller.setProgress(0);
            }

            e = TaskScheduler.getEntries();
            while(running && e.hasMoreElements()) {
                key = (String)e.nextElement();

                if(controller != null) {
                    controller.setMessage(key);
                }

                fh = (FileHandle)ResourceLoader.openConnection(
                    "file:///" + key
                );

                InputStream is = fh.openInput();
                // The result goes to a temporary file beside the original, which then takes its
                // place: an output stream opened on the file being read may cut it short.
                String temp = ResourceLoader.createTempPath(key, true);
                FileHandle th = ResourceLoader.openFileHandle(temp, Connector.READ_WRITE);
                th.create();
                OutputStream os = th.openOutput();
                // Taken before decrypting, while nothing has been read yet. The controller is
                // advanced by this count, not by the size used to set its maximum.
                int available = is.available();

                decryptor.decrypt(is, os, controller);

                os.flush();
                os.close();
                is.close();

                // The original is deleted only after the output is flushed and closed, so an
                // exception from decrypt leaves it in place.
                fh.delete();
                fh.close();
                // Cleared so the catch block does not close a handle that is already closed.
                fh = null;
                // rename takes a bare name: for key "docs/a.txt", the substring after the last '/'
                // is "a.txt".
                th.rename(key.substring(key.lastIndexOf('/') + 1));
                th.close();
                ResourceLoader.releaseTempPath(temp);
                System.gc();

                if(controller != null) {
                    controller.advance(available);
                }
            }
        } catch(Exception e) {
            logError(e);

            if(fh != null) {
                try {
                    fh.close();
                } catch(Exception ex) {}
            }
        }
    }
}
