/*
 * Joins the files queued in TaskScheduler into one file at the given path, in the order getEntries
 * returns them. If the queue is empty it shows a warning and returns. Otherwise it empties or
 * creates the target, copies each queued file through a 64 KB buffer, clears the queue and shows
 * the new file in the file list.
 */
package modules.split;

import app.compat.Strings;
import app.core.FileSource;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import app.ui.AppContext;
import app.ui.ListingCanvas;
import app.ui.TaskScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.AlertType;

public class FileSplicer implements FileSource
{
	public final void open(final String path) throws IOException
	{
		if (TaskScheduler.count() == 0)
		{
			AppContext.showAlert(Strings.getString(this, 22),
			                             Strings.getString(this, 278),
			                             AlertType.WARNING,
			                             3000,
			                             AppContext.screenManager.currentScreen());

			return;
		}

		FileHandle file;

		if ((file = (FileHandle) ResourceLoader.openConnection("file:///" + path)).exists())
		{
			// An existing target is cut to zero length so that no old bytes remain past the joined
			// data.
			file.truncate(0L);
		}
		else
		{
			file.create();
		}

		TaskScheduler.rebuild();

		final Enumeration enumeration = TaskScheduler.getEntries();
		final OutputStream output = file.openOutput();
		final byte[] buffer = new byte[65536];

		int count;

		while (enumeration.hasMoreElements())
		{
			final InputStream input = ResourceLoader.openInputStream("file:///" + enumeration.nextElement());

			while ((count = input.read(buffer)) > 0)
			{
				output.write(buffer, 0, count);
			}

			input.close();
		}

		output.close();
		file.close();
		// An IOException in any copy propagates before this point, so the queue is cleared only
		// after every file was copied.
		TaskScheduler.clear();
		// Only the name after the last '/' is shown; for example "/d/a.bin" gives "a.bin".
		ListingCanvas.showPath(AppContext.fileList, path.substring(path.lastIndexOf('/') + 1));
	}
}
