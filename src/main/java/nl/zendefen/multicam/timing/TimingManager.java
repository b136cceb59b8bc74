/*
 * Declares an empty public class with no members.
 */
package nl.zendefen.multicam.timing;

public class TimingManager {
}
