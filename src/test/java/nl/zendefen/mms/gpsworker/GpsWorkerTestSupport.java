/*
 * Helpers for the GPS worker tests: NMEA sentences with checksums, config files loaded as the app
 * loads them, a hub that records its calls, a loopback receiver and bounded waits.
 */
package nl.zendefen.mms.gpsworker;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nl.zendefen.core.utils.json.SerializableBase;
import nl.zendefen.mms.core.IHub;
import nl.zendefen.mms.core.IWorker;

/** Helpers for the GPS worker tests: config files, a recording hub, a loopback receiver, waits. */
public final class GpsWorkerTestSupport {

	public static final String GGA = nmea("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,");
	public static final String RMC = nmea("GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W");

	private GpsWorkerTestSupport() {
	}

	/** "$" + body + "*" + checksum + CRLF. */
	public static String nmea(String body) {
		int cs = 0;
		for (char c : body.toCharArray())
			cs ^= c;
		return String.format("$%s*%02X\r\n", body, cs);
	}

	/** Writes json to dir/name.json and loads it as the app does its worker configs. */
	public static <T extends SerializableBase> T loadConfig(File dir, String name, String json, Class<T> type) throws IOException {
		File file = new File(dir, name + ".json");
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		return SerializableBase.load(file.getPath(), type);
	}

	/** Text of the one file under root whose name ends with suffix, or "" while there is none. */
	public static String content(File root, String suffix) throws IOException {
		try (Stream<Path> files = Files.walk(root.toPath())) {
			List<Path> found = files.filter(p -> p.toString().endsWith(suffix)).collect(Collectors.toList());
			return found.size() == 1 ? new String(Files.readAllBytes(found.get(0)), StandardCharsets.US_ASCII) : "";
		}
	}

	/** A connected hub that records every call as {method name, args...}. */
	public static IHub recordingHub(List<Object[]> calls) {
		return (IHub) Proxy.newProxyInstance(IHub.class.getClassLoader(), new Class<?>[] { IHub.class }, (proxy, method, args) -> {
			Object[] call = new Object[1 + (args == null ? 0 : args.length)];
			call[0] = method.getName();
			if (args != null)
				System.arraycopy(args, 0, call, 1, args.length);
			calls.add(call);
			if (method.getReturnType() == boolean.class)
				return method.getName().equals("getIsConnected") || (method.getName().equals("equals") && proxy == args[0]);
			if (method.getReturnType() == int.class)
				return System.identityHashCode(proxy);
			return method.getReturnType() == String.class ? "hub" : null;
		});
	}

	public static List<Object[]> callsTo(List<Object[]> calls, String method) {
		List<Object[]> result = new CopyOnWriteArrayList<>();
		for (Object[] call : calls)
			if (call[0].equals(method))
				result.add(call);
		return result;
	}

	/** Runs the worker's loop on a thread of its own. */
	public static Thread start(IWorker worker) {
		Thread t = new Thread(() -> {
			try {
				worker.runWorker();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, "test-worker");
		t.setDaemon(true);
		t.start();
		return t;
	}

	public static void shutdown(IWorker worker, Thread thread) throws Exception {
		worker.stop();
		thread.join(5000);
		worker.deinit();
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("Timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/**
	 * A receiver (or caster) on 127.0.0.1 that sends each client its greeting once, then its data
	 * every 100 ms until closed.
	 */
	public static final class LoopbackReplayer implements AutoCloseable {
		private final ServerSocket server;
		private final List<Socket> clients = new CopyOnWriteArrayList<>();

		public LoopbackReplayer(String data) throws IOException {
			this("", data);
		}

		public LoopbackReplayer(String greeting, String data) throws IOException {
			server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			byte[] hello = greeting.getBytes(StandardCharsets.US_ASCII);
			byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
			Thread t = new Thread(() -> {
				try {
					while (true) {
						Socket client = server.accept();
						clients.add(client);
						Thread writer = new Thread(() -> {
							try (OutputStream out = client.getOutputStream()) {
								out.write(hello);
								while (true) {
									out.write(bytes);
									out.flush();
									Thread.sleep(100);
								}
							} catch (IOException | InterruptedException e) {
								// client or replayer closed
							}
						});
						writer.setDaemon(true);
						writer.start();
					}
				} catch (IOException e) {
					// closed
				}
			}, "replayer");
			t.setDaemon(true);
			t.start();
		}

		public int getPort() {
			return server.getLocalPort();
		}

		@Override
		public void close() throws IOException {
			server.close();
			for (Socket s : clients)
				s.close();
		}
	}
}
