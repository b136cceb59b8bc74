/*
 * Kind of a PTZ movement: to a position, by an offset, or at a speed until stopped.
 */
package nl.zendefen.mms.core.workerextensions.ptz.movement;

public enum PTZMoveType {
    Absolute,
    Relative,
    Continuous
}
