/*
 * The body of an HTTP request: its bytes as a stream, its length (null when unknown), its content
 * type and an optional Content-Disposition value. Closing releases the stream.
 */
package nl.zendefen.core.io.network.http.core.content;

import java.io.InputStream;

public interface IRequestContent extends AutoCloseable {
    Long getContentLength();
    InputStream getContentStream();
    String getContentDisposition();
    String getContentType();
}
