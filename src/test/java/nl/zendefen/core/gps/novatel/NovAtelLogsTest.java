/*
 * Tests of the NovAtel decoders: ASCII, abbreviated ASCII and binary logs parsed; unknown ids
 * and time statuses do not break decoding.
 */
package nl.zendefen.core.gps.novatel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.gps.novatel.enums.MessageID;
import nl.zendefen.core.gps.novatel.enums.PositionType;
import nl.zendefen.core.gps.novatel.enums.TimeStatus;
import nl.zendefen.core.gps.novatel.messages.ascii.BESTPOSAMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.INSATTAMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.INSPVASAMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.NovatelASCIIMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.NovatelAbbreviatedASCIIMessage;
import nl.zendefen.core.parsing.frames.NovAtelBinaryFrame;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NovAtelLogsTest {

	/**
	 * The first %s is the log name and the second the time status. Week 1949 and 403742.000 s are
	 * what getWeekSeconds reads back.
	 */
	private static final String HEADER = "#%s,COM1,0,90.5,%s,1949,403742.000,02000000,b1f6,32768;";

	/**
	 * The fourth byte sets the header length to 28 and the short 8 sets the body length, so the
	 * frame is 28 + 8 + 4 = 40 bytes. The body and CRC are left as zeros.
	 */
	private static byte[] binaryFrame(int messageId, int timeStatus) {
		ByteBuffer b = ByteBuffer.allocate(28 + 8 + 4).order(ByteOrder.LITTLE_ENDIAN);
		// Message id 42 maps to BESTPOS, as asserted below.
		b.put(new byte[]{(byte) 0xAA, 0x44, 0x12, 28}).putShort((short) messageId).put((byte) 0).put((byte) 0x20);
		// Time status 180 maps to FINESTEERING, as asserted below.
		b.putShort((short) 8).putShort((short) 7).put((byte) 0).put((byte) timeStatus).putShort((short) 1949).putInt(403742000);
		return b.array();
	}

	@Test
	public void asciiAndBinaryLogsAreParsed() throws Exception {
		BESTPOSAMessage pos = (BESTPOSAMessage) NovatelASCIIMessage.parse(String.format(HEADER, "BESTPOSA", "FINESTEERING")
				+ "SOL_COMPUTED,NARROW_INT,51.11636937989,-114.03825348307,1064.6758,-16.2711,WGS84,0.0120,0.0105,0.0231,"
				+ "\"0\",1.000,0.000,20,18,18,18,00,21,39,33*4ad6b4e9", true);
		assertEquals(51.11636937989, pos.getLatitudeDegrees(), 1e-12);
		assertEquals(-114.03825348307, pos.getLongitudeDegrees(), 1e-12);
		assertEquals(1064.6758, pos.getHeightMSLMetres(), 1e-9);
		assertEquals(-16.2711, pos.getUndulation(), 1e-9);
		assertEquals(0.0120, pos.getLatitudeStdDev(), 1e-9);
		assertEquals(0.0231, pos.getHeightStdDev(), 1e-9);
		assertEquals(18, pos.getNumberOfSatellitesInSolution());
		assertEquals(PositionType.NARROW_INT, pos.getPositionType());
		assertEquals(4, pos.getPositionType().nmea_equivalent);
		assertEquals(TimeStatus.FINESTEERING, pos.getTimeStatus());
		// Read from the header's 403742.000, not from the body.
		assertEquals(403742.0, pos.getWeekSeconds(), 1e-9);

		INSATTAMessage att = (INSATTAMessage) NovatelASCIIMessage.parse(String.format(HEADER, "INSATTA", "FINESTEERING")
				+ "1949,403742.000,1.5,-2.25,328.5,INS_SOLUTION_GOOD*00000000", true);
		assertTrue(att.hasAzimuth());
		assertEquals(328.5, att.getAzimuth(), 0);
		assertEquals(-2.25, att.getPitch(), 0);
		assertEquals(1.5, att.getRoll(), 0);

		// The abbreviated form has a short header that ends at ';'. getField counts body fields
		// from 0, so 4 is 1048.4 and 11 is the solution status.
		INSPVASAMessage pva = (INSPVASAMessage) NovatelAbbreviatedASCIIMessage.parse("%INSPVASA,1949,403742.000;"
				+ "1949,403742.000,51.1,-114.0,1048.4,0.1,0.2,0.3,1.5,-2.25,328.5,INS_SOLUTION_GOOD*12345678");
		assertEquals("1048.4", pva.getField(4));
		assertEquals("INS_SOLUTION_GOOD", pva.getField(11));

		NovAtelBinaryFrame frame = new NovAtelBinaryFrame(binaryFrame(42, 180));
		assertEquals(MessageID.BESTPOS, frame.getMessageID());
		assertEquals(TimeStatus.FINESTEERING, frame.getTimeStatus());
		assertEquals(40, frame.getFrameLengthBytes());
	}

	@Test
	public void unknownIdsAndStatusesDoNotBreakDecoding() throws Exception {
		// An id or time status outside the tables still prints; an unknown ASCII status is a bad header.
		NovAtelBinaryFrame frame = new NovAtelBinaryFrame(binaryFrame(65000, 7));
		assertEquals(MessageID.UNKNOWN, frame.getMessageID());
		assertEquals(TimeStatus.UNKNOWN, frame.getTimeStatus());
		assertTrue(frame.toString().contains("UNKNOWN (65000)"));
		assertThrows(IllegalArgumentException.class, () -> NovatelASCIIMessage.parse(
				String.format(HEADER, "BESTPOSA", "SOMETIMES") + "SOL_COMPUTED", false));
	}

	@Test
	public void millisecondsLateInTheWeekAreKept() throws Exception {
		// replace touches only the header, since the body is appended afterwards. 604799.123 s
		// falls in the last second of the week.
		NovatelASCIIMessage att = NovatelASCIIMessage.parse(String.format(HEADER, "INSATTA", "FINESTEERING")
				.replace("403742.000", "604799.123") + "1949,604799.123,1.5,-2.25,328.5,INS_SOLUTION_GOOD", false);
		// A remainder of 123 shows the milliseconds survive conversion to a date.
		assertEquals(123, att.getDateTime().getTime() % 1000);
		// The header week and seconds round-trip through toString without rounding.
		assertTrue(att.toString(), att.toString().contains(",1949,604799.123,"));
	}
}
