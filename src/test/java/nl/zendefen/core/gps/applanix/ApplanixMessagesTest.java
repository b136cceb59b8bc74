/*
 * Tests of the Applanix POS messages: groups decoded, control messages encoded, short or foreign
 * groups rejected.
 */
package nl.zendefen.core.gps.applanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.gps.applanix.enums.GNSSSolutionStatus;
import nl.zendefen.core.gps.applanix.enums.TimeType;
import nl.zendefen.core.gps.applanix.messages.NavigationPerformance;
import nl.zendefen.core.gps.applanix.messages.PrimaryGNSSStatus;
import nl.zendefen.core.gps.applanix.messages.VehicleNavigationSolution;
import nl.zendefen.core.parsing.exceptions.CorruptFrameException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApplanixMessagesTest {

	/** A $GRP frame around the payload, with the time fields (GPS time 1, UTC time 2) in front. */
	static ApplanixFrame group(int id, ByteBuffer payload) throws Exception {
		// Sets the caller's buffer to little-endian as a side effect. Time 1 is written as a
		// double at offset 0; byte 24 holds the time types that the assertions read as GPS for
		// time 1 and UTC for time 2.
		payload.order(ByteOrder.LITTLE_ENDIAN).putDouble(0, 302400.5).put(24, (byte) 0x21);
		// Adds 12 bytes of framing: 4 for "$GRP", 2 for the id, 2 for the length, 2 for the
		// checksum and 2 for "$#".
		ByteBuffer f = ByteBuffer.allocate(payload.capacity() + 12).order(ByteOrder.LITTLE_ENDIAN);
		// The length field counts the payload plus the 4 bytes of checksum and terminator that
		// follow it.
		f.put("$GRP".getBytes(StandardCharsets.US_ASCII)).putShort((short) id).putShort((short) (payload.capacity() + 4));
		// The checksum slot is written as zero first, so the remainder computed next covers every
		// other byte.
		f.put(payload.array()).putShort((short) 0).put("$#".getBytes(StandardCharsets.US_ASCII));
		// Stores the negated remainder, so adding it into the frame cancels the remainder computed
		// with a zero checksum.
		f.putShort(f.capacity() - 4, (short) -ApplanixFrame.calculateChecksumRemainder(f.array(), 0, f.capacity()));
		ApplanixFrame frame = new ApplanixFrame(f.array(), 0);
		// Validating here makes a mistake in this helper fail in the helper rather than in the
		// decoder under test.
		frame.assertValid();
		return frame;
	}

	/**
	 * channelBytes of channel records come before HDOP: HDOP sits at 30 + channelBytes and the
	 * geoidal separation 30 bytes further on. For 40, that is offsets 70 and 100.
	 */
	static ByteBuffer gnssStatus(int channelBytes, int payloadSize) {
		ByteBuffer p = ByteBuffer.allocate(payloadSize).order(ByteOrder.LITTLE_ENDIAN);
		// Bytes 26 and 27 hold the solution status (7) and the tracked satellite count (12); the
		// short at 28 is the length of the channel records.
		p.put(26, (byte) 7).put(27, (byte) 12).putShort(28, (short) channelBytes);
		return p.putFloat(30 + channelBytes, 0.8f).putFloat(30 + channelBytes + 30, 46.9f);
	}

	@Test
	public void groupsAreDecodedAndControlMessagesEncoded() throws Exception {
		// 128 bytes is large enough for the decoder, while 100 bytes is rejected in the next test.
		ByteBuffer nav = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
		nav.putDouble(26, 52.5).putDouble(34, 4.75).putDouble(42, 12.5).putDouble(70, -1.5).putDouble(78, 91.0).putFloat(94, 90.5f);
		VehicleNavigationSolution solution = new VehicleNavigationSolution(group(1, nav));
		assertEquals(52.5, solution.getLatitude(), 0);
		assertEquals(4.75, solution.getLongitude(), 0);
		assertEquals(12.5, solution.getAltitude(), 0);
		assertEquals(-1.5, solution.getPitch(), 0);
		assertEquals(91.0, solution.getHeading(), 0);
		assertEquals(90.5, solution.getTrackAngle(), 0);
		assertEquals(TimeType.GPS, solution.getTime1Type());
		assertEquals(TimeType.UTC, solution.getTime2Type());
		assertEquals(302400.5, solution.getTime1(), 0);

		// The float at 26 is set but never asserted; the asserted fields sit at 30, 34 and 54.
		ByteBuffer perf = ByteBuffer.allocate(76).order(ByteOrder.LITTLE_ENDIAN);
		perf.putFloat(26, 0.03f).putFloat(30, 0.04f).putFloat(34, 0.05f).putFloat(54, 0.02f);
		NavigationPerformance performance = new NavigationPerformance(group(2, perf));
		assertEquals(0.04f, performance.getEastPositionRMS(), 0);
		assertEquals(0.05f, performance.getDownPositionRMS(), 0);
		assertEquals(0.02f, performance.getPitchRMS(), 0);

		// 72 + 40 is the fixed part plus 40 bytes of records, which matches the count written at
		// offset 28.
		PrimaryGNSSStatus status = new PrimaryGNSSStatus(group(3, gnssStatus(40, 72 + 40)));
		assertEquals(GNSSSolutionStatus.IntegerNarrowLaneRTK, status.getSolutionStatus());
		assertEquals(12, status.getSatellitesTracked());
		assertEquals(0.8f, status.getHDOP(), 0);
		assertEquals(46.9f, status.getGeoidalSeparation(), 0);

		// Control messages are checked with the same frame class as incoming groups. Heartbeat 7
		// gives id 90 and the 4-byte little-endian payload 7, 0, 0, 0.
		ApplanixFrame heartbeat = new ApplanixFrame(ApplanixControlMessages.heartbeat(7), 0);
		heartbeat.assertValid();
		assertTrue(heartbeat.isMessage());
		assertEquals(90, heartbeat.getId());
		assertArrayEquals(new byte[]{7, 0, 0, 0}, heartbeat.getPayload());
		ApplanixFrame callback = new ApplanixFrame(ApplanixControlMessages.callbackAddress(InetAddress.getByName("127.0.0.1"), 5609, 3), 0);
		callback.assertValid();
		// Expected payload: 3 as a little-endian short, the four address bytes, then port 5609 =
		// 0x15E9 stored low byte first.
		assertArrayEquals(new byte[]{3, 0, 127, 0, 0, 1, (byte) 0xE9, 0x15}, callback.getPayload());
		ApplanixFrame source = new ApplanixFrame(ApplanixControlMessages.correctionSourceIP(1), 0);
		source.assertValid();
		assertEquals(37, source.getId());
		assertEquals(1, source.getPayload()[0]);
	}

	@Test
	public void shortOrForeignGroupsAreRejected() throws Exception {
		// 100 bytes is shorter than the navigation solution needs, while 128 bytes is accepted
		// above.
		assertThrows(CorruptFrameException.class, () -> new VehicleNavigationSolution(group(1, ByteBuffer.allocate(100))));
		// Channel records said to run past the end of the group.
		ApplanixFrame overrun = group(3, gnssStatus(0, 72).putShort(28, (short) 20));
		assertThrows(CorruptFrameException.class, () -> new PrimaryGNSSStatus(overrun));
		// A payload of a size that would otherwise pass is rejected because the group carries id
		// 1, not 2.
		assertThrows(IllegalArgumentException.class, () -> new NavigationPerformance(group(1, ByteBuffer.allocate(128))));
	}
}
