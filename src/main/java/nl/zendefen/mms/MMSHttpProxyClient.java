/*
 * Performs HTTP requests by relaying them through an MMS hub HTTP proxy extension instead of
 * opening a connection itself. performHttp packs the method, URL, headers and fully read request
 * body into one HttpProxyRequestParameters. It passes that to requestHTTPSync with the configured
 * time limit and wraps the reply in the private response class. The worker id and time limit are
 * mutable fields read on every call, so setters affect only later requests. A missing worker id is
 * only logged, while a null reply is raised as an IOException.
 */
package nl.zendefen.mms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.Utils;
import nl.zendefen.core.io.network.http.core.content.IRequestContent;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.io.network.http.interfaces.IHttpClient;
import nl.zendefen.core.io.network.http.interfaces.IHttpResponse;
import nl.zendefen.mms.core.hubextensions.IHubHTTPProxyExtension;
import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyResponseParameters;

public class MMSHttpProxyClient implements IHttpClient {
    /** Tag for logging */
    private static final String logtag = "MMSHttpProxyClient";

    /**
     * Destination worker for proxied requests; null or empty means requests go out without one.
     */
    private String proxy_worker_id;
    private final IHubHTTPProxyExtension proxy;

    /**
     * Time limit handed to requestHTTPSync for each request; it starts at the constructor's
     * default and is quoted in the timeout message.
     */
    private long ttl_millis;

    public MMSHttpProxyClient(IHubHTTPProxyExtension mmshubHttpProxy, long default_timeout_millis) {
        proxy = Objects.requireNonNull(mmshubHttpProxy);
        ttl_millis = default_timeout_millis;
    }

    @Override
    public IHttpResponse performHttp(
            String method,
            URI url,
            HttpHeaderCollection headers,
            IRequestContent content
    ) throws IOException {
        Objects.requireNonNull(method);
        Objects.requireNonNull(url);

        HttpProxyRequestParameters req = new HttpProxyRequestParameters(new HashMap<>());
        {
            /* Starting URL and METHOD */
            req.setMethod(method);
            req.setUrl(url.toString());

            /* Setting worker id if set */
            if (proxy_worker_id != null && !proxy_worker_id.isEmpty()) {
                req.setDestinationWorkerId(proxy_worker_id);
            } else {
                Logger.warning(logtag, "No remote proxy worker id configured! Request may not be processed by MMS");
            }

            if (content != null) {
                /* Create a copy of the incoming headers so we can update the content headers from the IRequestContent */
                headers = headers != null ? headers.copy() : new HttpHeaderCollection();

                String cdisp = content.getContentDisposition();
                String ctype = content.getContentType();
                long clength = content.getContentLength();

                if (cdisp != null && !cdisp.isEmpty()) {
                    headers.updateHeader("Content-Disposition", cdisp);
                }

                if (ctype != null && !ctype.isEmpty()) {
                    headers.updateHeader("Content-Type", ctype);
                }

                // A negative length is taken as unknown and adds no Content-Length, while a length
                // of 0 still yields the header value "0".
                if (clength >= 0) {
                    headers.updateHeader("Content-Length", Long.toString(clength));
                }
            }

            /* Adding request headers */
            if (headers != null) {
                // Each header entry becomes one line through its toString, in the order the
                // collection streams them.
                List<String> req_headers = headers.stream().map((e) -> {
                    return e.toString();
                }).collect(Collectors.toList());
                req.setRequestHeaders(req_headers);
            }

            /* If there is available request content, process it and add it to the request too */
            if (content != null) {
                /* The request content is closed after use; non-I/O failures are wrapped */
                try (IRequestContent req_content = content) {
                    // The whole request body is copied into memory and sent as one byte array.
                    try (ByteArrayOutputStream ms = new ByteArrayOutputStream()) {
                        try (InputStream s = req_content.getContentStream()) {
                            Utils.copyStream(s, ms);
                            req.setRequestBody(ms.toByteArray());
                        }
                    }
                } catch (IOException e) {
                    // I/O failures pass through unchanged, while any other exception is wrapped in
                    // an unchecked RuntimeException.
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /* Send request through proxy */
        HttpProxyResponseParameters resp = proxy.requestHTTPSync(req, ttl_millis);
        // A null reply means no response arrived within ttl_millis; with 5000, for example, the
        // message ends "after 5000 milliseconds".
        if (resp == null) {
            throw new IOException("Timed out waiting for MMS HTTP response after " + ttl_millis + " milliseconds");
        }

        /* Translate returned response to local IHttpResponse format and return result */
        return new MMSHttpProxyResponse(resp);
    }

    public String getProxyWorkerId() {
        return proxy_worker_id;
    }

    public long getTTLMillis() {
        return ttl_millis;
    }

    public void setProxyWorkerId(String worker_id) {
        this.proxy_worker_id = worker_id;
    }

    public void setTTLMillis(long timeout_millis) {
        ttl_millis = timeout_millis;
    }

    /**
     * IHttpResponse implementation for the result obtained when running HTTP
     * requests through the MMS HTTP proxy.
     */
    private static class MMSHttpProxyResponse implements IHttpResponse {

        private final HttpProxyResponseParameters params;

        private final URI resp_uri;
        private final int resp_code;
        private final String resp_msg;

        /**
         * Stays null when the proxy reply carries no headers, so getResponseHeaders can return
         * null.
         */
        private HttpHeaderCollection resp_headers;
        private byte[] resp_content;

        /**
         * Creates a new proxied IHttpResponse implementation with the state
         * obtained when requesting via the MMS HTTP proxy.
         *
         * @param parameters response parameters from MMS to use
         */
        public MMSHttpProxyResponse(HttpProxyResponseParameters parameters) {
            params = Objects.requireNonNull(parameters);

            // URI.create throws IllegalArgumentException if the URL string returned by the proxy
            // is not a valid URI.
            resp_uri = URI.create(parameters.getUrl());
            resp_code = parameters.getCode();
            resp_msg = parameters.getMessage();

            if (parameters.hasHeaders()) {
                this.resp_headers = HttpHeaderCollection.fromLines(parameters.getHeaderStrings());
            }

            if (parameters.hasContent()) {
                this.resp_content = params.getContent();
            } else {
                // An empty array stands in for missing content, so getContent always yields a
                // readable, possibly empty, stream.
                this.resp_content = new byte[0];
            }
        }

        @Override
        public InputStream getContent() {
            // A fresh stream over the stored bytes on every call lets the body be read more than
            // once.
            return new ByteArrayInputStream(resp_content);
        }

        @Override
        public void close() throws Exception {
            /* Nothing to do here but needs to be implemented in case using
               classes "try-with-resource" the class instead of the input-
               stream returned from getContent()
             */
        }

        @Override
        public int getResponseCode() {
            return resp_code;
        }

        @Override
        public HttpHeaderCollection getResponseHeaders() {
            return resp_headers;
        }

        @Override
        public String getResponseMessage() {
            return resp_msg;
        }

        @Override
        public URI getResponseUrl() {
            return resp_uri;
        }

    }

}
