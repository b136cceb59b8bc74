/*
 * A pan/tilt/zoom unit a worker controls, addressed by its token in the hub's /ptz events.
 */
package nl.zendefen.mms.core.workerextensions.ptz;

import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZSpeed;

public interface IPTZNode {

    public String getToken();

    public void moveAbsolute(PTZPosition position, PTZSpeed speed) throws Exception;

    public void moveRelative(PTZPosition translation, PTZSpeed speed) throws Exception;

    public void moveContinuous(PTZSpeed speed) throws Exception;

    public void moveStop() throws Exception;
}
