/*
 * Request content read from a file on disk with a caller-given content type. The constructor
 * checks that the file exists; the stream is opened on first request and kept until close. The
 * length is read once and cached, and a Content-Disposition naming the file as an attachment is
 * produced only when asked for at construction.
 */
package nl.zendefen.core.io.network.http.core.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.network.http.core.headers.ContentDisposition;

public class FileContent implements IRequestContent{
    
    private static final String logtag = "FileContent";
    
    private final File file;
    private final String contentType;
    
    /** Set to true if you want to automatically add a Content-Disposition header carrying the file name. */
    private boolean addDisposition = false;
    
    private InputStream fileStream;
    private Long fileLength;
    
    /**
     * Creates a new instance.
     * @param file - The file you want to send.
     * @param contentType - A valid content-type. See ContentType.toString();
     * @throws FileNotFoundException the file wasn't found
     */
    public FileContent(final File file, final String contentType, boolean addDisposition) throws FileNotFoundException{
        this.file = Objects.requireNonNull(file);
        this.contentType = Objects.requireNonNull(contentType);
        // Existence is checked only here; the file can still vanish before getContentStream opens
        // it, which then returns null.
        if(!file.exists()){
            throw new FileNotFoundException(file.getPath());
        }
        this.addDisposition = addDisposition;
    }
    
    /**
     * Gets a stream to this file.
     * @return A new or previously cached FileInputStream to the file specified in the constructor, or null if it could not be opened.
     */
    @Override
    public InputStream getContentStream(){
        if(fileStream == null){
            try{
                // Opening happens on first use, so merely constructing the object holds no file
                // handle.
                fileStream = new FileInputStream(this.file);
            } catch(FileNotFoundException e){
                Logger.error(logtag, "Could not open file stream for HTTP file content " + file.getPath() + "! " + e);
                return null;
            }
        }
        return fileStream;
    }
    
    @Override
    public Long getContentLength(){
        if(fileLength == null){
            // Cached on first call: later growth of the file is not seen. File.length returns 0
            // when the file cannot be read.
            fileLength = file.length();
        }
        return fileLength;
    }
    
    @Override
    public String getContentDisposition(){
        if(!addDisposition){
            return null;
        }
        // A new header value is built on every call, using only the file's name and not its
        // directory.
        return new ContentDisposition(ContentDisposition.Type.Attachment, new ContentDisposition.KeyValuePair("filename", file.getName())).value;
    }
    
    @Override
    public void close() throws Exception{
        if(fileStream != null){
            fileStream.close();
        }
        // Clearing the field lets the next getContentStream reopen the file from the start.
        fileStream = null;
    }
    
    @Override
    public String getContentType(){
        return this.contentType;
    }
    
}
