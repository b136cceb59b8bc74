/*
 * Wraps messages for a GNSS that is reached through an XSens device. Each send takes the requested
 * range from the buffer, encodes it as an XBus GNSS packet and passes the whole packet to the
 * wrapped endpoint in one call. The ID and display name are built once in the constructor from the
 * wrapped endpoint's own values.
 */
package nl.zendefen.core.gps.devices.endpoints;

import java.io.IOException;
import java.util.Objects;

import nl.zendefen.core.gps.xbus.Utils;

/**
 * Forwards a given message on to a GNSS within an XBus raw GNSS packet through the referenced internal GNSS endpoint.
 * In other words, it forwards messages on towards an endpoint that is physically reachable through an XSens device (i.e. not directly).
 *
 * The ID of this endpoint will be "<id>@<XSensDeviceEndpointId>" where <id> is the id of the connected endpoint, and <XSensDeviceEndpointId> is
 * the ID of the XSensDeviceEndpoint.
 * The display name is interpreted as "<Connected endpoint display name> reached through <XSensDeviceEndpoint display name>"
 */
public class XSensPassthroughGPSEndpoint implements IGPSEndpoint {
  private IGPSEndpoint internal;
  private String id;
  private String displayName;

  /**
   * Creates a new XSensPassthroughGPSEndpoint.
   * @param internal  A reference to the endpoint that this endpoint forwards the XBus encoded data to.
   * @param xsensId   The ID of the XSens device endpoint.
   * @param xsensType The display name of the XSens device endpoint.
   */
  public XSensPassthroughGPSEndpoint(IGPSEndpoint internal, String xsensId, String xsensType) {
    this.internal = Objects.requireNonNull(internal);
    // Example: a wrapped ID of COM7 and an xsensId of X1 give COM7@X1.
    this.id = internal.getId() + "@" + xsensId;
    this.displayName = internal.getDisplayName() + " reached through " + xsensType;
  }

  @Override
  public void sendRaw(byte[] data, int offset, int length) throws IOException {
    Objects.requireNonNull(data);
    if (length > data.length - offset)
      throw new IllegalArgumentException("Offset/Length out of range!");

    // Checked after the range check, so a request that is out of range fails with the range
    // message first.
    if (length > 2048)
      throw new IllegalArgumentException("When sending data to a GNSS through an XSens device, the data cannot be longer than 2048 bytes due to limitations of the XBus protocol!");

    byte[] message = data;
    // The buffer is passed as is when it is exactly the requested range. Otherwise only the
    // selected bytes are copied, since the encoder takes a whole array.
    if (offset != 0 || length != data.length) {
      message = new byte[length];
      System.arraycopy(data, offset, message, 0, length);
    }

    byte[] encoded = Utils.encodeGNSS(message);
    // The encoded packet is sent from offset 0 to its full length.
    internal.sendRaw(encoded, 0, encoded.length);
  }

  /**
   * Closing this endpoint also closes the wrapped one, so the wrapped endpoint is closed along
   * with it.
   */
  @Override
  public void close() throws Exception {
    // The only thing that gets closed, is the internal endpoint.
    this.internal.close();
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
