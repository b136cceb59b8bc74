/*
 * Tests of the TCP saver: everything the endpoint sends is saved; a failed connect leaves the file
 * alone.
 */
package nl.zendefen.core.io.network.tcpsaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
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

import nl.zendefen.core.io.network.Endpoint;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ManagedTcpSaverTest {
	private static final InetAddress LO = InetAddress.getLoopbackAddress();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savesEverythingTheEndpointSends() throws Exception {
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		File out = new File(tmp.getRoot(), "sub/icom.bin");
		try (ServerSocket server = new ServerSocket(0, 1, LO); ITcpSaver saver = new ManagedTcpSaver(1024)) {
			server.setSoTimeout(5000);
			saver.setEndpoint(new Endpoint("127.0.0.1", server.getLocalPort()));
			saver.setOutputPath(out.getPath());
			saver.start();
			try (Socket peer = server.accept(); OutputStream os = peer.getOutputStream()) {
				assertTrue(saver.getIsRunning());
				assertThrows(IllegalStateException.class, () -> saver.setOutputPath("other.bin"));
				os.write(data);
			}
			// The peer closed: the copy loop ends by itself.
			long deadline = System.currentTimeMillis() + 5000;
			while (saver.getIsRunning() && System.currentTimeMillis() < deadline) Thread.sleep(10);
			assertFalse(saver.getIsRunning());
			saver.stop();
		}
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void failedConnectLeavesTheFileAlone() throws Exception {
		File out = tmp.newFile("keep.bin");
		Files.write(out.toPath(), new byte[] { 1, 2, 3 });
		int closedPort;
		try (ServerSocket probe = new ServerSocket(0, 1, LO)) { closedPort = probe.getLocalPort(); }
		ManagedTcpSaver saver = new ManagedTcpSaver();
		assertThrows(IllegalStateException.class, saver::start);
		saver.setEndpoint(new Endpoint("127.0.0.1", closedPort));
		saver.setOutputPath(out.getPath());
		assertThrows(IOException.class, saver::start);
		saver.close();
		assertEquals(3, Files.size(out.toPath()));
	}
}
