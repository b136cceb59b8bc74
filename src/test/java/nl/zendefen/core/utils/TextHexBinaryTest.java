/*
 * Tests of the hex, binary and text helpers' rules.
 */
package nl.zendefen.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextHexBinaryTest {

	@Test
	public void hexRules() {
		assertArrayEquals(new byte[] { 0x7A, (byte) 0xFF }, Hex.decodeHex("7aFF"));
		assertThrows(IllegalArgumentException.class, () -> Hex.decodeHex("ABC"));
		assertThrows(IllegalArgumentException.class, () -> Hex.decodeHex("zz"));
		assertEquals(-1, Hex.decodeHexInt("ffffffff"));
		assertEquals("0AFF", Hex.bytesToHex(new byte[] { 1, 0x0A, (byte) 0xFF }, 1, 2));
		assertEquals("0aff", Hex.encodeHexString(new byte[] { 0x0A, (byte) 0xFF }));
		assertEquals("F0", Hex.byteToHex(Binary.readUInt8((byte) 0xF0)));
		assertEquals("2000020", Hex.intToHex(Hex.decodeHexInt("02000020")));
	}

	@Test
	public void binaryRules() {
		byte[] d = { (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF };
		assertEquals(255, Binary.readUInt8(d[0]));
		assertEquals(0xFEFF, Binary.readUInt16LE(d, 0));
		assertEquals(0xFFFE, Binary.readUInt16BE(d, 0));
		assertEquals(0xFFFFFEFFL, Binary.readUInt32LE(d, 0));
		byte[] f = ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putDouble(-12.5).array();
		assertEquals(-12.5, Binary.readFloat64LE(f, 0), 0);
		byte[] out = new byte[3];
		Binary.encodeUInt16LE(out, 1, 0x1234);
		assertArrayEquals(new byte[] { 0, 0x34, 0x12 }, out);
		ByteBuffer bb = ByteBuffer.wrap(new byte[] { 1, 2, 3 });
		bb.get();
		assertArrayEquals(new byte[] { 2, 3 }, Binary.byteBuffToArray(bb));
		assertArrayEquals(new byte[] { 2 }, Binary.byteBuffToArray(bb, 1));
		assertEquals(1, bb.position());
	}

	@Test
	public void textRules() {
		assertEquals("Serial", Text.capitalizeWord("SERIAL"));
		assertEquals("http://h/a", Text.trimEnd("http://h/", "/") + "/" + Text.trimStart("//a", "/"));
		assertEquals("", Text.trimEnd("\r\n", "\r\n"));
		assertEquals(-1, Text.firstIndexNotOfAny("a   ", 1, ' '));
		assertEquals(2, Text.firstIndexOfAny("ab=;", 0, ';', '='));
		assertFalse(Text.isASCIIHuman('\r'));
		String h = "x; name=\"a;b\"; size=3";
		assertEquals("\"a;b\"", Text.readPotentiallyQuoted(h, 8, Text.CHARS_QUOTES, new char[] { ';' }, false));
		assertEquals("3", Text.readPotentiallyQuoted(h, h.length() - 1, Text.CHARS_QUOTES, new char[] { ';' }, false));
		assertEquals("'unterminated", Text.readPotentiallyQuoted("'unterminated", 0, Text.CHARS_QUOTES, new char[] { ';' }, false));
		assertEquals("\"a\\\"b\"", Text.readPotentiallyQuoted("\"a\\\"b\";", 0, Text.CHARS_QUOTES, new char[] { ';' }, true));
		assertEquals("1.5 KB", MathUtils.diskSpaceToStringShort(1536));
		assertEquals("dTpw", Base64.encode("u:p"));
	}
}
