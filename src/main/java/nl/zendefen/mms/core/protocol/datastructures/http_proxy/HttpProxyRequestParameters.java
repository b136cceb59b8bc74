/*
 * Typed view over a string-keyed map carrying an HTTP request to be proxied: method, URI, body,
 * header lines, a flag for returning response headers, and source and destination worker ids.
 * Getters cast map values directly (a body sent as a number list is converted) and setters
 * write into the same map, which getBackingDataStore exposes unchanged. Absent fields come back
 * null, so callers check presence with the has methods before reading.
 */
package nl.zendefen.mms.core.protocol.datastructures.http_proxy;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;

public class HttpProxyRequestParameters {

    public static final String FIELD_METHOD="method", FIELD_BODY="body", FIELD_HEADERS = "headers", FIELD_URL = "uri", FIELD_INCLUDE_RESPONSE_HEADERS = "include_response_headers";
    public static final String FIELD_WORKER_SRC_ID = "src_worker_id", FIELD_WORKER_DST_ID = "dst_worker_id";

    private Map<String, Object> data;

    public HttpProxyRequestParameters(Map<String, Object> data){
        Objects.requireNonNull(data);

        this.data=data;
    }

    /**
     * Tests key presence only, so a key stored with a null value still counts as present.
     */
    public boolean hasField(String fieldName){
        Objects.requireNonNull(fieldName);
        return data.containsKey(fieldName);
    }

    public boolean hasMethod(){
        return this.hasField(FIELD_METHOD);
    }

    public String getMethod(){
        return (String)this.data.get(FIELD_METHOD);
    }

    /**
     * The method, URI, body and header setters reject null with NullPointerException. The
     * worker-id setters below accept null.
     */
    public void setMethod(String method){
        this.data.put(FIELD_METHOD, Objects.requireNonNull(method));
    }

    public boolean hasUrl(){
        return this.hasField(FIELD_URL);
    }

    public String getUrlString(){
        return (String)this.data.get(FIELD_URL);
    }

    /**
     * Parses on each call. A malformed string throws IllegalArgumentException from URI.create, and
     * a missing URI throws NullPointerException, so check hasUrl first.
     */
    public URI getUrl(){
        return URI.create(this.getUrlString());
    }

    public void setUrl(String uri){
        this.data.put(FIELD_URL, Objects.requireNonNull(uri));
    }

    public boolean hasBody(){
        return this.hasField(FIELD_BODY);
    }

    /**
     * A body that travelled as JSON comes as a list of numbers, each narrowed to a byte as in
     * HttpProxyResponseParameters.getContent.
     */
    public byte[] getRequestBody(){
        Object raw = this.data.get(FIELD_BODY);
        if(!(raw instanceof List))
            return (byte[]) raw;
        List<?> arr = (List<?>) raw;
        byte[] ret = new byte[arr.size()];
        for(int i=0;i<ret.length;i++)
            ret[i]=((Number)arr.get(i)).byteValue();
        return ret;
    }

    public void setRequestBody(byte[] body){
        this.data.put(FIELD_BODY, Objects.requireNonNull(body));
    }

    public boolean hasRequestHeaders(){
        return this.hasField(FIELD_HEADERS);
    }

    /**
     * Returns the list held in the map itself, with an unchecked cast, so edits to it change the
     * stored headers.
     */
    public List<String> getRequestHeaders(){
        return (List<String>) this.data.get(FIELD_HEADERS);
    }

    public void setRequestHeaders(List<String> headerLines){
        this.data.put(FIELD_HEADERS, Objects.requireNonNull(headerLines));
    }

    public HttpHeaderCollection getRequestHeaderCollection(){
        return HttpHeaderCollection.fromLines(this.getRequestHeaders());
    }

    public boolean getIncludeResponseHeaders(){
        // An absent key gives false through the short-circuit. A present value is unboxed as a
        // boolean.
        return this.hasField(FIELD_INCLUDE_RESPONSE_HEADERS) && (boolean)this.data.get(FIELD_INCLUDE_RESPONSE_HEADERS);
    }

    public String getSourceWorkerId(){
        return (String)this.data.get(FIELD_WORKER_SRC_ID);
    }

    public void setSourceWorkerId(String id){
        this.data.put(FIELD_WORKER_SRC_ID, id);
    }

    public String getDestinationWorkerId(){
        return (String)this.data.get(FIELD_WORKER_DST_ID);
    }

    public void setDestinationWorkerId(String id){
        this.data.put(FIELD_WORKER_DST_ID, id);
    }

    public Map<String, Object> getBackingDataStore(){
        return data;
    }
}
