/*
 * Endpoint that writes raw bytes straight to an OutputStream and flushes after each send. Writes
 * are serialized on a private lock. On close(), the stream is closed only when the endpoint was
 * told it owns it.
 */
package nl.zendefen.core.gps.devices.endpoints;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 * A GPSEndpoint that forwards all received data to a connected OutputStream.
 */
public class OutputStreamGPSEndpoint implements IGPSEndpoint {
  private static final String logtag = "OutputStreamGPSEndpoint";

  private final Object writeLock = new Object();

  private OutputStream stream;
  /**
   * When false, the stream is left open on close() for its creator to handle.
   */
  private boolean ownsStream;

  private String id;
  private String displayName;

  /**
   * Creates a new OutputStreamGPSEndpoint
   *
   * @param stream     The stream to write data to.
   * @param ownsStream True when this OutputStreamGPSEndpoint owns the stream and should close it upon close().
   * @param id         The endpoint ID to report.
   * @param displayName The display name that describes the endpoint.
   */
  public OutputStreamGPSEndpoint(OutputStream stream, boolean ownsStream, String id, String displayName) {
    this.stream = Objects.requireNonNull(stream);
    this.ownsStream = ownsStream;
    this.id = Objects.requireNonNull(id);
    this.displayName = Objects.requireNonNull(displayName);
  }

  @Override
  public void sendRaw(byte[] data, int offset, int length) throws IOException {
    Objects.requireNonNull(data);

    // Example: a 10-byte buffer with offset 4 allows a length of at most 6.
    if (length > data.length - offset)
      throw new IllegalArgumentException("Offset/Length out of range!");

    synchronized (writeLock) {
      if (stream == null)
        throw new IOException("Endpoint is closed");
      stream.write(data, offset, length);
      // Writing and flushing inside one lock keeps concurrent messages from interleaving on the
      // stream.
      stream.flush();
    }
  }

  @Override
  public void close() throws Exception {
    synchronized (writeLock) {
      if (stream != null && ownsStream)
        stream.close();

      // Cleared even when not owned, so the endpoint no longer refers to the stream.
      stream = null;
      ownsStream = false;
    }
  }

  @Override
  public String getDisplayName() {
    return this.displayName;
  }

  @Override
  public String getId() {
    return this.id;
  }
}
