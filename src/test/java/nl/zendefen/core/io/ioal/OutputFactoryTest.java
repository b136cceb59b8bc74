/*
 * Tests of the output factory: NMEA to a file and TCP; TCP listen serving on after a client
 * leaves; bad options refused.
 */
package nl.zendefen.core.io.ioal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.io.ioal.OutputOptions.OutputType;

/**
 * Exercises OutputFactory through real loopback sockets and a temporary folder, so each test
 * checks the bytes that actually arrive at the file or at the peer socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OutputFactoryTest {
	/**
	 * A complete GGA sentence with its CRLF ending; the TCP check compares against GGA.trim()
	 * because readLine drops the line terminator.
	 */
	private static final String GGA = "$GPGGA,120000.00,5200.0000,N,00500.0000,E,1,08,1.0,0.0,M,0.0,M,,*6B\r\n";
	/**
	 * Every socket in these tests binds or connects here, so no traffic leaves the machine.
	 */
	private static final InetAddress LO = InetAddress.getLoopbackAddress();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void nmeaGoesToFileAndTcp() throws Exception {
		OutputFactory factory = new OutputFactory();
		File file = new File(tmp.getRoot(), "nmea.txt");
		// The try-with-resources block closes the output before the file is read back, so the
		// assertion sees everything that was written.
		try (OutputStream out = factory.createOutput(new OutputOptions(OutputType.FilePath, file.getPath()))) {
			out.write(GGA.getBytes());
		}
		assertEquals(GGA, new String(Files.readAllBytes(file.toPath())));

		// Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
		// connection the factory makes; the 5000 ms timeout makes accept fail instead of hanging
		// if the factory never connects.
		try (ServerSocket server = new ServerSocket(0, 1, LO)) {
			server.setSoTimeout(5000);
			try (OutputStream out = factory.createOutput(new OutputOptions(OutputType.TcpConnect, "127.0.0.1:" + server.getLocalPort()));
				 Socket peer = server.accept()) {
				out.write(GGA.getBytes());
				peer.setSoTimeout(5000);
				assertEquals(GGA.trim(), new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
			}
		}
	}

	@Test
	public void tcpListenKeepsServingAfterAClientLeaves() throws Exception {
		int port;
		// The probe learns a free port and closes at once, so the TcpListen output can bind that
		// same port itself.
		try (ServerSocket probe = new ServerSocket(0, 1, LO)) { port = probe.getLocalPort(); }
		try (OutputStream out = new OutputFactory().createOutput(new OutputOptions(OutputType.TcpListen, "127.0.0.1:" + port));
			 Socket stays = new Socket(LO, port)) {
			Socket leaves = new Socket(LO, port);
			stays.setSoTimeout(5000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(stays.getInputStream()));
			// Write until both clients are accepted and receiving (bounded), then drop one.
			long deadline = System.currentTimeMillis() + 5000;
			// Keeps writing until each client has data waiting, which shows that the listener has
			// accepted both clients and that writes reach both of them; the deadline caps the wait
			// at five seconds.
			while ((leaves.getInputStream().available() == 0 || stays.getInputStream().available() == 0)
					&& System.currentTimeMillis() < deadline) {
				out.write("sync\n".getBytes());
				Thread.sleep(10);
			}
			// One client drops out mid-stream; the twenty writes that follow must still reach the
			// remaining client, and the closed socket must not break the output.
			leaves.close();
			for (int i = 0; i < 20; i++) { out.write(("line" + i + "\n").getBytes()); Thread.sleep(5); }
			String line;
			// Skips any sync lines left over from the loop above; the first other line must be
			// line0, so no write made after the close was lost.
			while ((line = reader.readLine()).equals("sync")) { }
			assertEquals("line0", line);
			for (int i = 1; i < 20; i++) assertEquals("line" + i, reader.readLine());
		}
		// Closing the output stops listening.
		assertThrows(IOException.class, () -> new Socket(LO, port).close());
	}

	@Test
	public void badOptionsAreRefused() {
		OutputFactory factory = new OutputFactory();
		// Default options with a type but no target. Each of the three cases must be refused with
		// IllegalArgumentException: Udp with no address, FileDescriptor named "stdin", and a Udp
		// target without a port.
		OutputOptions noTarget = new OutputOptions();
		noTarget.setType(OutputType.Udp);
		assertThrows(IllegalArgumentException.class, () -> factory.createOutput(noTarget));
		assertThrows(IllegalArgumentException.class, () -> factory.createOutput(new OutputOptions(OutputType.FileDescriptor, "stdin")));
		assertThrows(IllegalArgumentException.class, () -> factory.createOutput(new OutputOptions(OutputType.Udp, "no-port")));
	}
}
