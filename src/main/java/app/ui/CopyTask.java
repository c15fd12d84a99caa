package app.ui;

import app.core.LoggingTask;
import app.core.StreamDecryptor;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

// Runs every marked file through the stream transformer, writing the
// result back through the same file connection.
public final class CopyTask extends LoggingTask {
    private StreamDecryptor decryptor;

    public CopyTask(String password) {
        decryptor = new StreamDecryptor(password);
        MarkedFiles.reset();
    }

    public final void run() {
        FileHandle fh = null;

        try {
            String key;
            Enumeration e;

            if(controller != null) {
                // Sums the sizes of all marked files first, so progress can be shown against a
                // known total.
                int total = 0;
                e = MarkedFiles.getEntries();

                while(e.hasMoreElements()) {
                    total += FileInfo.fileSize(
                        (String)e.nextElement(), true
                    );
                }

                controller.setTotal(total);
                controller.setProgress(0);
            }

            e = MarkedFiles.getEntries();
            // running is checked only between files, so a stop takes effect after the current file
            // is done.
            while(running && e.hasMoreElements()) {
                key = (String)e.nextElement();

                if(controller != null) {
                    controller.setCurrent(key);
                }

                fh = (FileHandle)ResourceLoader.openConnection(
                    "file:///" + key
                );

                InputStream is = fh.openInput();
                OutputStream os = fh.openOutput();
                // Read before decrypting consumes the stream, and it is the amount later added to
                // the progress.
                int available = is.available();

                decryptor.decrypt(is, os, controller);

                os.flush();
                os.close();
                is.close();

                fh.close();
                fh = null;
                System.gc();

                if(controller != null) {
                    controller.addProgress(available);
                }
            }
        } catch(Exception e) {
            logError(e);

            // fh is nulled after each successful close, so only a connection left open is closed
            // here.
            if(fh != null) {
                try {
                    fh.close();
                } catch(Exception ex) {}
            }
        }
    }
}
