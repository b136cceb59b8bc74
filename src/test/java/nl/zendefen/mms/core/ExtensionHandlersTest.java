/*
 * Tests of HubBase's PTZ, RTK proxy and HTTP proxy handlers for a worker that offers them.
 */
package nl.zendefen.mms.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.io.network.http.core.content.ByteArrayContent;
import nl.zendefen.core.io.network.http.core.content.IRequestContent;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.io.network.http.interfaces.IHttpResponse;
import nl.zendefen.mms.MMSHttpProxyClient;
import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZSpeed;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationResponseArguments;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.DataMessage;
import nl.zendefen.mms.core.protocol.enums.MMSCapability;
import nl.zendefen.mms.core.protocol.enums.rtk_proxy.RTKProxyConfigurationResponseStatus;
import nl.zendefen.mms.core.workerextensions.http.IHttpProxyProvider;
import nl.zendefen.mms.core.workerextensions.ptz.IPTZNode;
import nl.zendefen.mms.core.workerextensions.ptz.PTZController;
import nl.zendefen.mms.core.workerextensions.rtk.IMMSRTKProxyProviderExtension;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExtensionHandlersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Ordered record of every call that the fake worker and the PTZ node receive. Each test
	 * compares it as a whole list.
	 */
	private final List<String> seen = new ArrayList<>();
	/**
	 * One controller per test instance; the worker returns it, so nodes registered here are the
	 * ones the hub reaches.
	 */
	private final PTZController ptz = new PTZController();
	private LoopbackHub hub;

	/**
	 * Inner class so it can reach tmp, seen and ptz. It answers as worker cam1 and provides both
	 * the RTK and the HTTP proxy extension itself.
	 */
	private class OfferingWorker extends WorkerFixture implements IMMSRTKProxyProviderExtension, IHttpProxyProvider {
		OfferingWorker() throws Exception {
			super(WorkerFixture.config("cam1", tmp.getRoot()));
		}

		@Override
		public Set<MMSCapability> getProtocolCapabilities() {
			return EnumSet.of(MMSCapability.RTKPassthrough, MMSCapability.HTTPProxy);
		}

		@Override
		public PTZController getPTZController() {
			return ptz;
		}

		@Override
		public IMMSRTKProxyProviderExtension getRTKProxyProviderExtension() {
			return this;
		}

		@Override
		public IHttpProxyProvider getHttpProxyExtension() {
			return this;
		}

		@Override
		public ConfigurationResponseArguments requestRTKSubscription(ConfigurationRequestParameters request) throws Exception {
			// A sender id of "bad" makes the subscription throw. The hub must still answer that
			// request, with an error status.
			if("bad".equals(request.getSenderId())) throw new Exception("no corrections");
			ConfigurationResponseArguments ok = new ConfigurationResponseArguments("x", "y");
			ok.setStatus(RTKProxyConfigurationResponseStatus.OK);
			return ok;
		}

		@Override
		public void pushGPSData(DataMessage data) {
			seen.add("gps " + data.getSenderId());
		}

		@Override
		public IHttpResponse obtainHttpResponse(String method, URI url, HttpHeaderCollection headers, IRequestContent content) throws Exception {
			// Records the method, the URL and, when there is a body, the body as ASCII text. A
			// null content adds nothing.
			seen.add(method + " " + url + (content == null ? "" : " " + new String(content.getContentStream().readAllBytes(), StandardCharsets.US_ASCII)));
			// Every proxied request is answered 200 OK with the two-byte body "hi".
			return new IHttpResponse() {
				public URI getResponseUrl() { return url; }
				public int getResponseCode() { return 200; }
				public String getResponseMessage() { return "OK"; }
				public InputStream getContent() { return new ByteArrayInputStream(new byte[] { 'h', 'i' }); }
				public HttpHeaderCollection getResponseHeaders() { return new HttpHeaderCollection(); }
				public void close() { }
			};
		}
	}

	@After
	public void tearDown() {
		// hub stays null when a test fails before creating it.
		if(hub != null) hub.disconnect();
	}

	@Test
	public void ptzMovesReachTheNodeNormalized() throws Exception {
		ptz.registerNode(new IPTZNode() {
			public String getToken() { return "n1"; }
			public void moveAbsolute(PTZPosition p, PTZSpeed s) { seen.add("abs " + p.getX() + " " + p.getY() + " " + s.getX()); }
			public void moveRelative(PTZPosition p, PTZSpeed s) { seen.add("rel " + p.getX()); }
			public void moveContinuous(PTZSpeed s) { seen.add("cont " + s.getZoom()); }
			public void moveStop() { seen.add("stop"); }
		});
		hub = new LoopbackHub(new OfferingWorker());
		// The y coordinate arrives as the string "400" and must still be read as a number.
		hub.handleIncomingEvent("/ptz", "move_absolute", WorkerHubTest.map("node_token", "n1",
				"position", WorkerHubTest.map("x", -30, "y", "400"), "speed", WorkerHubTest.map("x", 2.5)));
		hub.handleIncomingEvent("/ptz", "move_relative", WorkerHubTest.map("node_token", "n1", "translation", WorkerHubTest.map("x", -30)));
		hub.handleIncomingEvent("/ptz", "move_continuous", WorkerHubTest.map("node_token", "n1", "speed", WorkerHubTest.map("zoom", -3)));
		hub.handleIncomingEvent("/ptz", "stop", WorkerHubTest.map("node_token", "n1"));
		// Token n2 has no registered node, so this stop reaches nothing and records nothing.
		hub.handleIncomingEvent("/ptz", "stop", WorkerHubTest.map("node_token", "n2"));
		// The expected values show the normalisation: absolute x -30 becomes 330 and y 400 becomes
		// 40, both brought into 0 to 360. Speed 2.5 is capped at 1 and zoom speed -3 at -1, while
		// a relative translation of -30 passes unchanged.
		assertEquals(List.of("abs 330.0 40.0 1.0", "rel -30.0", "cont -1.0", "stop"), seen);
	}

	@Test
	public void rtkSubscriptionsAreAlwaysAnswered() throws Exception {
		hub = new LoopbackHub(new OfferingWorker());
		// gps2 asks cam1 for corrections. The second request comes from the "bad" sender, whose
		// handler throws.
		hub.deliver("rtk_configure_req", WorkerHubTest.map("source_id", "gps2", "destination_id", "cam1"));
		hub.deliver("rtk_configure_req", WorkerHubTest.map("source_id", "bad", "destination_id", "cam1"));
		hub.deliver("rtk_send_gps_data", WorkerHubTest.map("source_id", "gps2"));
		Map<String, Object> ok = hub.sent("rtk_configure_resp").get(0).map();
		// The response swaps the ids: cam1 is its source and the asking worker gps2 its
		// destination, with status OK.
		assertEquals(List.of("cam1", "gps2", "OK"), List.of(ok.get("source_id"), ok.get("destination_id"), ok.get("status")));
		Map<String, Object> err = hub.sent("rtk_configure_resp").get(1).map();
		// The throwing request is still answered, addressed back to "bad" with status
		// Error_Exception.
		assertEquals(List.of("bad", "Error_Exception"), List.of(err.get("destination_id"), err.get("status")));
		// GPS data reaches pushGPSData with source_id as its sender id. The configure requests add
		// no entries.
		assertEquals(List.of("gps gps2"), seen);
	}

	@Test
	public void httpRequestsAreProxiedBothWays() throws Exception {
		hub = new LoopbackHub(new OfferingWorker());
		// a body travels as a JSON list of numbers
		hub.deliver("http_request", WorkerHubTest.map("method", "POST", "uri", "http://127.0.0.1/status", "headers", List.of(), "body", List.of(111, 110), "src_worker_id", "gps2"));
		assertEquals(List.of("POST http://127.0.0.1/status on"), seen);
		Map<String, Object> answer = hub.sent("http_response").get(0).map();
		// The answer goes back to the requesting worker, gps2, with the status the provider
		// returned.
		assertEquals(List.of("gps2", 200), List.of(answer.get("dst_worker_id"), answer.get("status")));

		// This worker asks another one; the answer addressed to it ends the wait
		MMSHttpProxyClient client = new MMSHttpProxyClient(hub, 5000);
		List<Integer> codes = new ArrayList<>();
		Thread asker = new Thread(() -> {
			try (IHttpResponse r = client.performHttp("GET", URI.create("http://127.0.0.1/x"), new HttpHeaderCollection(), null)) {
				codes.add(r.getResponseCode());
			} catch(Exception e) {
				// An exception here only ends the thread; the test then fails because codes stays
				// empty.
				throw new RuntimeException(e);
			}
		});
		asker.start();
		// Waits for the outgoing request, so the response is delivered only after the client is
		// already waiting for it.
		hub.await("http_request", 1);
		hub.deliver("http_response", WorkerHubTest.map("dst_worker_id", "cam1", "status", 204, "message", "No Content", "url", "http://127.0.0.1/x"));
		// join has a limit, so a client that never wakes leaves codes empty and fails the
		// assertion instead of hanging the test.
		asker.join(5000);
		assertEquals(List.of(204), codes);
	}

	@Test
	public void aProxiedRequestWithABodyButNoHeadersGoesOutWithItsContentHeaders() throws Exception {
		hub = new LoopbackHub(new OfferingWorker());
		MMSHttpProxyClient client = new MMSHttpProxyClient(hub, 5000);
		List<Integer> codes = new ArrayList<>();
		Thread asker = new Thread(() -> {
			// Null headers with a two-byte body: the client must still produce headers that
			// describe the content.
			try (IHttpResponse r = client.performHttp("POST", URI.create("http://127.0.0.1/x"), null, new ByteArrayContent(new byte[] { 'o', 'n' }))) {
				codes.add(r.getResponseCode());
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		});
		asker.start();
		HttpProxyRequestParameters request = new HttpProxyRequestParameters(hub.await("http_request", 1).map());
		// The generated headers describe the body, giving its default type and its length of 2
		// bytes, in this order.
		assertEquals(List.of("Content-Type: application/octet-stream", "Content-Length: 2"), request.getRequestHeaders());
		assertEquals("on", new String(request.getRequestBody(), StandardCharsets.US_ASCII));
		hub.deliver("http_response", WorkerHubTest.map("dst_worker_id", "cam1", "status", 204, "message", "No Content", "url", "http://127.0.0.1/x"));
		asker.join(5000);
		assertEquals(List.of(204), codes);
	}

	/**
	 * The timeout stops the test if waiting for the slot deadlocks.
	 */
	@Test(timeout = 20000)
	public void aRequestWaitingForTheSlotIsSentWhenTheFirstIsAnswered() throws Exception {
		hub = new LoopbackHub(new OfferingWorker());
		MMSHttpProxyClient client = new MMSHttpProxyClient(hub, 5000);
		// Both asker threads add to this list, so it must be thread-safe.
		List<Integer> codes = new CopyOnWriteArrayList<>();
		Thread first = asker(client, "http://127.0.0.1/a", codes);
		first.start();
		hub.await("http_request", 1);
		Thread second = asker(client, "http://127.0.0.1/b", codes);
		second.start();
		// the second request waits for the slot while the first one is still out
		while(second.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);
		// Answering /a frees the slot; only then may /b go out.
		hub.deliver("http_response", WorkerHubTest.map("dst_worker_id", "cam1", "status", 204, "message", "No Content", "url", "http://127.0.0.1/a"));
		first.join(5000);
		// The second http_request sent is for /b, showing that the waiting request went out once
		// the slot was freed.
		assertEquals("http://127.0.0.1/b", new HttpProxyRequestParameters(hub.await("http_request", 2).map()).getUrlString());
		hub.deliver("http_response", WorkerHubTest.map("dst_worker_id", "cam1", "status", 200, "message", "OK", "url", "http://127.0.0.1/b"));
		second.join(5000);
		// Codes arrive in answer order: 204 for /a, then 200 for /b.
		assertEquals(List.of(204, 200), codes);
	}

	/**
	 * Builds, without starting it, a thread that sends one GET for url and adds the response's
	 * status code to codes.
	 */
	private static Thread asker(MMSHttpProxyClient client, String url, List<Integer> codes) {
		return new Thread(() -> {
			try (IHttpResponse r = client.performHttp("GET", URI.create(url), new HttpHeaderCollection(), null)) {
				codes.add(r.getResponseCode());
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
