/*
 * Test of a content's disposition: it holds the header value, not a second "Name:" prefix.
 */
package nl.zendefen.core.io.network.http.core.headers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import nl.zendefen.core.io.network.http.core.content.SimpleContent;

/**
 * Checks that a disposition's value quotes the file name and that SimpleContent stores that value
 * as it is.
 */
public class ContentDispositionTest {

	@Test
	public void contentDispositionHoldsTheHeaderValue() {
		SimpleContent content = new SimpleContent(new java.io.ByteArrayInputStream(new byte[0]), "text/plain", 0L);
		content.setContentDisposition(ContentDisposition.makeAttachment("a b.txt"));
		assertEquals("attachment; filename=\"a b.txt\"", content.getContentDisposition());
	}

	@Test
	public void aFileNameWithASemicolonSurvivesATypeChange() {
		// The semicolon sits inside the quoted file name, so rebuilding the value in setType must
		// not treat it as a parameter separator.
		ContentDisposition disposition = ContentDisposition.makeAttachment("a;b.txt");
		disposition.setType(ContentDisposition.Type.Inline);
		assertEquals("inline; filename=\"a;b.txt\"", disposition.value);
	}
}
