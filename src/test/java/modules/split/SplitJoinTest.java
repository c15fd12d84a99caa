/*
 * Splits a file into numbered parts through FileSplitter's form, then joins them again with
 * FileSplicer, which reads the part paths queued on TaskScheduler. The form keeps its two fields
 * in step: after itemStateChanged, a part count sets the part size and a size sets the count.
 */
package modules.split;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.TaskScheduler;
import galbezo.Phone;

public class SplitJoinTest {
	@BeforeClass
	public static void boot() throws Exception {
		galbezo.Screens.start();
	}

	@Test
	public void splitIntoThreePartsAndJoinGivesTheSameBytes() throws Exception {
		byte[] data = new byte[2500];
		new Random(3).nextBytes(data);
		new File(Phone.root(), "c/s").mkdirs();
		Files.write(new File(Phone.root(), "c/s/f.dat").toPath(), data);

		FileSplitter splitter = new FileSplitter();
		splitter.visit("c/s/f.dat", null);
		TextField count = (TextField) galbezo.Screens.field(splitter, "partCountField");
		count.setString("3");
		// Called by hand so that the form recomputes the size from the count just typed.
		splitter.itemStateChanged(count);
		// the size is rounded up: 2500 bytes in 3 parts are 834 each
		assertEquals("834", ((TextField) galbezo.Screens.field(splitter, "partSizeField")).getString());
		splitter.commandAction(new Command("OK", Command.OK, 1), null);

		// Parts are named with a two-digit number before the extension, and the last one holds the
		// rest: 2500 - 2 * 834 = 832 bytes.
		assertEquals(834, new File(Phone.root(), "c/s/f.01.dat").length());
		assertEquals(834, new File(Phone.root(), "c/s/f.02.dat").length());
		assertEquals(832, new File(Phone.root(), "c/s/f.03.dat").length());

		// The queue is cleared first so that only these three parts, in order 01 to 03, are
		// joined; it must be empty again afterwards.
		TaskScheduler.clear();
		for (int i = 1; i <= 3; i++)
			TaskScheduler.enqueue("c/s/f.0" + i + ".dat", false);
		new FileSplicer().open("c/s/joined.dat");
		assertArrayEquals(data, Files.readAllBytes(new File(Phone.root(), "c/s/joined.dat").toPath()));
		assertEquals(0, TaskScheduler.count());
	}

	@Test
	public void aClearedFieldStaysClearedUntilANumberIsTyped() throws Exception {
		new File(Phone.root(), "c/s").mkdirs();
		Files.write(new File(Phone.root(), "c/s/g.dat").toPath(), new byte[2500]);
		FileSplitter splitter = new FileSplitter();
		splitter.visit("c/s/g.dat", null);
		TextField size = (TextField) galbezo.Screens.field(splitter, "partSizeField");
		size.setString("");
		splitter.itemStateChanged(size);
		assertEquals("", size.getString());
		size.setString("1000");
		splitter.itemStateChanged(size);
		// Parts of 1000 bytes need 3 parts for 2500 bytes: 2 full ones and 500 bytes left over.
		assertEquals("3", ((TextField) galbezo.Screens.field(splitter, "partCountField")).getString());
		splitter.commandAction(new Command("Cancel", Command.CANCEL, 2), null);
		galbezo.Screens.current();
	}
}
