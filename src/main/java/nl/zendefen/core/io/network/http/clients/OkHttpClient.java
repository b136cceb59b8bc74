/*
 * IHttpClient over OkHttp. The OkHttp client is built once from HttpClientOptions: an optional
 * proxy (with Basic proxy authentication when a user name is set) and certificate pins from the
 * SSL options. Each request copies the headers, streams the request content as the body, and
 * returns the response wrapped in an OkHttpResponse.
 */
package nl.zendefen.core.io.network.http.clients;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Objects;

import nl.zendefen.core.io.Utils;
import nl.zendefen.core.io.network.http.core.connection.HTTPProxySettings;
import nl.zendefen.core.io.network.http.core.content.IRequestContent;
import nl.zendefen.core.io.network.http.core.headers.HttpHeader;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.io.network.http.interfaces.IHttpClient;
import nl.zendefen.core.io.network.http.interfaces.IHttpResponse;
import nl.zendefen.core.io.network.http.okhttp.OkHttpResponse;
import nl.zendefen.core.io.network.ssl.PinnedCertificates;
import nl.zendefen.core.io.network.ssl.SSLOptions;

import okhttp3.CertificatePinner;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class OkHttpClient implements IHttpClient {

    /** Proxy and SSL settings; the proxy is used only when proxy_enable is set. */
    public static class HttpClientOptions {
        /**
         * Public and false by default, so it must be set before the OkHttpClient constructor reads
         * it for the proxy to be used.
         */
        public boolean proxy_enable = false;
        public final HTTPProxySettings proxy;
        public final SSLOptions ssl;

        public HttpClientOptions(HTTPProxySettings proxy, SSLOptions ssl) {
            this.proxy = proxy;
            this.ssl = ssl;
        }
    }

    /**
     * Fully qualified because this class has the same simple name; built once and reused for every
     * request.
     */
    private final okhttp3.OkHttpClient client;

    public OkHttpClient(HttpClientOptions options) throws IOException {
        Objects.requireNonNull(options);
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

        if (options.proxy_enable && options.proxy != null) {
            HTTPProxySettings proxy = options.proxy;
            builder.proxy(proxy.toJavaProxy());
            if (proxy.getProxyUsername() != null) {
                // A null password becomes an empty one; the Basic credential is encoded once and
                // captured by the authenticator.
                String credential = Credentials.basic(proxy.getProxyUsername(), proxy.getProxyPassword() != null ? proxy.getProxyPassword() : "");
                // OkHttp calls this when the proxy answers 407; returning null makes that response
                // final instead of retrying.
                builder.proxyAuthenticator((route, response) -> {
                    // Give up when these credentials were already refused.
                    if (credential.equals(response.request().header("Proxy-Authorization"))) return null;
                    return response.request().newBuilder().header("Proxy-Authorization", credential).build();
                });
            }
        }

        // Without pins OkHttp keeps its default certificate checks; each entry pins its
        // certificate strings to its host pattern.
        if (options.ssl != null && !options.ssl.getPinnedCertificates().isEmpty()) {
            CertificatePinner.Builder pinner = new CertificatePinner.Builder();
            for (PinnedCertificates pins : options.ssl.getPinnedCertificates())
                pinner.add(pins.getPattern(), pins.getCertificates().toArray(new String[0]));
            builder.certificatePinner(pinner.build());
        }

        client = builder.build();
    }

    @Override
    public IHttpResponse performHttp(String method, URI uri, HttpHeaderCollection headers, IRequestContent content) throws IOException {
        Objects.requireNonNull(method);
        Objects.requireNonNull(uri);

        // addHeader keeps every value of a repeated header name rather than replacing earlier
        // ones.
        Request.Builder request = new Request.Builder().url(uri.toString());
        if (headers != null)
            for (HttpHeader h : headers) request.addHeader(h.name, h.value);

        RequestBody body = null;
        if (content != null) {
            body = new ContentBody(content);
            String disposition = content.getContentDisposition();
            // header() replaces any Content-Disposition already added from headers, so the
            // content's value wins.
            if (disposition != null && !disposition.isEmpty()) request.header("Content-Disposition", disposition);
        } else if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
            // OkHttp refuses these methods without a body, so they get an empty one.
            body = RequestBody.create(new byte[0], null);
        }
        // A null body is passed for methods without content other than POST, PUT and PATCH.
        request.method(method, body);

        // execute blocks until the response headers arrive; network failures surface as
        // IOException.
        return new OkHttpResponse(client.newCall(request.build()).execute());
    }

    /** Streams an IRequestContent; the caller closes the content. */
    private static class ContentBody extends RequestBody {
        private final IRequestContent content;

        ContentBody(IRequestContent content) {
            this.content = content;
        }

        @Override
        public MediaType contentType() {
            String type = content.getContentType();
            // MediaType.parse gives null for a string it cannot parse, so such a type sends no
            // Content-Type.
            return type != null ? MediaType.parse(type) : null;
        }

        @Override
        public long contentLength() {
            Long length = content.getContentLength();
            // -1 tells OkHttp the length is unknown, so the body is sent without a fixed
            // Content-Length.
            return length != null ? length : -1;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The stream is asked for each time OkHttp writes the body; a null stream fails the
            // request.
            InputStream stream = content.getContentStream();
            if (stream == null) throw new IOException("Request content has no stream");
            // copyStream closes neither stream; the sink belongs to OkHttp.
            Utils.copyStream(stream, sink.outputStream());
        }
    }
}
