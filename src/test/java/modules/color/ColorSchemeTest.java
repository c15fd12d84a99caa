/*
 * Tests that ColorModule loads colour schemes into Palette.colors, both from a plain MCS file and
 * from a CacheFile scheme whose modules.ini replaces module icons. Scheme files are written under
 * Phone.root() in c/col, which boot creates before the screens start.
 */
package modules.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.core.CacheFile;
import app.core.CachedByteStream;
import app.core.ModuleRegistry;
import app.ui.Palette;
import galbezo.Phone;

public class ColorSchemeTest {
	@BeforeClass
	public static void boot() throws Exception {
		new File(Phone.root(), "c/col").mkdirs();
		galbezo.Screens.start();
	}

	@Test
	public void savedSchemeLoadsBackAfterAnotherOne() throws Exception {
		int[] saved = (int[]) Palette.colors.clone();
		// The final assertion depends on mine.mcs holding the palette as it stood when saved was
		// cloned.
		new ColorFileSource().open("c/col/mine.mcs");

		// another scheme in the MCS form: signature, then ten colours
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(Phone.root(), "c/col/other.mcs")));
		out.write("MCS".getBytes("ISO-8859-1"));
		for (int i = 0; i < 10; i++)
			out.writeInt(0xFF000000 | i);
		out.close();
		new ColorModule().visit("c/col/other.mcs", null);
		assertEquals(0xFF000000, Palette.colors[0]);
		// The first stored colour lands at index 0 and the tenth, 0xFF000009, at index 11.
		assertEquals(0xFF000009, Palette.colors[11]);

		new ColorModule().visit("c/col/mine.mcs", null);
		assertArrayEquals(saved, Palette.colors);
	}

	@Test
	public void aSchemesModuleIconsReplaceTheDefaultOnes() throws Exception {
		CacheFile scheme = new CacheFile();
		scheme.open("c/col/icons.ncs", true);
		// The modules.ini entry maps the text module's class name to wait.png.
		scheme.addEntry(new CachedByteStream("modules.text.TextModule = wait.png\r\n".getBytes("ISO-8859-1")),
				"modules.ini", -1L, false, null);
		scheme.flush();
		new ColorModule().visit("c/col/icons.ncs", null);
		// wait.png is four times as wide as high, while modules.ini's mod_text.png is square
		Image icon = ModuleRegistry.getImage("modules.text.TextModule");
		assertEquals(4 * icon.getHeight(), icon.getWidth());
	}
}
