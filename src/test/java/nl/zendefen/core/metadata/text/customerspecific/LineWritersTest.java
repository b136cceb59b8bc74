/*
 * Tests of the .gps and .dat line writers: lines built from NMEA and non-fused messages.
 */
package nl.zendefen.core.metadata.text.customerspecific;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.gps.novatel.messages.ascii.BESTPOSAMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.NovatelASCIIMessage;
import nl.zendefen.core.nmea.messages.GGAMessage;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.nmea.messages.PASHRMessage;
import nl.zendefen.core.nmea.messages.RMCMessage;
import nl.zendefen.core.nmea.messages.custom.NFMessage;

/**
 * Feeds parsed NMEA, NF and NovAtel messages into the data holders of GPSFileWriter and
 * DatFileWriter, then compares the exact text lines written, including the CRLF endings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LineWritersTest {
	private static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
	private static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";
	private static final String PASHR = "$PASHR,123519.00,84.40,T,2.25,-1.50,0.00,0.05,0.06,0.50,1,1";
	private static final String NF = "$NF,304537000,1994,3,23,12,35,19,3,8,48.1173,11.516667,592.3,545.4,84.4,1.8,0.9,1.5";

	@Test
	public void gpsFileLinesFromNmeaAndNonFusedMessages() throws Exception {
		StringWriter out = new StringWriter();
		try (GPSFileWriter writer = new GPSFileWriter(out)) {
			// Without any position data writeLine writes nothing, so the output ends up with two
			// lines rather than three.
			writer.writeLine(); // no position yet: skipped
			writer.getGPSData().setFromGGA((GGAMessage) NMEAMessage.parse(GGA, true), true);
			writer.getGPSData().setFromRMC((RMCMessage) NMEAMessage.parse(RMC, true), true);
			// PASHR is parsed with the flag false because the sentence has no checksum field.
			writer.getGPSData().setFromPASHR((PASHRMessage) NMEAMessage.parse(PASHR, false));
			writer.writeLine();
			// The NF message replaces the values taken from GGA, RMC and PASHR. The second line
			// therefore differs from the first in the longitude digits and in its fourth, fifth
			// and eighth fields.
			writer.getGPSData().setFromNonFused((NFMessage) NMEAMessage.parse(NF, false), true);
			writer.writeLine();
		}
		// Latitude 4807.038 becomes 48 + 7.038/60 = 48.1173000, longitude 01131.000 becomes 11 +
		// 31/60 = 11.5166667, and the RMC date 230394 becomes 19940323.
		assertEquals("11.5166667,48.1173000,84,0.0,1,8,545.4,0.0,19940323,123519\r\n"
				+ "11.5166670,48.1173000,84,1.8,3,8,545.4,46.9,19940323,123519\r\n", out.toString());
	}

	@Test
	public void datFileLineFromNmeaMessages() throws Exception {
		StringWriter out = new StringWriter();
		try (DatFileWriter writer = new DatFileWriter(out)) {
			writer.getData().setFromRMC((RMCMessage) NMEAMessage.parse(RMC, true), true);
			writer.getData().setFromGGA((GGAMessage) NMEAMessage.parse(GGA, true), true);
			writer.getData().setFromPASHR((PASHRMessage) NMEAMessage.parse(PASHR, false));
			writer.writeLine();
		}
		// The altitude 592.300 is GGA's 545.4 plus its 46.9; the longitude is the same 11 + 31/60
		// written with ten decimals; 84.4 and -1.5 match fields of the PASHR sentence.
		assertEquals("304537.000 48.1173000000 11.5166666667 592.300 0.0 84.4000000000 0.000 0.000 -1.5000000000 0.0600000000\r\n",
				out.toString());
	}

	@Test
	public void datFileKeepsMillisecondsLateInTheWeek() throws Exception {
		StringWriter out = new StringWriter();
		try (DatFileWriter writer = new DatFileWriter(out)) {
			// The BESTPOSA time is 604799.123 seconds, close to the end of the week; the line must
			// keep the .123 milliseconds, and the latitude 51.11636937989 is rounded to ten
			// decimals as 51.1163693799.
			writer.getData().setFromBESTPOSA((BESTPOSAMessage) NovatelASCIIMessage.parse(
					"#BESTPOSA,COM1,0,90.5,FINESTEERING,1949,604799.123,02000000,b1f6,32768;SOL_COMPUTED,NARROW_INT,"
					+ "51.11636937989,-114.03825348307,1064.6758,-16.2711,WGS84,0.0120,0.0105,0.0231,\"0\",1.000,0.000,20,18,18,18,00,21,39,33", false));
			writer.writeLine();
		}
		assertTrue(out.toString(), out.toString().startsWith("604799.123 51.1163693799 "));
	}
}
