/*
 * Builds the Applanix POS control messages ($MSG frames) that ApplanixCorrectionInput sends on the
 * control port to make the unit take RTK corrections over IP: select an IP line as the base GNSS
 * correction input, tell the unit where to connect back to, and keep the session alive. Each
 * payload starts with the two-byte transaction number, which ApplanixFrame.encodeMessage fills in;
 * all numbers are little-endian.
 *
 * Program Control (90, "controller alive") and the Base GNSS 1 setup layout (37) follow the POS
 * ICD. The IP line value and the callback message (id and layout) are not in the repository and
 * are this code's assumption; check them against the unit's ICD.
 */
package nl.zendefen.core.gps.applanix;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nl.zendefen.core.parsing.frames.ApplanixFrame;

public final class ApplanixControlMessages {
  public static final int MSG_BASE_GNSS_1_SETUP = 37;
  public static final int MSG_BASE_GNSS_1_CALLBACK = 41;
  public static final int MSG_PROGRAM_CONTROL = 90;

  public static final int PROGRAM_CONTROL_CONTROLLER_ALIVE = 0;
  public static final int BASE_GNSS_INPUT_RTCM3 = 2;
  public static final int BASE_GNSS_LINE_IP = 2;
  public static final int BASE_GNSS_DATA_TIMEOUT_SECONDS = 60;

  /** Transaction number, input type, line/modem/connection control, phone number (32), redials,
   * modem command (64) and init (128) strings, data timeout and datum. */
  private static final int BASE_GNSS_SETUP_PAYLOAD_SIZE = 236;

  private ApplanixControlMessages() {
  }

  private static ByteBuffer payload(int size) {
    // Position 2: the transaction number in front is written by encodeMessage.
    ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    buffer.position(2);
    return buffer;
  }

  /** Base GNSS 1 setup: RTCM 3 corrections arriving on an IP line. */
  public static byte[] correctionSourceIP(int transaction_number) {
    ByteBuffer p = payload(BASE_GNSS_SETUP_PAYLOAD_SIZE);
    p.putShort((short) BASE_GNSS_INPUT_RTCM3);
    p.put((byte) BASE_GNSS_LINE_IP);
    // Modem and connection control, phone number, redials and modem strings stay zero.
    p.position(BASE_GNSS_SETUP_PAYLOAD_SIZE - 4);
    p.putShort((short) BASE_GNSS_DATA_TIMEOUT_SECONDS);
    p.putShort((short) 0); // datum WGS84
    return ApplanixFrame.encodeMessage(MSG_BASE_GNSS_1_SETUP, p.array(), transaction_number);
  }

  /** Asks the unit to open its correction connection to address:port (IPv4, port). */
  public static byte[] callbackAddress(InetAddress address, int port, int transaction_number) {
    byte[] ip = address.getAddress();
    if (ip.length != 4)
      throw new IllegalArgumentException("The POS callback address must be an IPv4 address!");
    ByteBuffer p = payload(8);
    p.put(ip);
    p.putShort((short) port);
    return ApplanixFrame.encodeMessage(MSG_BASE_GNSS_1_CALLBACK, p.array(), transaction_number);
  }

  /** Program Control "controller alive", which keeps the control session open. */
  public static byte[] heartbeat(int transaction_number) {
    ByteBuffer p = payload(4);
    p.putShort((short) PROGRAM_CONTROL_CONTROLLER_ALIVE);
    return ApplanixFrame.encodeMessage(MSG_PROGRAM_CONTROL, p.array(), transaction_number);
  }
}
