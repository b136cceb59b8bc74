/*
 * Holds the width, height and frame-rate limit of a preview request, set only by the constructor,
 * with no range checks, so zero or negative values pass through.
 */
package nl.zendefen.mms.core.protocol.datastructures;

public class PreviewRequestParameters {
    private int width;
    private int height;

    private int max_fps;

    public PreviewRequestParameters(int width, int height, int max_fps) {
        this.width = width;
        this.height = height;
        this.max_fps = max_fps;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxFPS() {
        return max_fps;
    }

    public int getWidth() {
        return width;
    }
}
