/*
 * Feeds RTK correction bytes to the unit over a connection that the unit itself opens back to us.
 * start() opens the callback server socket, dials the control port and sends a first message, then
 * launches two daemon threads. The control thread sends heartbeats and, until a callback socket
 * exists, repeated callback-address requests. The accept thread publishes each accepted connection
 * into the shared volatile socket_corrections, which sendCorrections reads; data is dropped until
 * it is set. close() clears running first, so both threads wind down quietly as their sockets are
 * closed under them.
 */
package nl.zendefen.mms.gpsworker.devices;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.applanix.ApplanixControlMessages;
import nl.zendefen.core.gps.devices.endpoints.IGPSEndpoint;

/**
 * Pushes correction data into an Applanix POS LV unit.
 *
 * <ol>
 *   <li>open our TCP server socket (the callback port),</li>
 *   <li>dial the unit control port and keep the session alive,
 *       asking the unit to connect back with a callback address
 *       message (re-sent until the callback arrives),</li>
 *   <li>accept the unit's callback connection and write the raw correction
 *       bytes onto it.</li>
 * </ol>
 *
 * The unit rejects MSM messages, so the mountpoint has to provide a legacy
 * RTCM3 stream (for example 1004/1012).
 */
public class ApplanixCorrectionInput implements AutoCloseable
{
  private static final String logtag = "ApplanixCorrectionInput";

  /**
   * Times in milliseconds. The control thread polls every 500 ms, so a due message can go out up
   * to 500 ms late: a callback request due 3000 ms after the last one goes out 3000 to 3500 ms
   * later.
   */
  private static final int CONNECT_TIMEOUT_MILLIS = 8000;
  private static final int HEARTBEAT_INTERVAL_MILLIS = 10000;
  private static final int CALLBACK_REQUEST_INTERVAL_MILLIS = 3000;
  private static final int ACCEPT_TIMEOUT_MILLIS = 2000;

  private final String unit_host;
  private final int control_port;
  private final int listen_port;

  private volatile boolean running = false;

  private Socket socket_control;
  private ServerSocket socket_listen;
  /**
   * Written by the accept thread and read without locking by the control thread and by
   * sendCorrections callers.
   */
  private volatile Socket socket_corrections;

  private Thread thread_control;
  private Thread thread_accept;

  /**
   * Serialises writers on the correction socket so chunks from concurrent sendCorrections calls do
   * not interleave.
   */
  private final Object write_lock = new Object();

  /**
   * Touched only by the control thread. Starting at 0 makes the first request due at the first
   * poll, about 500 ms after start().
   */
  private long next_callback_request = 0;
  private int callback_requests = 0;

  /**
   * Re-armed on every accepted callback, so after that connection closes the next drop is warned
   * about once more.
   */
  private volatile boolean warned_no_connection = false;
  private volatile long bytes_written = 0;

  /**
   * Local side of the control connection, i.e. the interface that reaches the unit; the callback
   * requests carry this address.
   */
  private InetAddress our_address;

  public ApplanixCorrectionInput(String unit_host, int control_port, int listen_port)
  {
    this.unit_host = Objects.requireNonNull(unit_host);
    this.control_port = control_port;
    this.listen_port = listen_port;
  }

  /**
   * Open the control session and start waiting for the unit to connect back.
   *
   * @throws IOException if the callback port cannot be opened, or if the unit
   * control port does not respond.
   */
  public void start() throws IOException
  {
    // A second start() while running opens no sockets and starts no threads.
    if (this.running)
    {
      return;
    }

    // Opened before the control session, so a bind failure throws before anything is sent to the
    // unit.
    this.socket_listen = new ServerSocket(this.listen_port);

    try
    {
      this.socket_listen.setSoTimeout(ACCEPT_TIMEOUT_MILLIS);

      this.socket_control = new Socket();
      this.socket_control.connect(new InetSocketAddress(this.unit_host, this.control_port), CONNECT_TIMEOUT_MILLIS);

      InetAddress local = this.socket_control.getLocalAddress();
      Logger.info(logtag, "Correction input up: telling the POS LV to call " + local.getHostAddress() + ":" + this.listen_port);

      this.our_address = local;

      this.socket_control.getOutputStream().write(ApplanixControlMessages.correctionSourceIP(1));
      this.socket_control.getOutputStream().flush();
    }
    catch (IOException | RuntimeException ex)
    {
      close();
      throw ex;
    }

    // Set before the threads start so their while (running) loops are entered.
    this.running = true;

    this.thread_accept = new Thread(this::acceptLoop, "ApplanixCorrectionAccept");
    this.thread_accept.setDaemon(true);
    this.thread_accept.start();

    this.thread_control = new Thread(this::controlLoop, "ApplanixCorrectionControl");
    this.thread_control.setDaemon(true);
    this.thread_control.start();
  }

  // Runs from start() until close(): sends heartbeats on the control session
  // and keeps asking the unit to call back while it has not connected.
  private void controlLoop()
  {
    long next_heartbeat = System.currentTimeMillis() + HEARTBEAT_INTERVAL_MILLIS;
    int sequence = 2;

    try
    {
      while (this.running)
      {
        Thread.sleep(500);

        // Rechecked after the sleep so a close() during it does not lead to a write on a closing
        // socket.
        if (!this.running)
        {
          break;
        }

        OutputStream out = this.socket_control.getOutputStream();

        // Only close() resets this field to null, so once the first callback arrives no more
        // requests are sent, even if that connection later closes; heartbeats continue.
        if (this.socket_corrections == null)
        {
          long now = System.currentTimeMillis();

          if (now >= this.next_callback_request)
          {
            out.write(ApplanixControlMessages.callbackAddress(this.our_address, this.listen_port, sequence++));
            out.flush();

            this.next_callback_request = now + CALLBACK_REQUEST_INTERVAL_MILLIS;
            this.callback_requests++;

            // Log the first request and every tenth one after that.
            if (this.callback_requests == 1 || this.callback_requests % 10 == 0)
            {
              Logger.debug(logtag,
                  "Asked the POS LV to call " + this.our_address.getHostAddress() + ":" + this.listen_port + " (attempt " + this.callback_requests + ")");
            }
          }
        }

        if (System.currentTimeMillis() >= next_heartbeat)
        {
          out.write(ApplanixControlMessages.heartbeat(sequence++));
          out.flush();

          next_heartbeat = System.currentTimeMillis() + HEARTBEAT_INTERVAL_MILLIS;
        }
      }
    }
    catch (InterruptedException ignored)
    {
      Thread.currentThread().interrupt();
    }
    catch (Exception ex)
    {
      if (this.running)
      {
        Logger.error(logtag, "Control session to the POS LV ended: " + ex + ". Corrections will stop.");
      }
    }
  }

  // Calls in from the unit. Only one callback at a time: a new connection
  // replaces the old one.
  private void acceptLoop()
  {
    // accept() times out every 2000 ms, so running is rechecked at least that often.
    while (this.running)
    {
      try
      {
        Socket incoming = this.socket_listen.accept();

        // The new socket is published before the old one is closed, so senders see the old or the
        // new connection, never null in between.
        Socket previous = this.socket_corrections;
        this.socket_corrections = incoming;
        this.warned_no_connection = false;

        Logger.info(logtag, "POS LV called in from " + incoming.getRemoteSocketAddress() + ", corrections can flow");

        if (previous != null)
        {
          try
          {
            previous.close();
          }
          catch (Exception ignored)
          {
          }
        }
      }
      catch (SocketTimeoutException ignored)
      {
      }
      catch (Exception ex)
      {
        if (this.running)
        {
          Logger.warning(logtag, "Stopped accepting POS LV correction connections: " + ex);
        }

        break;
      }
    }
  }

  /**
   * Write raw correction bytes to the unit. Dropped, with a single warning,
   * while the unit is not connected.
   */
  public void sendCorrections(byte[] data, int offset, int length) throws IOException
  {
    // Read once so the check and the write use the same socket. If the accept thread swaps it in
    // between, writing to the closed old socket throws IOException to the caller.
    Socket socket = this.socket_corrections;

    if (socket == null || socket.isClosed())
    {
      if (!this.warned_no_connection)
      {
        this.warned_no_connection = true;
        Logger.warning(logtag, "Dropping corrections: the POS LV has not called in yet");
      }

      return;
    }

    synchronized (this.write_lock)
    {
      socket.getOutputStream().write(data, offset, length);
      socket.getOutputStream().flush();
      // Counted only after a successful flush. The += runs under the lock, so concurrent updates
      // are not lost.
      this.bytes_written += length;
    }
  }

  public boolean isConnected()
  {
    Socket socket = this.socket_corrections;
    return socket != null && !socket.isClosed();
  }

  /**
   * Each call returns a new view forwarding to sendCorrections. Closing the view leaves this
   * object running.
   */
  public IGPSEndpoint asEndpoint()
  {
    return new IGPSEndpoint()
    {
      @Override
      public void sendRaw(byte[] data, int offset, int length) throws IOException
      {
        sendCorrections(data, offset, length);
      }

      @Override
      public void close()
      {
        // The correction input is owned by the ApplanixDevice, the data
        // endpoint borrows it.
      }

      @Override
      public String getDisplayName()
      {
        return "Applanix correction input (" + unit_host + ":" + listen_port + ")";
      }

      @Override
      public String getId()
      {
        return "applanix_rtk_in";
      }
    };
  }

  @Override
  public void close()
  {
    // Cleared first so the threads treat the socket errors caused below as shutdown and log
    // nothing.
    this.running = false;

    try
    {
      if (this.socket_corrections != null)
      {
        this.socket_corrections.close();
      }
    }
    catch (Exception ignored)
    {
    }

    try
    {
      if (this.socket_listen != null)
      {
        this.socket_listen.close();
      }
    }
    catch (Exception ignored)
    {
    }

    try
    {
      if (this.socket_control != null)
      {
        this.socket_control.close();
      }
    }
    catch (Exception ignored)
    {
    }

    this.socket_corrections = null;
    this.socket_listen = null;
    this.socket_control = null;
  }

  public long getBytesWritten()
  {
    return this.bytes_written;
  }
}
