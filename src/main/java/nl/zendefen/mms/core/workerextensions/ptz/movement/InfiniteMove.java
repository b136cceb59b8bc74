/*
 * Describes a continuous PTZ move with no end. The position is extrapolated linearly from the
 * start position by speed times time elapsed since construction. Because it never finishes,
 * getEndPosition returns null, and callers must handle that. The start position is normalized to
 * degrees on construction, and speed is clipped the same way as in finite moves.
 */
package nl.zendefen.mms.core.workerextensions.ptz.movement;

import java.util.Objects;

import nl.zendefen.mms.core.protocol.datastructures.ptz.IPTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.IPTZSpeed;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZSpeed;

/**
 * Class that describes a move to be performed by a PTZ camera from a starting
 * position with uniform speed
 */
public class InfiniteMove implements IPTZMove {
    private final PTZPosition pos_start;
    private final PTZSpeed speed;
    //System.nanoTime() value at the start of the movement
    private long nanotime_start;


    public InfiniteMove(PTZPosition pos_start, PTZSpeed speed){
        this.pos_start = Objects.requireNonNull(pos_start);
        this.speed = Objects.requireNonNull(speed);
        //normalize the start position to degrees
        this.pos_start.normalizeDegrees();

        // Every later getCurrentPosition measures from this instant.
        nanotime_start = System.nanoTime();
        this.speed.clipXYFraction();
    }

    @Override
    public PTZMoveType getType() {
        return PTZMoveType.Continuous;
    }

    @Override
    public IPTZPosition getCurrentPosition() {
        //get the current time
        long time_curr_nanos = System.nanoTime();
        long time_delta_sub = time_curr_nanos - nanotime_start;
        //convert to seconds
        double t = time_delta_sub * 1e-9d; //10^-9

        //distance travelled per dimension since the start
        double cx, cy, cz;

        // An axis without a speed does not move. For example, an X speed of 0.1 after 2 s gives
        // 0.1*360*2 = 72 degrees.
        cx = speed.hasX() ? speed.getX() * 360 * t : 0;

        cy = speed.hasY() ? speed.getY() * 360 * t : 0;

        cz = speed.hasZoom() ? speed.getZoom() * t : 0;

        //add the travelled distance to the start position
        PTZPosition newpos = pos_start.clone();
        // Nothing here clamps or wraps, so the values keep growing for as long as the move runs.
        newpos.setX(newpos.getX() + cx);
        newpos.setY(newpos.getY() + cy);
        newpos.setZoom(newpos.getZoom() + cz);


        return newpos;
    }

    @Override
    public String toString(){
        String out = "Continuous PTZ move with speed: ";
        out += speed.toString();
        return out;
    }

    @Override
    public boolean hasFinished() {
        //infinite movement never stops
        return false;
    }

    @Override
    public IPTZPosition getEndPosition() {
        return null;
    }

    @Override
    public IPTZSpeed getSpeed() {
        return speed;
    }

    @Override
    public IPTZPosition getStartPosition() {
        return pos_start;
    }
}
