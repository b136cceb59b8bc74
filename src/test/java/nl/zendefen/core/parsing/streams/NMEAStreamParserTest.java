/*
 * Test that the NMEA stream parser turns a stream of sentences into messages with their position,
 * time and quality.
 */
package nl.zendefen.core.parsing.streams;

import static nl.zendefen.mms.gpsworker.GpsWorkerTestSupport.nmea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.nmea.enums.GPSQuality;
import nl.zendefen.core.nmea.messages.GGAMessage;
import nl.zendefen.core.nmea.messages.GSAMessage;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.nmea.messages.PASHRMessage;
import nl.zendefen.core.nmea.messages.PRDIDMessage;
import nl.zendefen.core.nmea.messages.RMCMessage;
import nl.zendefen.core.nmea.messages.ZDAMessage;
import nl.zendefen.core.nmea.messages.custom.NFMessage;
import nl.zendefen.core.nmea.messages.custom.SFMessage;
import nl.zendefen.core.nmea.messages.custom.SMDMessage;
import nl.zendefen.core.timing.UtcTime;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NMEAStreamParserTest {

	@Test
	public void streamOfSentencesBecomesMessagesWithPositionTimeAndQuality() throws Exception {
		// The SMD sentence is built from a message object and appended last, so the parser must
		// read back what SMDMessage writes: a latitude of 52.5 and the year taken from the ZDA
		// fields.
		SMDMessage smdOut = SMDMessage.makeEmpty();
		smdOut.setLatitude(52.5f);
		smdOut.setZDAFields("$GPZDA,123519.50,23,03,1994,00,00");
		// Ten lines, one of them noise. The GGA and RMC lines carry their own checksums, which
		// must be valid because checksum checking is on. Trimming the PRDID sentence and adding
		// "\n" ends it with a bare newline, whatever terminator nmea added.
		String stream = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n"
				+ "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n"
				+ "noise line\r\n"
				+ nmea("GPZDA,123519.50,23,03,1994,00,00")
				+ nmea("GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1")
				+ nmea("PRDID,-1.50,2.25,84.40").trim() + "\n"
				+ nmea("PASHR,123519.00,84.40,T,2.25,-1.50,0.00,0.05,0.06,0.50,1,1")
				+ nmea("NF,304537000,1994,3,23,12,35,19,3,8,48.1173,11.516667,592.3,545.4,84.4,1.8,0.9,1.5")
				+ nmea("SF,1994,3,23,12,35,19,48.11731,11.51668,592.4")
				+ smdOut.toString(true) + "\r\n";

		SimpleObservable<NMEAMessage> observable = new SimpleObservable<>();
		List<NMEAMessage> seen = new ArrayList<>();
		observable.registerObserver(seen::add);
		NMEAStreamParser parser = new NMEAStreamParser(observable);
		parser.setCheckChecksums(true);
		parser.setStream(new ByteArrayInputStream(stream.getBytes(StandardCharsets.US_ASCII)), true);
		int published = 0;
		// parse returns how many messages one call published and signals the end of the stream
		// with EOFException, so the loop sums its results until that exception and then closes the
		// parser.
		try {
			while (true)
				published += parser.parse();
		} catch (EOFException end) {
			parser.close();
		}
		// Nine sentences publish nine messages, one each. The noise line publishes nothing, and
		// each published message reaches the registered observer in stream order.
		assertEquals(9, published);
		assertEquals(9, seen.size());

		GGAMessage gga = (GGAMessage) seen.get(0);
		assertEquals("GP", gga.getTalker());
		// 4807.038 is degrees and minutes: 48 + 7.038 / 60 = 48.1173. Likewise 01131.000 gives 11
		// + 31 / 60 = 11.51666…, which is why the longitude check uses the looser tolerance.
		assertEquals(48.1173, gga.getLatitudeDegrees(), 1e-9);
		assertEquals(11.5166667, gga.getLongitudeDegrees(), 1e-7);
		assertEquals(545.4, gga.getAntennaAltitudeMSL(), 1e-9);
		assertEquals(46.9, gga.getUndulation(), 1e-9);
		assertEquals(8, gga.getNumberOfSatellites());
		// Quality field 1 maps to SinglePoint.
		assertEquals(GPSQuality.SinglePoint, gga.getGPSQuality());

		RMCMessage rmc = (RMCMessage) seen.get(1);
		// Time 123519 and date 230394 combine to 1994-03-23 12:35:19 UTC.
		assertEquals(UtcTime.of(1994, 3, 23, 12, 35, 19, 0), rmc.getDateTimeMillisDate());
		assertEquals(48.1173, rmc.getLatitudeDegrees(), 1e-9);

		ZDAMessage zda = (ZDAMessage) seen.get(2);
		// 12 × 3600 + 35 × 60 + 19.5 = 45319.5 seconds. The .50 fraction also appears as
		// 500,000,000 nanoseconds in the full time.
		assertEquals(45319.5, zda.getSecondsOfDay(), 1e-9);
		assertEquals(UtcTime.of(1994, 3, 23, 12, 35, 19, 500_000_000L), zda.toDateTime());

		assertTrue(seen.get(3) instanceof GSAMessage);
		PRDIDMessage prdid = (PRDIDMessage) seen.get(4);
		assertTrue(prdid.hasPitch());
		// PRDID's first field is read as pitch (-1.50) and its third as yaw (84.40).
		assertEquals(-1.5, prdid.getPitch(), 1e-9);
		assertEquals(84.4, prdid.getYaw(), 1e-9);
		PASHRMessage pashr = (PASHRMessage) seen.get(5);
		assertEquals(84.4, pashr.getHeading(), 1e-9);
		// Heading accuracy comes from the ninth PASHR field, 0.50.
		assertEquals(0.5, pashr.getHeadingAccuracyDegrees(), 1e-9);
		assertEquals(-1.5, pashr.getPitchDegrees(), 1e-9);

		NFMessage nf = (NFMessage) seen.get(6);
		assertEquals(NFMessage.FixType.Fix3D, nf.getFixType());
		assertEquals(304537000L, nf.getTimeOfWeekMillis());
		// Ellipsoid height 592.3 and MSL height 545.4 are checked through their difference.
		assertEquals(592.3 - 545.4, nf.getHeightAboveEllipsoidMeters() - nf.getHeightAboveMSLMeters(), 1e-9);
		// A delta of 0 demands the exact float 1.8f.
		assertEquals(1.8f, nf.getDillutionOfPrecisionPosition(), 0f);
		SFMessage sf = (SFMessage) seen.get(7);
		assertEquals(592.4, sf.getAltitudeWGS84(), 1e-9);
		assertEquals(35, sf.getMinute());

		SMDMessage smd = (SMDMessage) seen.get(8);
		assertEquals(52.5f, smd.getLatitude(), 0f);
		assertEquals(1994, smd.getZDAYear());
		// smdOut never had a PPS clock set, so none is read back.
		assertFalse(smd.hasLastPPSClock());
	}

	@Test
	public void smdTakesAChecksummedZdaAndKeepsItsTimeInAnyZone() throws Exception {
		SMDMessage smd = SMDMessage.makeEmpty();
		// The ZDA local-zone fields are 01 hours and 30 minutes, and getZDALocalOffsetMinutes
		// returns only the minutes field, 30.
		smd.setZDAFields(nmea("GPZDA,123519.50,23,03,1994,01,30").trim());
		assertEquals(30, smd.getZDALocalOffsetMinutes());

		TimeZone zone = TimeZone.getDefault();
		// A default zone other than UTC makes any local-time conversion inside setDateTime or
		// getDateTime change the round-tripped value. The finally block restores the previous
		// default so later tests keep their own zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
		try {
			Date time = UtcTime.of(1994, 3, 23, 12, 35, 19, 500_000_000L);
			smd.setDateTime(time);
			assertEquals(time, smd.getDateTime());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
