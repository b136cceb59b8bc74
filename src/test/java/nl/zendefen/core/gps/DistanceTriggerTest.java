/*
 * Test that the distance trigger fires when the haversine distance reaches its minimum.
 */
package nl.zendefen.core.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nl.zendefen.core.math.AngleUnit;

public class DistanceTriggerTest {

	@Test
	public void triggersWhenTheHaversineDistanceReachesTheMinimum() {
		DistanceTrigger trigger = new DistanceTrigger(100, true);
		assertTrue(trigger.submitLocation(new WGS84(AngleUnit.DEGREES, 5.0, 52.0)));
		assertFalse(trigger.submitLocation(new WGS84(AngleUnit.DEGREES, 5.0, 52.0005))); // ~56 m north
		assertTrue(trigger.submitLocation(new WGS84(AngleUnit.DEGREES, 5.0, 52.001))); // ~111 m north
		assertEquals(2, trigger.getTriggerCount());
		assertEquals(111.19, trigger.getRecordedDistanceMeters(), 0.01);
		assertEquals(0, trigger.getDistanceSinceLastMeters(), 0);
	}
}
