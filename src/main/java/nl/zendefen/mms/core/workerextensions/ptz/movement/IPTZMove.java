/*
 * A PTZ movement in progress: where it started, where it ends (null for a continuous move), where
 * it is now, its speed and whether it has finished.
 */
package nl.zendefen.mms.core.workerextensions.ptz.movement;

import nl.zendefen.mms.core.protocol.datastructures.ptz.IPTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.IPTZSpeed;

public interface IPTZMove {

    public PTZMoveType getType();

    public IPTZPosition getCurrentPosition();

    public IPTZPosition getStartPosition();

    public IPTZPosition getEndPosition();

    public boolean hasFinished();

    public IPTZSpeed getSpeed();
}
