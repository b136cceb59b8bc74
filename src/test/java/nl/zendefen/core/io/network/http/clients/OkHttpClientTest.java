/*
 * Tests of the HTTP client from its factory against a loopback server: JSON, headers and cookies
 * sent; unsupported proxy config refused.
 */
package nl.zendefen.core.io.network.http.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.io.Utils;
import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.io.network.http.ClientOptions;
import nl.zendefen.core.io.network.http.factories.HttpClientFactory;
import nl.zendefen.core.io.network.http.interfaces.IHttpResponse;
import nl.zendefen.core.utils.json.SerializableBase;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Runs a factory-built client against a MockWebServer on loopback. The server records every
 * request, so the test can check the method, path, headers, cookies and body exactly as they were
 * sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OkHttpClientTest {
	private MockWebServer server;

	@Before
	public void start() throws Exception {
		server = new MockWebServer();
		// Port 0 picks a free port, and the server is bound to loopback only.
		server.start(java.net.InetAddress.getLoopbackAddress(), 0);
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	@Test
	public void factoryClientSendsJsonHeadersAndCookies() throws Exception {
		HttpClientFactory factory = new HttpClientFactory();
		// The base URI ends in /api/, and request paths are expected to be resolved under it:
		// "/v1/endpoints?x=1" must arrive as "/api/v1/endpoints?x=1".
		factory.setBaseUri(server.url("/api/").uri());
		// Default headers set on the factory are expected on requests from the clients it creates;
		// X-Worker is checked on the recorded request below.
		factory.getDefaultHeaders().addHeader("X-Worker", "gps1");
		PresetHttpClientDecorator client = factory.createClient(new ClientOptions());

		server.enqueue(new MockResponse().setResponseCode(201).setHeader("Set-Cookie", "s=1").setBody("created"));
		try (IHttpResponse resp = client.performHttpJson("POST", "/v1/endpoints?x=1", null, new Endpoint("127.0.0.1", 5))) {
			assertEquals(201, resp.getResponseCode());
			assertFalse(resp.isBad());
			// The lookup uses the lower-case name while the server sent "Set-Cookie", so header
			// matching is expected to ignore case.
			assertEquals("s=1", resp.getResponseHeaders().getFirstOccurence("set-cookie").value);
			java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
			Utils.copyStream(resp.getContent(), body);
			assertEquals("created", body.toString());
		}
		RecordedRequest req = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("POST", req.getMethod());
		assertEquals("/api/v1/endpoints?x=1", req.getPath());
		assertEquals("gps1", req.getHeader("X-Worker"));
		// No caller sets a User-Agent, yet "Firefox" is expected on the request.
		assertEquals("Firefox", req.getHeader("User-Agent"));
		assertTrue(req.getHeader("Content-Type").startsWith("application/json"));
		Endpoint sent = SerializableBase.parseJson(req.getBody().readUtf8(), StandardCharsets.UTF_8, Endpoint.class);
		assertEquals("127.0.0.1:5", sent.toString());

		// Cookies set on the client go out with every later request, updated in place.
		client.updateCookie("a", "1");
		// The value "x y" is expected on the wire as "x+y".
		client.updateCookie("b", "x y");
		// Setting "a" a second time must replace its value instead of adding a second entry, so
		// the header reads "a=2; b=x+y".
		client.updateCookie("a", "2");
		server.enqueue(new MockResponse().setResponseCode(404));
		try (IHttpResponse resp = client.performHttp("GET", "/missing?q=a%26b%3D1", null, null)) {
			// A 404 must make isBad true, unlike the 201 above.
			assertTrue(resp.isBad());
		}
		req = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS);
		// An escaped '&' or '=' in the query stays escaped, so the server sees one parameter.
		assertEquals("/api/missing?q=a%26b%3D1", req.getPath());
		assertEquals("a=2; b=x+y", req.getHeader("Cookie"));
		// All cookies travel in exactly one Cookie header, not one header per cookie.
		assertEquals(1, req.getHeaders().values("Cookie").size());
	}

	@Test
	public void factoryRefusesUnsupportedProxyConfig() throws Exception {
		// Proxy options are parsed from JSON, as a config file would give them; the Automatic
		// proxy config type must make createClient throw UnsupportedOperationException.
		ClientOptions opts = SerializableBase.parseJson(
				"{\"connection\":{\"connection_type\":\"HTTPProxy\",\"proxy_settings\":{\"config_type\":\"Automatic\"}}}",
				StandardCharsets.UTF_8, ClientOptions.class);
		assertThrows(UnsupportedOperationException.class, () -> new HttpClientFactory().createClient(opts));
		// With null options and no base URI, createClient still succeeds, but the first request
		// throws IllegalStateException.
		PresetHttpClientDecorator noBase = new HttpClientFactory().createClient(null);
		assertThrows(IllegalStateException.class, () -> noBase.performHttp("GET", "/x", null, null));
	}
}
