/*
 * Tests IniReader's decoding, line reading and searching, the Codec tables it decodes through, and
 * one case of IniConfig key replacement. Each reader is built by open over an in-memory byte
 * array, so the leading bytes pick the encoding: a UTF-8 or UTF-16 mark where present, else
 * Codec.defaultEncoding. The tables are loaded once in boot before any test runs.
 */
package app.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

import app.core.IniConfig;
import app.core.KeyValue;
import galbezo.Phone;

public class IniReaderTest {
	/**
	 * Runs once before every test in the class, so all Codec and reader calls find the tables
	 * loaded.
	 */
	@BeforeClass
	public static void boot() {
		Phone.boot();
		Codec.loadTables(false);
	}

	private static IniReader open(byte[] bytes) {
		return IniReader.openStream(new ByteArrayInputStream(bytes));
	}

	@Test
	public void linesLoseCommentsBlanksTabsAndTheUtf8Mark() throws Exception {
		// Bytes EF BB BF are the UTF-8 mark and C3 A9 is é in UTF-8; around them sit a comment
		// line, a blank line, tabs around the key, the equals sign and the value, and a trailing
		// comment.
		IniReader in = open(("\u00EF\u00BB\u00BF; head\r\n\r\n[List]\r\n\tname\t=\tCaf\u00C3\u00A9 ; note\r\n")
				.getBytes("ISO-8859-1"));
		// The mark, the comment line and the blank line are all skipped, so the section header is
		// the first line returned.
		assertEquals("[List]", in.readLine());
		KeyValue kv = KeyValue.readFrom(in);
		assertEquals("name", kv.key);
		assertEquals("Caf\u00E9", kv.value);
		assertNull(in.readLine());
	}

	@Test
	public void settingAKeyAgainReplacesItsValueOnly() {
		IniConfig ini = new IniConfig(false);
		ini.setValue("Colors", "Fore", "FF000000");
		ini.setValue("Colors", "Fore", "FFFFFFFF");
		Enumeration keys = ini.getKeys("Colors");
		assertEquals("Fore", keys.nextElement());
		assertFalse(keys.hasMoreElements());
		assertEquals("FFFFFFFF", ini.getValue("Colors", "Fore"));
	}

	@Test
	public void utf16MarksPickTheByteOrderBothWays() throws Exception {
		// FF FE selects little-endian order, so 10 04 reads as U+0410 and AC 20 as U+20AC; reading
		// backward then returns the euro sign again.
		IniReader le = open(new byte[] { (byte) 0xFF, (byte) 0xFE, 0x10, 0x04, (byte) 0xAC, 0x20 });
		assertEquals('\u0410', le.readChar());
		assertEquals('\u20AC', le.readChar());
		assertEquals('\u20AC', le.readCharBackward());
		assertEquals(1, le.position() / 2);
		IniReader be = open(new byte[] { (byte) 0xFE, (byte) 0xFF, 0x00, (byte) 0xE9 });
		assertEquals('\u00E9', be.readChar());
		try {
			be.readChar();
			fail("no EOFException at the end");
		} catch (EOFException expected) {
		}
	}

	@Test
	public void codePagesComeFromTheEncTables() throws Exception {
		int cp1251 = Codec.encodingIndex("cp1251");
		assertEquals("Windows-1251", Codec.names[cp1251]);
		byte[] bytes = Codec.encode("\u041F\u0440\u0438 1", cp1251);
		// Masking with 0xFF turns the signed byte into 0..255 so it can be compared with 0xCF.
		assertEquals(0xCF, bytes[0] & 0xFF);
		assertEquals("\u041F\u0440\u0438 1", Codec.decodeBytes(bytes, 0, bytes.length, cp1251));
		// a char the page lacks becomes a space
		assertEquals(32, Codec.encode("\u00E9", cp1251)[0]);
		// a file without a mark is read in the default page
		Codec.defaultEncoding = cp1251;
		assertEquals('\u0416', open(new byte[] { (byte) 0xC6 }).readChar());
		// Put back to page 0 so readers in later tests without a mark do not decode in cp1251.
		Codec.defaultEncoding = 0;
	}

	@Test
	public void utf16DecodingKeepsLowBytesAbove7F() {
		// U+0080 and U+04FF both have a low byte of 0x80 or more, so a decoder that sign-extended
		// that byte would not give the same chars back.
		byte[] be = Codec.encode("\u0080\u04FF", -2);
		assertEquals("\u0080\u04FF", Codec.decodeBytes(be, 0, be.length, -2));
		byte[] le = Codec.encode("\u0080\u04FF", -3);
		assertEquals("\u0080\u04FF", Codec.decodeBytes(le, 0, le.length, -3));
	}

	@Test
	public void searchGivesByteOffsetsAndCanIgnoreTheCaseOfCyrillicAndAccents() throws Exception {
		// raw byte offsets: the mark takes 0-1, each char two bytes
		IniReader in = open("x \u041F\u0440\u0418\u0432\u0415\u0442 \u00C9t\u00C9".getBytes("UTF-16"));
		// getBytes("UTF-16") writes the mark FE FF first; the Cyrillic word starts at char 2,
		// giving byte 2 + 2*2 = 6, and ÉtÉ at char 9, giving byte 2 + 9*2 = 20.
		assertEquals(6, in.indexOf2("\u043F\u0440\u0438\u0432\u0435\u0442", -1, -1, true));
		assertEquals(-1, in.indexOf2("\u043F\u0440\u0438", -1, -1, false));
		assertEquals(20, in.indexOf2("\u00E9T\u00E9", -1, -1, true));
	}

	@Test
	public void searchFindsAMatchThatOverlapsABrokenPartialOne() throws Exception {
		// At offset 0 the text matches aba and then fails on b against c; the real match begins
		// inside that partial one, at offset 2.
		assertEquals(2, open("ababac".getBytes("ISO-8859-1")).indexOf2("abac", -1, -1, false));
	}
}
