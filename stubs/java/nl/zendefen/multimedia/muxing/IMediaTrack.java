/*
 * Stand-in for the maker's native multimedia library (not available): one track of an
 * FFMPEGMediaMuxer, taking encoded samples with their timing.
 */
package nl.zendefen.multimedia.muxing;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface IMediaTrack {

    /** Position of the track in the order the tracks were added, from 0. */
    int getIndex();

    /**
     * Writes the info.size bytes at info.offset of {@code data} as one sample at
     * info.presentationTimeUs; {@code durationUs} (or -1 when unknown) is used for the last sample.
     */
    void writeData(ByteBuffer data, MediaCodec.BufferInfo info, long durationUs);
}
