/*
 * Test of the TCP saver: a failed connect leaves the file alone.
 */
package nl.zendefen.core.io.network.tcpsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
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

import nl.zendefen.core.io.network.Endpoint;

/**
 * Checks that ManagedTcpSaver.start cleans up after each kind of failure: a refused connection
 * must leave the output file untouched, and a failed file open must close the connection already
 * made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ManagedTcpSaverTest {
	private static final InetAddress LO = InetAddress.getLoopbackAddress();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void failedConnectLeavesTheFileAlone() throws Exception {
		// The file starts with three bytes; if start truncated it before the connect failed, the
		// size check at the end would fail.
		File out = tmp.newFile("keep.bin");
		Files.write(out.toPath(), new byte[] { 1, 2, 3 });
		int closedPort;
		// The probe socket is closed at once, so connecting to this port is expected to be
		// refused.
		try (ServerSocket probe = new ServerSocket(0, 1, LO)) { closedPort = probe.getLocalPort(); }
		ManagedTcpSaver saver = new ManagedTcpSaver();
		// With no endpoint and no output path set, start must throw IllegalStateException before
		// attempting anything.
		assertThrows(IllegalStateException.class, saver::start);
		saver.setEndpoint(new Endpoint("127.0.0.1", closedPort));
		saver.setOutputPath(out.getPath());
		assertThrows(IOException.class, saver::start);
		saver.close();
		assertEquals(3, Files.size(out.toPath()));
	}

	@Test
	public void failedFileOpenClosesTheConnection() throws Exception {
		// A plain file cannot act as a folder, so opening out.bin under it fails inside start.
		File notAFolder = tmp.newFile("plain");
		try (ServerSocket server = new ServerSocket(0, 1, LO)) {
			ManagedTcpSaver saver = new ManagedTcpSaver();
			saver.setEndpoint(new Endpoint("127.0.0.1", server.getLocalPort()));
			saver.setOutputPath(new File(notAFolder, "out.bin").getPath());
			assertThrows(IOException.class, saver::start);
			// Accepting succeeds after start has already failed, which shows the saver connected
			// before the file open failed.
			try (Socket peer = server.accept()) {
				peer.setSoTimeout(5000);
				// A read of -1 means end of stream: the saver closed its side of the connection
				// when the file could not be opened.
				assertEquals(-1, peer.getInputStream().read());
			}
		}
	}
}
