/*
 * Stand-in for the maker's native multimedia library (not available): the container kinds its
 * muxer can write. Only MPEG-4 is used.
 */
package nl.zendefen.multimedia.muxing;

public enum MuxerType {
    MPEG4
}
