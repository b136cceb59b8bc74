/*
 * A decorator that wraps another IHttpClient and adds the same default headers to every request,
 * plus optional resolution of relative paths against a configured base URI. Every overload ends in
 * performHttp(String, URI, ...), which merges the headers and passes the request to the wrapped
 * client. The relative-path overloads need setBaseUri to have been called first, and the JSON
 * overloads wrap their data in JsonContent before reaching the same path. The default header
 * collection is shared by all calls and is exposed through getDefaultHeaders.
 */
package nl.zendefen.core.io.network.http.clients;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import nl.zendefen.core.io.network.http.URIBuilder;
import nl.zendefen.core.io.network.http.core.content.IRequestContent;
import nl.zendefen.core.io.network.http.core.content.JsonContent;
import nl.zendefen.core.io.network.http.core.cookies.Cookie;
import nl.zendefen.core.io.network.http.core.cookies.CookieCollection;
import nl.zendefen.core.io.network.http.core.headers.HttpHeader;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.io.network.http.interfaces.IHttpClient;
import nl.zendefen.core.io.network.http.interfaces.IHttpResponse;
import nl.zendefen.core.utils.Text;
import nl.zendefen.core.utils.json.SerializableBase;

/** A simple http client decorator that enables you to set a few default headers. */
public class PresetHttpClientDecorator implements IHttpClient{
    
    private static final String logtag = "PresetHttpClientDecorator";
    
    private final IHttpClient client;
    
    private URI baseUri;
    
    public PresetHttpClientDecorator(IHttpClient client){
        Objects.requireNonNull(client);
        this.client = client;
    }
    
    private final HttpHeaderCollection defaultHeaders = new HttpHeaderCollection();
    
    @Override
    public IHttpResponse performHttp(String method, URI uri, HttpHeaderCollection headers, IRequestContent body) throws IOException{
        Objects.requireNonNull(method);
        Objects.requireNonNull(uri);
        
        // The defaults are copied so that per-call headers and the filled-in User-Agent and Host
        // never build up in defaultHeaders between requests.
        HttpHeaderCollection hdrs = defaultHeaders.copy();
        if(headers != null){
            hdrs.addAll(headers);
        }
        
        // Add the basic headers just in case they haven't been set yet.
        if(!hdrs.contains("User-Agent")){
            hdrs.addHeader("User-Agent", "Firefox");
        }
        if(!hdrs.contains("Host")){
            // The Host value comes from the target URI, so it follows whichever server this
            // particular request is sent to.
            hdrs.addHeader("Host", uri.getHost());
        }
        
        return client.performHttp(method, uri, hdrs, body);
    }
    
    private static String joinPaths(String p1, String p2){
        // Slashes at the join are trimmed on both sides so exactly one remains. For example,
        // "/api/" and "/v1/items" give "/api/v1/items", and "" and "v1" give "/v1".
        return Text.trimEnd(p1, "/") + "/" + Text.trimStart(p2, "/");
    }
    
    public IHttpResponse performHttp(String method, String uri, HttpHeaderCollection headers, IRequestContent body) throws URISyntaxException, IOException{
        Objects.requireNonNull(method);
        Objects.requireNonNull(uri);
        
        // The field is read once into a local, so the null check and the use see the same value
        // even if setBaseUri is called meanwhile.
        URI baseUri = this.baseUri;
        if(baseUri == null){
            throw new IllegalStateException("Base URI must be set in order to use the performHttp overload that takes a relative path!");
        }
        
        final URIBuilder uribuilder = URIBuilder.fromUri(baseUri);
        
        // URI.create throws IllegalArgumentException for a malformed string. Only the path, query
        // and fragment of the result are used; the scheme, host, port and user info stay those of
        // the base.
        final URI relative = URI.create(uri);
        uribuilder.setPath(joinPaths(uribuilder.getPath(), relative.getRawPath()));
        // The base URI's fragment and query are always replaced, even by null when the relative
        // string has none. They stay escaped, as the builder keeps them.
        uribuilder.setFragment(relative.getRawFragment());
        uribuilder.setParameters(relative.getRawQuery());
        
        return performHttp(method, uribuilder.buildUri(), headers, body);
    }
    
    public IHttpResponse performHttpJson(String method, URI uri, HttpHeaderCollection headers, SerializableBase data) throws IOException{
        Objects.requireNonNull(data);
        Objects.requireNonNull(method);
        Objects.requireNonNull(uri);
        
        // The single object is serialized into the request body; the request headers are merged as
        // for any other call.
        return performHttp(method, uri, headers, new JsonContent(data, "", true));
    }
    
    public IHttpResponse performHttpJson(String method, String relPath, HttpHeaderCollection headers, SerializableBase data) throws IOException, URISyntaxException{
        Objects.requireNonNull(method);
        Objects.requireNonNull(relPath);
        Objects.requireNonNull(data);
        
        return performHttp(method, relPath, headers, new JsonContent(data, "", true));
    }
    
    public IHttpResponse performHttpJson(String method, URI uri, HttpHeaderCollection headers, Collection<? extends SerializableBase> data) throws IOException{
        Objects.requireNonNull(data);
        Objects.requireNonNull(method);
        Objects.requireNonNull(uri);
        
        return performHttp(method, uri, headers, new JsonContent(data, true));
    }
    
    public IHttpResponse performHttpJson(String method, String relPath, HttpHeaderCollection headers, Collection<? extends SerializableBase> data) throws IOException, URISyntaxException{
        Objects.requireNonNull(method);
        Objects.requireNonNull(relPath);
        Objects.requireNonNull(data);
        
        return performHttp(method, relPath, headers, new JsonContent(data, true));
    }
    
    /**
     * Updates or adds the given cookies to the global (virtual, not actual header) set of cookies.
     * @param cookies - The list of cookies to update or add.
     */
    public void updateCookies(Collection<Cookie> cookies){
        Objects.requireNonNull(cookies);
        if(cookies.isEmpty()){
            return;
        }
        // Only the first Cookie header among the defaults is read. When there is none, the update
        // starts from an empty collection.
        final HttpHeader cookiehdr = defaultHeaders.getFirstOccurence("Cookie");
        final CookieCollection coll = cookiehdr != null ? CookieCollection.fromHeaderValue(cookiehdr.value) : new CookieCollection();
        for(Cookie cookie : cookies){
            coll.updateCookie(cookie);
        }
        defaultHeaders.updateHeader("Cookie", coll.toRequestHeader().value);
    }
    
    public void updateCookie(String name, String value){
        Objects.requireNonNull(name);
        // A null value is stored as an empty string, so the cookie name is still sent.
        if(value == null){
            value = "";
        }
        updateCookie(new Cookie(name, value));
    }
    
    /**
     * Updates or adds the given cookie to the global (virtual, not actual header) set of cookies.
     * @param cookie - The cookie to update or add.
     */
    public void updateCookie(Cookie cookie){
        updateCookies(Arrays.asList(cookie));
    }
    
    public URI getBaseUri() {
        return baseUri;
    }
    
    /**
     * This returns the live collection, so any change made to it applies to every later request.
     */
    public HttpHeaderCollection getDefaultHeaders() {
        return defaultHeaders;
    }
    
    public void setBaseUri(URI baseUri) {
        this.baseUri = baseUri;
    }
    
}
