/*
 * Packs a plain-text string table into a binary one in place, unpacks it again, and checks both
 * forms.
 */
package modules.langpack;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import app.compat.IniReader;
import app.core.IniConfig;
import galbezo.Phone;

public class LangPackTest {
	@BeforeClass
	public static void boot() throws Exception {
		galbezo.Screens.start();
	}

	@Test
	public void packedStringsUnpackToTheSameEntries() throws Exception {
		File file = new File(Phone.root(), "c/strings.ini");
		// The keys come out of order (0, 2, 1), and the value of key 1 holds its own " = ". This
		// tests both the packed order and the split at the first separator only.
		Files.write(file.toPath(), "[3]\r\n0 = Open\r\n2 = Save as\r\n1 = a = b\r\n".getBytes("ISO-8859-1"));

		new StringPacker().visit("c/strings.ini", null);
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		// The packed file is an int, 3, followed by each value as readUTF reads it, in key order
		// 0, 1, 2 rather than file order.
		assertEquals(3, in.readInt());
		assertEquals("Open", in.readUTF());
		assertEquals("a = b", in.readUTF());
		assertEquals("Save as", in.readUTF());
		in.close();

		new StringUnpacker().visit("c/strings.ini", null);
		IniConfig ini = new IniConfig(IniReader.openStream(new FileInputStream(file)), false);
		assertEquals("Open", ini.getValue("3", "0"));
		assertEquals("a = b", ini.getValue("3", "1"));
		assertEquals("Save as", ini.getValue("3", "2"));
		// the temp files are gone: only the string table is left
		assertEquals(1, file.getParentFile().list((d, n) -> n.endsWith(".tmp") || n.equals("strings.ini")).length);
	}
}
