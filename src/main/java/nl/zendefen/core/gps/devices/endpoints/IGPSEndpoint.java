package nl.zendefen.core.gps.devices.endpoints;

import java.io.IOException;

/**
 * An IGPSEndpoint represents a specific sink for (GNSS/Differential/xbus/etc...)messages.
 *
 * Sending data through it should ultimately end up sending the necessary device instructions
 * to a specific subsystem within some GPS hardware equipment.
 */
public interface IGPSEndpoint extends AutoCloseable {

  /**
   * Gets the ID of this specific endpoint, which must be unique within a GNSS device.
   *
   * Example: /dev/ttyS1, comX, TCP://192.168.1.12:5000, XSensPassthrough:COM7:2(see XSensPassthroughGPSEndpoint)
   */
  String getId();

  /**
   * Gets a user-friendly display name describing what this endpoint actually is.
   * Example: "/dev/ttyS1 (Internal Receiver)" or "Passthrough to Internal Receiver via XSens COM7.2"
   */
  String getDisplayName();

  /**
   * Sends raw messages to a device, e.g. serial/TCP/network message forwarding, xbus packet forwarding, such as RTK corrections in RTCM, Trimble or Applanix format.
   *
   * @param data   the buffer containing the data to send
   * @param offset the start offset in the buffer
   * @param length the number of bytes to send
   */
  void sendRaw(byte[] data, int offset, int length) throws IOException;

}
