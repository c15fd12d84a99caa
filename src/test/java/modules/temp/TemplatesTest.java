/*
 * Exports all templates to a .tms file, imports new ones from .tms and .omt files, and exports
 * again to see what each import added.
 */
package modules.temp;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import galbezo.Phone;

public class TemplatesTest {
	@BeforeClass
	public static void boot() throws Exception {
		new File(Phone.root(), "c/t").mkdirs();
		galbezo.Screens.start();
	}

	private static String text(String path) throws Exception {
		return new String(Files.readAllBytes(new File(Phone.root(), path).toPath()), "UTF-8");
	}

	@Test
	public void exportedTemplatesAndAnImportedOneExportAgain() throws Exception {
		new TMSFileSource().open("c/t/all.tms");
		String before = text("c/t/all.tms");
		// The export begins with the byte order mark U+FEFF, which is dropped before the lines are
		// compared below.
		assertTrue(before.startsWith("\uFEFF"));

		// The backslash-t is written as two characters and must come back unchanged, together with
		// the tabs around the =.
		Files.write(new File(Phone.root(), "c/t/new.tms").toPath(),
				"Greetings/hello\t=\tHi\\tthere\r\n".getBytes("UTF-8"));
		new TMSModule().visit("c/t/new.tms", null);

		new TMSFileSource().open("c/t/again.tms");
		String after = text("c/t/again.tms");
		assertTrue(after.contains("Greetings/hello\t=\tHi\\tthere\r\n"));
		for (String line : before.substring(1).split("\r\n"))
			assertTrue(after.contains(line));
	}

	/**
	 * The timeout turns a hang on the cut file into a failure. The second item has no closing tag,
	 * yet the first one, with folder /Cut/ and name a, must still export as Cut/a.
	 */
	@Test(timeout = 10000)
	public void anImportCutShortKeepsItsWholeItems() throws Exception {
		String item = "<p_item><p_record>/Cut/</p_record><p_record>a</p_record><p_record>x</p_record><p_record>0</p_record>";
		Files.write(new File(Phone.root(), "c/t/cut.omt").toPath(), (item + "</p_item>" + item).getBytes("UTF-8"));
		new OMTModule().visit("c/t/cut.omt", null);
		new TMSFileSource().open("c/t/cut.tms");
		assertTrue(text("c/t/cut.tms").contains("Cut/a\t=\tx\r\n"));
	}
}
