/*
 * Builds IHttpClient instances backed by OkHttpClient from ClientOptions. It supports direct
 * connections and HTTP proxies configured as Manual, and throws for any other connection or proxy
 * setup. In createClient, createBaseClient first fills in default options. createClientInternal
 * then picks the variant, and createOkHttpClient passes any proxy through getFinalProxyOptions.
 * The result is wrapped in a PresetHttpClientDecorator that receives this factory's default
 * headers and base URI at creation time.
 */
package nl.zendefen.core.io.network.http.factories;

import java.net.URI;
import java.util.Objects;

import nl.zendefen.core.io.network.http.ClientOptions;
import nl.zendefen.core.io.network.http.clients.OkHttpClient;
import nl.zendefen.core.io.network.http.clients.PresetHttpClientDecorator;
import nl.zendefen.core.io.network.http.core.connection.ConnectionType;
import nl.zendefen.core.io.network.http.core.connection.HTTPConnectionSettings;
import nl.zendefen.core.io.network.http.core.connection.HTTPProxyConfigType;
import nl.zendefen.core.io.network.http.core.connection.HTTPProxySettings;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.io.network.http.interfaces.IHttpClient;
import nl.zendefen.core.io.network.ssl.SSLOptions;

public class HttpClientFactory {
	//region Variables
	private URI baseUri = null;
	/**
	 * getDefaultHeaders returns this same collection, so callers add headers to it directly before
	 * calling createClient.
	 */
	private HttpHeaderCollection defaultHeaders = new HttpHeaderCollection();
	//endregion

	//region Public Accessor
	public URI getBaseUri() {
		return baseUri;
	}

	public HttpHeaderCollection getDefaultHeaders() {
		return defaultHeaders;
	}

	public void setBaseUri(URI baseUri) {
		this.baseUri = baseUri;
	}
	//endregion

	//region Public Methods

	/**
	 * Applies and returns the final proxy options to use for this client. e.g. reads, validates & applies proxy configs to
	 * the provided settings when needed. 
	 * 
	 * @return The original abstract proxy options if this factory doesn't want to modify them.
	 */
	public HTTPProxySettings getFinalProxyOptions(HTTPProxySettings options) throws Exception {
		Objects.requireNonNull(options);
		
		HTTPProxyConfigType type = options.getConfigType();
		// Only Manual passes, and it is returned unchanged. Any other config type throws, and a
		// null type makes the switch itself throw a NullPointerException.
		switch (type) {
			case Manual: {
				return options;
			}
		
			default: {
				throw new IllegalArgumentException("HTTP proxy configuration type " + type + " not supported by base HttpClientFactory! Please use a specialized factory!");
			}
		}
	}

	/**
	 * Creates an OkHttpClient instance, and optionally adds proxy options to it.
	 */
	protected IHttpClient createOkHttpClient(SSLOptions options, HTTPProxySettings proxyOptions) throws Exception {
		// Retrieve the final proxy options
		if (proxyOptions != null) proxyOptions = getFinalProxyOptions(proxyOptions);

		// Create the HttpClient and ensure we enable support for proxies
		OkHttpClient.HttpClientOptions clientOptions = new OkHttpClient.HttpClientOptions(proxyOptions, options);
		// proxy_enable tracks whether proxy options were given, so the Direct path, which passes
		// null, leaves proxying off.
		clientOptions.proxy_enable = proxyOptions != null;

		return new OkHttpClient(clientOptions);
	}

	/**
	 * Creates the HttpClient instance for the provided client options.
	 */
	protected IHttpClient createClientInternal(ClientOptions options) throws Exception {
		Objects.requireNonNull(options);

		// Grab the current SSL & proxy settings
		SSLOptions sslOptions = options.getSSLOptions();
		HTTPConnectionSettings connSettings = options.getConnectionSettings();
		ConnectionType connType = connSettings.getConnectionType();
		HTTPProxySettings proxySettings = null;
		
		// Grab the HTTP proxy settings, if enabled
		switch (connType) {
			case HTTPProxy: {
				proxySettings = connSettings.getProxySettings(); 
				// Manual is checked here, and again inside getFinalProxyOptions when
				// createOkHttpClient runs.
				HTTPProxyConfigType proxyCfg = proxySettings.getConfigType();
				
				switch (proxyCfg) {
					case Manual: { // The only supported one by the base implementation...
						return createOkHttpClient(sslOptions, proxySettings);
					}
				
					default: {
						throw new UnsupportedOperationException("The base HttpClientFactory does not support proxy settings other than Manual! Please use a specialized factory for this!");
					}
				}				
			}

			case Direct: {
				// Direct connections pass null proxy settings, which skips getFinalProxyOptions
				// entirely.
				return createOkHttpClient(sslOptions, null);
			}

			default: {
				throw new UnsupportedOperationException("The base HttpClientFactory does not support creating HTTP clients of type " + connType.name() + "! Please use a specialized factory for this!");
			}
		}
	}

	public IHttpClient createBaseClient(ClientOptions options) throws Exception {
		// Null options become a default ClientOptions, so createClientInternal always gets a
		// non-null value on this path.
		if (options == null) options = new ClientOptions();
		return createClientInternal(options);		
	}
	
	/**
	 * Creates a new PresetHttpClientDecorator wrapped client instance, using this factory's
	 * current default headers, base URI and the proxy settings of the given options.
	 * 
	 * @return A new IHttpClient with the default headers, base URI and currently active proxy settings (if any).
	 */
	public PresetHttpClientDecorator createClient(ClientOptions options) throws Exception {
		IHttpClient baseClient = createBaseClient(options);
		// In this class createBaseClient either returns a client or throws. This check turns a
		// null from an overriding method into an explicit failure.
		if (baseClient == null) {
			throw new Exception("Failed to create base HTTP client!");
		}

		PresetHttpClientDecorator client = new PresetHttpClientDecorator(baseClient);
		client.getDefaultHeaders().addAll(defaultHeaders);
		// The base URI is set only when it is non-null, so otherwise the decorator keeps its own
		// default.
		if (baseUri != null)
			client.setBaseUri(baseUri);

		return client;
	}

	//endregion
}
