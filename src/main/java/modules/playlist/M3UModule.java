/*
 * Reads an M3U playlist and hands its entries to the file list as full paths. Comment lines
 * starting with # are dropped and backslashes become slashes. Each remaining line is made absolute
 * from the playlist's own path, following the same three cases M3UFileSource uses when writing.
 * The Carousel argument is not used; a new Carousel over the resolved entries is passed to the
 * current panel.
 */
package modules.playlist;

import app.compat.IniReader;
import app.core.Carousel;
import app.core.EntryVisitor;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import app.ui.AppContext;

import java.io.IOException;
import java.util.Vector;

public class M3UModule implements EntryVisitor {

    public final void visit(String path, Carousel carousel) throws IOException {
        FileHandle file;
        IniReader reader = IniReader.openSource(file = (FileHandle) ResourceLoader.openConnection(new StringBuffer().append("file:///").append(path).toString()));
        // For E:/Music/list.m3u, root is E: and dir is E:/Music/.
        String root = path.substring(0, path.indexOf(47));
        String dir = path.substring(0, path.lastIndexOf(47) + 1);
        Vector entries = new Vector();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("#")) continue;
            // a colon means the entry already carries its own root
            if ((line = line.replace('\\', '/')).indexOf(58) >= 0) {
                entries.addElement(line);
                continue;
            }
            if (line.startsWith("/")) {
                // A leading slash means the drive root: \Other\c.mp3 becomes E:/Other/c.mp3.
                entries.addElement(new StringBuffer().append(root).append(line).toString());
                continue;
            }
            // Any other line is relative to the playlist's folder: a\b.mp3 becomes
            // E:/Music/a/b.mp3.
            entries.addElement(new StringBuffer().append(dir).append(line).toString());
        }
        reader.close();
        file.close();
        AppContext.fileList.onFileRead(new Carousel(entries.elements()), null, AppContext.panelManager.getCurrent());
    }
}
