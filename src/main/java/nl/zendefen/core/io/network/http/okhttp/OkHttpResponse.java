/*
 * Adapts an OkHttp Response to IHttpResponse. Headers are copied once into an HttpHeaderCollection
 * in the constructor. The body is wrapped in a BufferedSourceStream on the first getContent call,
 * and that same stream is returned afterwards. close shuts the stream, then closes the response
 * only once, guarded by responseDisposed.
 */
package nl.zendefen.core.io.network.http.okhttp;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.io.network.http.interfaces.IHttpResponse;
import nl.zendefen.core.io.streams.input.okhttp.BufferedSourceStream;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

public class OkHttpResponse implements IHttpResponse {
	//region Variables
	/**
	 * The original response.
	 */
	private Response response;

	/**
	 * The response headers.
	 */
	private final HttpHeaderCollection headers;

	/**
	 * A wrapping InputStream for the response data.
	 */
	private BufferedSourceStream contentStream;

	private boolean responseDisposed = false;
	//endregion

	// region Construction

	/**
	 * Creates a new HTTP response from the provided OkHttp response instance.
	 */
	public OkHttpResponse(Response response) {
		this.response = Objects.requireNonNull(response);

		// Create the headers instance
		this.headers = new HttpHeaderCollection();
		Headers responseHeaders = response.headers();
		// Iterating by index keeps repeated header names, such as two Set-Cookie lines, as
		// separate addHeader calls in their original order.
		for (int i = 0, count = responseHeaders.size(); i < count; i++) {
			String key = responseHeaders.name(i);
			String value = responseHeaders.value(i);
			this.headers.addHeader(key, value);
		}
	}

	// endregion

	// region Getters

	@Override
	public URI getResponseUrl() {
		try {
			// Checked URISyntaxException is rethrown unchecked because this method declares no
			// checked exceptions.
			return this.response.request().url().url().toURI();
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int getResponseCode() {
		return this.response.code();
	}

	@Override
	public String getResponseMessage() {
		return this.response.message();
	}

	/**
	 * Returns an InputStream for the response data.
	 */
	@Override
	public InputStream getContent() {
		if (this.response == null || this.responseDisposed)
			throw new IllegalStateException("This OkHttpResponse has already been closed!");

		if (this.contentStream == null) {
			ResponseBody body = this.response.body();
			// A missing body or source yields null and caches nothing, so each later call checks
			// again.
			if (body == null)
				return null;

			BufferedSource source = body.source();
			if (source == null)
				return null;

			// The stream is cached so repeated calls share one stream and its read position.
			this.contentStream = new BufferedSourceStream(source, true);
		}

		return this.contentStream;
	}
	
	@Override
	public HttpHeaderCollection getResponseHeaders() {
		return this.headers;
	}
	//endregion
	
	//region Lifecycle
	@Override
	public void close() throws Exception {
		if (this.contentStream != null) {
			this.contentStream.close();
		}

		this.contentStream = null;

		// responseDisposed makes a second close skip response.close(). The stream step also does
		// nothing then, since contentStream is already null.
		if (this.response != null && !this.responseDisposed) {
			this.response.close();
			this.responseDisposed = true;
		}
	}

	//endregion
}
