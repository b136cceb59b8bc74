/*
 * Request content that wraps an InputStream supplied by the caller, together with its content type
 * and an optional length. The stream is returned as given, so it is read only once, and close
 * closes it and drops the reference.
 */
package nl.zendefen.core.io.network.http.core.content;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import nl.zendefen.core.io.network.http.core.headers.ContentDisposition;

public class SimpleContent implements IRequestContent{
    
    private InputStream stream;
    private String type;
    private String disposition;
    private Long length;
    
    public SimpleContent(InputStream stream, String contentType, Long contentLength){
        this.stream = Objects.requireNonNull(stream);
        this.type = Objects.requireNonNull(contentType);
        // A null length is allowed and is returned unchanged from getContentLength, meaning the
        // length is not known.
        this.length = contentLength;
    }
    
    public void setContentDisposition(ContentDisposition disposition){
        // The disposition's header value is stored; null clears the value.
        setContentDisposition(disposition != null ? disposition.value : null);
    }
    
    @Override
    public void close() throws IOException{
        InputStream s = this.stream;
        if(s != null)
            s.close();
        // After close, getContentStream returns null, since the stream cannot be reopened.
        this.stream = null;
    }
    
    @Override
    public String getContentDisposition(){
        return disposition;
    }
    
    @Override
    public Long getContentLength(){
        return length;
    }
    
    @Override
    public InputStream getContentStream(){
        return stream;
    }
    
    @Override
    public String getContentType(){
        return type;
    }
    
    public void setContentDisposition(String contentDisposition){
        this.disposition = contentDisposition;
    }
    
}
