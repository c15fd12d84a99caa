/*
 * Tests string lookup against a made-up language "zz" whose table is written beside the bundled
 * lang.ini, so it is found like the program's own languages. The class setup points
 * AppContext.midlet at a host that passes display and property requests to the MIDlet the phone
 * started, loads the codec tables, writes the table, then calls loadLanguages and
 * setLanguage("zz") in that order. The table is on disk before the languages are loaded, and "zz"
 * is selected only after loading.
 */
package app.compat;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.core.AppHost;
import app.core.IntOperation;
import app.core.provider.DataProvider;
import app.ui.AppContext;
import galbezo.Phone;

public class StringsTest {
	private static File dir;

	@BeforeClass
	public static void boot() throws Exception {
		final MIDlet m = Phone.start(galbezo.Test.class.getName());
		// Only getDisplay and getAppProperty reach the started MIDlet; every other host method
		// does nothing or returns null or false.
		AppContext.midlet = new AppHost() {
			public void destroyApp(boolean unconditional) {}
			public void restartApp() {}
			public void notifyPaused() {}
			public void notifyDestroyed() {}
			public Display getDisplay() { return Display.getDisplay(m); }
			public String getAppProperty(String key) { return m.getAppProperty(key); }
			public IntOperation getAccelerometer() { return null; }
			public DataProvider getStorageRoot() { return null; }
			public boolean isPaused() { return false; }
		};
		Codec.loadTables(false);
		// a string table of a test language beside the program's own
		dir = new File(new File(Strings.class.getResource("/lang/lang.ini").toURI()).getParentFile(), "zz");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "strings.ini"));
		// Entry 5 has a trailing "; comment", 6 and 7 chain references through #5 and #6, and 8
		// holds the placeholders %A and %B.
		out.write(("5 = Copy ; comment\n6 = #5\n7 = #6\n8 = %A of %B\n").getBytes("UTF-8"));
		out.close();
		Strings.loadLanguages();
		Strings.setLanguage("zz");
	}

	@AfterClass
	public static void clean() {
		// The file goes first because File.delete does not remove a directory that still has
		// contents.
		new File(dir, "strings.ini").delete();
		dir.delete();
	}

	@Test
	public void lookupFollowsReferencesAndFillsArguments() {
		assertEquals("Copy", Strings.getString(null, 5));
		// 7 resolves to 6, then 6 to 5, so more than one level of reference is followed.
		assertEquals("Copy", Strings.getString(null, 7));
		assertEquals("2 of 9", Strings.getStringArgs(null, 8, new String[] { "2", "9" }));
		// a missing id shows its number
		assertEquals("4", Strings.getString(null, 4));
	}

	@Test
	public void classPatternsOffsetIdsIntoTheirCustomTables() {
		// lang.ini: modules.viart.* = 1000 and /lang/en/viart.ini is loaded at 1000
		assertEquals(1000, Strings.getStringOffset("modules.viart.ArtMenu"));
		assertEquals("Open", Strings.getString("modules.viart.ArtMenu", 1));
		// The test object's class matches no pattern in lang.ini, so its offset is 0.
		assertEquals(0, Strings.getStringOffset(this));
	}
}
