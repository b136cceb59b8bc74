/*
 * In-memory request content: a byte array served as application/octet-stream, with its length
 * known up front and an optional Content-Disposition value. The stream is created on first use and
 * reused until close, which lets the next getContentStream start again from the first byte.
 */
package nl.zendefen.core.io.network.http.core.content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import nl.zendefen.core.io.network.http.core.headers.ContentDisposition;

public class ByteArrayContent implements IRequestContent{
    
    private String disposition;
    
    /**
     * The array is kept by reference, so changes the caller makes before sending show up in the
     * body.
     */
    private final byte[] data;
    
    private ByteArrayInputStream stream;
    
    public ByteArrayContent(byte[] data){
        this.data = Objects.requireNonNull(data);
    }
    
    @Override
    public Long getContentLength(){
        return (long) data.length;
    }
    
    public void setContentDisposition(ContentDisposition disposition){
        // Passing null clears the disposition.
        setContentDisposition(disposition != null ? disposition.value : null);
    }
    
    @Override
    public InputStream getContentStream(){
        if(stream == null){
            stream = new ByteArrayInputStream(data);
        }
        return stream;
    }
    
    @Override
    public void close() throws IOException{
        ByteArrayInputStream stream = this.stream;
        if(stream != null){
            stream.close();
        }
        // The field is cleared, so a later getContentStream builds a fresh stream positioned at
        // the start.
        this.stream = null;
    }
    
    @Override
    public String getContentDisposition(){
        return disposition;
    }
    
    @Override
    public String getContentType(){
        return "application/octet-stream";
    }
    
    public void setContentDisposition(String value){
        this.disposition = value;
    }
}
