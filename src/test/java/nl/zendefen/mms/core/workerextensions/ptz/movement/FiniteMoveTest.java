/*
 * Test that a finite PTZ move heads for its end position and stops there.
 */
package nl.zendefen.mms.core.workerextensions.ptz.movement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZSpeed;

public class FiniteMoveTest {

	@Test
	public void anAbsoluteMoveDownwardsWithAPositiveSpeedEndsAtItsEndPosition() throws Exception {
		PTZPosition from = new PTZPosition();
		from.setX(40);
		PTZPosition to = new PTZPosition();
		to.setX(10);
		PTZSpeed speed = new PTZSpeed();
		speed.setX(0.25); // 90 degrees a second, so the 30 degrees take a third of a second
		FiniteMove move = new FiniteMove(from, to, PTZMoveType.Absolute, speed);

		double x = move.getCurrentPosition().getX();
		assertTrue("x " + x, x > 10 && x <= 40);
		assertFalse(move.hasFinished());
		Thread.sleep(400);
		assertEquals(10, move.getCurrentPosition().getX(), 0);
		assertTrue(move.hasFinished());
	}
}
