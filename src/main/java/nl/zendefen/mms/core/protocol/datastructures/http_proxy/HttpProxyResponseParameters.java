/*
 * Typed view over a HashMap carrying the result of a proxied HTTP request: URL, status code and
 * message, header lines, body and worker ids. The three-argument constructor fills URL, code and
 * message into a fresh map. Headers are appended through a lazily created list that lives in the
 * map. The body may arrive either as a byte array or as a list of integers, which getContent
 * converts. getBackingDataStore returns the live map.
 */
package nl.zendefen.mms.core.protocol.datastructures.http_proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.io.network.http.core.headers.HttpHeader;

public class HttpProxyResponseParameters {

    public static final String FIELD_BODY="body", FIELD_HEADERS="headers", FIELD_STATUS="status";
    public static final String FIELD_MESSAGE="message", FIELD_URL="url";
    public static final String FIELD_WORKER_SRC_ID = "src_worker_id", FIELD_WORKER_DST_ID = "dst_worker_id";

    private HashMap<String, Object> data;

    public HttpProxyResponseParameters(HashMap<String, Object> data){
        Objects.requireNonNull(data);

        this.data=data;
    }

    public HttpProxyResponseParameters(){
        this(new HashMap<>());
    }

    /**
     * url and statusMessage must be non-null, because their setters reject null.
     */
    public HttpProxyResponseParameters(String url, int statusCode, String statusMessage){
        this();

        this.setUrl(url);
        this.setCode(statusCode);
        this.setMessage(statusMessage);
    }

    public boolean hasCode(){
        return this.data.containsKey(FIELD_STATUS);
    }

    /**
     * Unboxes the stored value, so this throws NullPointerException when hasCode is false and
     * ClassCastException if the value is not an Integer.
     */
    public int getCode(){
        return (int)this.data.get(FIELD_STATUS);
    }

    public void setCode(int code){
        this.data.put(FIELD_STATUS, code);
    }

    public boolean hasMessage(){
        return this.data.containsKey(FIELD_MESSAGE);
    }

    public String getMessage(){
        return (String)this.data.get(FIELD_MESSAGE);
    }

    public void setMessage(String message){
        this.data.put(FIELD_MESSAGE, Objects.requireNonNull(message));
    }

    public String getUrl(){
        return (String)this.data.get(FIELD_URL);
    }

    public void setUrl(String url){
        this.data.put(FIELD_URL, Objects.requireNonNull(url));
    }

    public boolean hasHeaders(){
        return this.data.containsKey(FIELD_HEADERS);
    }

    /**
     * Stores the new empty list in the map before returning it, so additions to the returned list
     * persist. After this call hasHeaders is true even if no headers are ever added.
     */
    public List<String> getHeaderStrings(){
        if(!this.data.containsKey(FIELD_HEADERS))
            this.data.put(FIELD_HEADERS, new ArrayList<String>());

        return (List<String>)this.data.get(FIELD_HEADERS);
    }

    /**
     * A null iterable is ignored. Each header is stored as its toString text, appended after any
     * existing lines.
     */
    public void addHeaders(Iterable<HttpHeader> headers){
        if(headers == null)
            return;

        List<String> curHeaders = this.getHeaderStrings();

        for(HttpHeader hdr: headers){
            curHeaders.add(hdr.toString());
        }
    }

    /**
     * null removes the body key, so hasContent then reports false rather than true with a null
     * value.
     */
    public void setContent(byte[] data){
        if(data == null){
            this.data.remove(FIELD_BODY);
            return;
        }

        this.data.put(FIELD_BODY, data);
    }

    public boolean hasContent(){
        return this.data.containsKey(FIELD_BODY);
    }

    public byte[] getContent(){
        Object raw = this.data.get(FIELD_BODY);
        if(raw == null)
            return null;

        if(raw instanceof byte[])
            return (byte[])raw;

        // Only byte arrays and ArrayLists are accepted; any other type throws RuntimeException.
        if(!(raw instanceof ArrayList))
            throw new RuntimeException("Bad HTTP content encoding by MMS hub!");

        ArrayList<Integer> arr = (ArrayList)raw;
        int len = arr.size();
        byte[] ret = new byte[len];
        // Each Integer is narrowed to a byte, keeping its low 8 bits: 200 becomes -56 and 65 stays
        // 65. Values from 0 to 255 therefore come back as their unsigned byte patterns.
        for(int i=0;i<len;i++)
            ret[i]=arr.get(i).byteValue();

        return ret;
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

    public HashMap<String, Object> getBackingDataStore(){
        return this.data;
    }
}
