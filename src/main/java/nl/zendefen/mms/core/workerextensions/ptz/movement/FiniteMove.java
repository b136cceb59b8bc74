/*
 * Models a timed PTZ move from a start to an end position, with the camera's position worked out
 * from time elapsed since construction. The constructor accepts only Absolute or Relative moves
 * and requires a speed for every axis the end position sets. For Absolute moves it normalizes both
 * positions to degrees, then records the start time. getCurrentPosition moves each axis linearly
 * and stops it at the start-to-end distance. hasFinished compares that computed position against
 * the end per axis, so both depend on the same clock and speed.
 */
package nl.zendefen.mms.core.workerextensions.ptz.movement;

import java.util.Objects;

import nl.zendefen.mms.core.protocol.datastructures.ptz.IPTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.IPTZSpeed;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZSpeed;

/**
 * Class that describes a move to be performed by a PTZ camera from a starting
 * position to an end position
 */
public class FiniteMove implements IPTZMove {
    private static final String logtag = "FiniteMove";

    private final PTZPosition pos_start, pos_end;
    private final PTZMoveType move_type;
    private final PTZSpeed speed;
    private long time_start_nanos;


    /**
     * Constructs a FiniteMove of type move_type into pos_end using speed
     */
    public FiniteMove(PTZPosition pos_start, PTZPosition pos_end, PTZMoveType move_type, PTZSpeed speed){
        //validate and initialize members
        this.pos_start = Objects.requireNonNull(pos_start);
        this.pos_end = Objects.requireNonNull(pos_end);

        this.move_type = Objects.requireNonNull(move_type);

        // Continuous and any other type are rejected here, because a finite move needs an end
        // position.
        if(move_type != PTZMoveType.Absolute && move_type != PTZMoveType.Relative)
            throw new IllegalArgumentException("Illegal move type for FiniteMove!");


        //ensure we are specifying speeds for dimensions that have specified positions in the end position
        if(pos_end.hasX() && !speed.hasX())
            throw new IllegalArgumentException("X position is set without specifying a speed!");

        if(pos_end.hasY() && !speed.hasY())
            throw new IllegalArgumentException("Y position is set without specifying a speed!");

        if(pos_end.hasZoom() && !speed.hasZoom())
            throw new IllegalArgumentException("Zoom position is set without specifying a speed!");


        //finally set speed, normalize speed and positions if necessary and prepare for start of movement
        this.speed = Objects.requireNonNull(speed);
        this.speed.clipXYFraction();

        if(move_type == PTZMoveType.Absolute) {
            //normalize the positions to degrees
            pos_start.normalizeDegrees();
            pos_end.normalizeDegrees();
        }

        //the movement starts now
        time_start_nanos = System.nanoTime();
    }

    @Override
    public IPTZPosition getCurrentPosition() {
        //get the current time
        long time_curr_nanos = System.nanoTime();
        long time_delta_sub = time_curr_nanos - time_start_nanos;
        //convert to seconds
        double t = time_delta_sub * 1e-9d; //10^-9

        //start from a copy of the start position
        PTZPosition pos_current = pos_start.clone();

        //only move dimensions where the end position differs from the start position,
        //towards the end position whatever the sign of the speed,
        //never moving further than the distance between them
        if(pos_end.hasX() && pos_end.getX() != pos_start.getX()){
            double speed_angle = Math.copySign(speed.getX(), pos_end.getX() - pos_start.getX());
            double dst_angle = pos_end.getX();
            double curr_angle = pos_start.getX();

            // For example, with start X 10, end X 40 and speed 0.25 turns per second, real_angle
            // is 30. After 0.2 s, delta is 0.2*360*0.25 = 18, giving X = 28. After 0.5 s, delta is
            // 45, which exceeds 30, so X is held at 40.
            double real_angle = Math.abs(dst_angle - curr_angle);
            double abs_angle = speed_angle < 0 ? -real_angle : real_angle;
            double delta_angle = t * 360 * speed_angle;

            pos_current.setX(curr_angle + (Math.abs(delta_angle) > real_angle ? abs_angle : delta_angle));
        }

        if(pos_end.hasY() && pos_start.getY() != pos_end.getY()){
            double speed_angle = Math.copySign(speed.getY(), pos_end.getY() - pos_start.getY());
            double dst_angle = pos_end.getY();
            double curr_angle = pos_start.getY();

            double real_angle = Math.abs(dst_angle - curr_angle);
            double abs_angle = speed_angle < 0 ? -real_angle : real_angle;
            double delta_angle = t * 360 * speed_angle;

            pos_current.setY(curr_angle + (Math.abs(delta_angle) > real_angle ? abs_angle : delta_angle));
        }

        if(pos_end.hasZoom() && pos_start.getZoom() != pos_end.getZoom()){
            double speed_fraction = Math.copySign(speed.getZoom(), pos_end.getZoom() - pos_start.getZoom());
            double dst_fraction = pos_end.getZoom();
            double curr_fraction = pos_start.getZoom();

            double real_fraction = Math.abs(dst_fraction - curr_fraction);
            double abs_fraction = speed_fraction < 0 ? -real_fraction : real_fraction;
            // Zoom speed is a fraction per second, so unlike pan and tilt it is not scaled by 360.
            double delta_fraction = t * speed_fraction;

            pos_current.setZoom(curr_fraction + (Math.abs(delta_fraction) > real_fraction ? abs_fraction : delta_fraction));
        }

        return pos_current;
    }

    @Override
    public boolean hasFinished() {
        IPTZPosition current = getCurrentPosition();

        boolean x_ok = true;

        if(pos_end.hasX()){
            double dst = pos_end.getX();
            double pos = current.getX();
            double speed_fraction = Math.copySign(speed.getX(), dst - pos_start.getX());

            //this checks if the position curr has not yet reached dst in the direction of movement,
            //which is towards dst
            if(speed_fraction < 0 ? pos > dst : speed_fraction > 0 && pos < dst)
                x_ok = false;
        }

        boolean y_ok = true;

        // Y and zoom are checked only while every earlier axis is done, since one unfinished axis
        // already decides the result.
        if (x_ok && pos_end.hasY()) {
            double dst = pos_end.getY();
            double pos = current.getY();
            double speed_fraction = Math.copySign(speed.getY(), dst - pos_start.getY());

            if (speed_fraction < 0 ? pos > dst : speed_fraction > 0 && pos < dst)
                y_ok = false;
        }

        boolean z_ok = true;

        if (x_ok && y_ok && pos_end.hasZoom()) {
            double dst = pos_end.getZoom();
            double pos = current.getZoom();
            double speed_fraction = Math.copySign(speed.getZoom(), dst - pos_start.getZoom());

            if (speed_fraction < 0 ? pos > dst : speed_fraction > 0 && pos < dst)
                z_ok = false;
        }


        return x_ok && y_ok && z_ok;
    }

    @Override
    public String toString(){
        String out = move_type.toString() + " from:  ";
        out += pos_start.toString();
        out += " to: " + pos_end.toString();
        out += " with speed: " + speed.toString();
        return out;
    }


    @Override
    public IPTZPosition getEndPosition() {
        return pos_end;
    }

    @Override
    public IPTZSpeed getSpeed() {
        return speed;
    }

    @Override
    public IPTZPosition getStartPosition() {
        return pos_start;
    }

    @Override
    public PTZMoveType getType() {
        return move_type;
    }
}
