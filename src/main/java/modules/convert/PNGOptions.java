package modules.convert;

import app.core.App;
import app.core.ModuleRegistry;

import app.compat.Strings;

import app.ui.AppContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.AlertType;

/**
 * Stores the options of the PNG converter.
 */
public class PNGOptions implements App
{
	// Used Fields ---------------------------------------------------------------------------
	// Current converter options.
	public static int scaleFactor = 0x100;
	/**
	 * Defaults hold when there is no record, when it is empty or when its version isn't 2. The
	 * scaleFactor default of 256 is the gauge's top count.
	 */
	public static boolean resizeEnabled = false;
	public static boolean filterEnabled = false;
	public static int colorTypeIndex = 0;
	public static int filterIndex = 0;

	// Methods -------------------------------------------------------------------------------
	/**
	 * Use the shared method to displays a message on screen.
	 */
	public final void show(final Object message)
	{
		// Display the message.
		AppContext.showAlert(Strings.getString(this, 43), Strings.getString(this, 412), AlertType.INFO, 3000, message);
	}

	/**
	 * Loads the settings...
	 */
	public final void init()
	{
		// Try to read record.
		try
		{
			// Read record if possible.
			final byte[] recordData = ModuleRegistry.readRecord(getClass().getName());
			// A missing or empty record leaves the defaults in place.
			if ((recordData == null) || (recordData.length == 0))
			{
				// We do nothing.
				return;
			}

			// Construct a stream that can read from the given byte array. We create a data input stream to hide primitive data types.
			final DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordData));

			// Read and interpret the version number.
			final int recordVersion = input.readInt();

			// Check if it's the intended version.
			if (recordVersion != 0x02)
			{
				// It's something we cannot handle.
				input.close();
				// Any other version is ignored and the defaults stay.
				return;
			}

			// Load scale factor.
			scaleFactor = input.readInt();

			// Now the flags.
			resizeEnabled = input.readBoolean();
			// Fields are assigned as they are read, so a truncated record throws EOFException
			// partway and keeps whatever was read before it.
			filterEnabled = input.readBoolean();

			// Colour type and filtering method.
			colorTypeIndex = input.readInt();
			// The read order must match save() exactly.
			filterIndex = input.readInt();

			// Close the stream.
			input.close();
		}
		catch (Exception unsoundRecord)
		{
			// Record reading error.
			unsoundRecord.printStackTrace();
		}
	}

	/**
	 * Saves the current settings...
	 */
	public final void save()
	{
		// Save everything into a single byte array. Then store array as a record.
		try
		{
			// Create an output stream and an array inside it.
			final ByteArrayOutputStream memory = new ByteArrayOutputStream();
			// Version 2 layout: int version, int scaleFactor, boolean resizeEnabled, boolean
			// filterEnabled, int colorTypeIndex, int filterIndex, which is 4+4+1+1+4+4 = 18 bytes.
			// Changing it needs a new version number.
			final DataOutputStream output = new DataOutputStream(memory);

			// Encode version number:
			output.writeInt(0x02);

			// Current sample count.
			output.writeInt(scaleFactor);

			// Flags.
			output.writeBoolean(resizeEnabled);
			output.writeBoolean(filterEnabled);

			// Colour type and filter method.
			output.writeInt(colorTypeIndex);
			output.writeInt(filterIndex);

			// Get the uncompressed record.
			final byte[] rawData = memory.toByteArray();
			// DataOutputStream doesn't buffer, so memory already holds every byte before close.
			output.close();

			// Now store the whole thing in record store.
			ModuleRegistry.writeRecord(getClass().getName(), rawData);
		}
		catch (Exception oops)
		{
			// Recording error!
			oops.printStackTrace();
		}
	}
}
