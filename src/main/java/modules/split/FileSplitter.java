/*
 * Splits one file into numbered part files. visit reads the file's size and shows a form with a
 * part count field and a part size field, and itemStateChanged keeps the two fields consistent. OK
 * in commandAction writes parts of the chosen size next to the source, and Cancel returns to the
 * screen saved in visit. The path, size and fields set in visit are the state the other two
 * methods read, so visit must run first.
 */
package modules.split;

import app.compat.AppUtil;
import app.compat.Strings;
import app.core.Carousel;
import app.core.EntryVisitor;
import app.core.ErrorLog;
import app.core.ModuleRegistry;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import app.ui.AppContext;
import app.ui.FileUtil;
import app.ui.ListingCanvas;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public class FileSplitter implements EntryVisitor,
									 CommandListener,
									 ItemStateListener
{
	private Object     previousScreen;
	private String     filePath;
	private int        fileSize;
	private TextField  partCountField;
	private TextField  partSizeField;

	public final void visit(final String path,
							final Carousel entry)
	{
		this.filePath = path;
		// The size is narrowed to int here, and every later count, size and offset is an int.
		this.fileSize = (int) FileUtil.fileSize(path, false);

		// A size of zero or less gets a 3000 ms warning and no form.
		if (fileSize <= 0)
		{
			AppContext.showAlert(Strings.getString(null, 22),
			                             Strings.getString(this, 4),
			                             AlertType.WARNING,
			                             3000,
			                             null);

			return;
		}

		final Form form = new Form(ModuleRegistry.getClassName(this.getClass().getName()));

		// The form starts as one part the size of the whole file, for example 1 and 5000 for a
		// 5000-byte file.
		this.partCountField = new TextField(Strings.getString(this, 2),
		                                    "1",
		                                    20,
		                                    TextField.NUMERIC);

		this.partSizeField = new TextField(Strings.getString(this, 3),
		                                   Integer.toString(this.fileSize),
		                                   20,
		                                   TextField.NUMERIC);
		form.append(this.partCountField);
		form.append(this.partSizeField);
		form.addCommand(new Command(Strings.getString(null, 40), Command.OK, 1));
		form.addCommand(new Command(Strings.getString(null, 41), Command.CANCEL, 2));
		form.setCommandListener(this);
		form.setItemStateListener(this);
		// Saved before the form replaces it, so Cancel can return to it.
		this.previousScreen = AppContext.screenManager.currentScreen();
		AppContext.screenManager.show(form);
	}

	public void commandAction(final Command command,
							  final Displayable displayable)
	{
		if (command.getCommandType() == Command.OK)
		{
			try
			{
				final InputStream input = ResourceLoader.openInputStream("file:///" + this.filePath);
				// Only the size field is read, because the size alone fixes how many parts are
				// written.
				int partSize = Integer.parseInt(this.partSizeField.getString());
				int offset = 0;
				// The buffer never exceeds 64 KB and is smaller when parts are smaller.
				final byte[] buffer = new byte[Math.min(partSize, 65536)];
				int partNumber = 1;
				int count;
				int i;
				String prefix;
				String suffix;

				// Each part name is the prefix, a '.', the padded part number and the suffix, so
				// the number goes before the extension. A path without a dot gets the number at
				// the end.
				if ((i = this.filePath.lastIndexOf('.')) >= 0)
				{
					prefix = this.filePath.substring(0, i);
					suffix = this.filePath.substring(i);
				}
				else
				{
					prefix = this.filePath;
					suffix = "";
				}

				while (offset < this.fileSize)
				{
					final StringBuffer path = new StringBuffer();

					path.append(prefix);
					path.append('.');
					path.append(AppUtil.padNumber(partNumber++, 2));
					path.append(suffix);

					final FileHandle file;
					final OutputStream output;

					if ((file = (FileHandle) ResourceLoader.openConnection("file:///" + path.toString())).exists())
					{
						file.truncate(0L);
					}
					else
					{
						file.create();
					}

					output = file.openOutput();
					i = 0;
					// Only the last part is shortened to the bytes left; for example, 5000 bytes
					// in 2000-byte parts gives a third part of 1000.
					partSize = Math.min(partSize, this.fileSize - offset);

					// read no more than what is left for the current part
					while (i < partSize && (count = input.read(buffer, 0, Math.min(buffer.length, partSize - i))) > 0)
					{
						output.write(buffer, 0, count);

						i += count;
					}

					output.close();
					file.close();
					// The offset advances by the bytes actually written to this part, not by the
					// requested size.
					offset += i;
				}

				input.close();
				ListingCanvas.showPath(AppContext.fileList, this.filePath.substring(this.filePath.lastIndexOf('/') + 1));
			}
			catch (final Exception exception)
			{
				// The error code is the module code times 100 plus 1; for example, code 7 gives
				// 701.
				ErrorLog.logError((ModuleRegistry.getCode(this.getClass().getName()) * 100) + 1,
									exception);
			}
		}
		else
		{
			AppContext.screenManager.show(this.previousScreen);
		}
	}

	public void itemStateChanged(final Item item)
	{
		try
		{
			// Only text that parses as an int goes on to the adjustments below.
			Integer.parseInt(((TextField) item).getString());
		}
		catch (final NumberFormatException exception)
		{
			// An empty or unfinished entry stays as typed until it holds a number.
			return;
		}

		if (item == this.partCountField)
		{
			int count;

			// The count is held between 1 and the file size, and the size becomes the rounded-up
			// quotient; for example, 5000 bytes in 3 parts gives 1667.
			if ((count = Integer.parseInt(this.partCountField.getString())) <= 0)
			{
				count = 1;
			}
			else if (count > this.fileSize)
			{
				count = this.fileSize;
			}

			this.partCountField.setString(Integer.toString(count));
			this.partSizeField.setString(Integer.toString((this.fileSize + count - 1) / count));
		}
		else if (item == this.partSizeField)
		{
			int size;

			// The size is held between 1 and the file size, and the count is rounded up; for
			// example, 5000 bytes in 2000-byte parts gives 3.
			if ((size = Integer.parseInt(this.partSizeField.getString())) <= 0)
			{
				size = 1;
			}
			else if (size > this.fileSize)
			{
				size = this.fileSize;
			}

			this.partCountField.setString(Integer.toString((this.fileSize + size - 1) / size));
			this.partSizeField.setString(Integer.toString(size));
		}
	}
}
