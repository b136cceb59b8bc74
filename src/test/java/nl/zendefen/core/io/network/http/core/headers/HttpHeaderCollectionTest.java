/*
 * Test of the HTTP header collection: wire lines round-trip, names ignore case, copies are
 * independent.
 */
package nl.zendefen.core.io.network.http.core.headers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import nl.zendefen.core.io.network.http.core.content.SimpleContent;

public class HttpHeaderCollectionTest {

	@Test
	public void wireLinesRoundTripAndNamesIgnoreCase() {
		HttpHeaderCollection h = new HttpHeaderCollection();
		h.addHeader("Set-Cookie", "a=1");
		h.addHeader("set-cookie", "b=2");
		h.addHeader("Content-Type", "text/plain; charset=utf-8");
		List<String> lines = h.stream().map(HttpHeader::toString).collect(Collectors.toList());
		assertEquals("Content-Type: text/plain; charset=utf-8", lines.get(2));

		HttpHeaderCollection back = HttpHeaderCollection.fromLines(lines);
		assertEquals(lines, back.stream().map(HttpHeader::toString).collect(Collectors.toList()));
		assertTrue(back.contains("CONTENT-TYPE"));
		assertEquals("application/octet-stream", back.getOrDefault("Content-Length", "application/octet-stream").value);
		assertFalse(back.contains("Content-Length"));

		// A copy is independent; updateHeader replaces every occurrence.
		HttpHeaderCollection copy = back.copy();
		copy.updateHeader("SET-COOKIE", "c=3");
		assertEquals(List.of("a=1", "b=2"), back.stream().filter(x -> x.name.equalsIgnoreCase("set-cookie")).map(x -> x.value).collect(Collectors.toList()));
		assertEquals(2, copy.stream().count());
		assertEquals("c=3", copy.getFirstOccurence("set-cookie").value);

		// A content's disposition holds the header value, not a second "Name:" prefix.
		SimpleContent content = new SimpleContent(new java.io.ByteArrayInputStream(new byte[0]), "text/plain", 0L);
		content.setContentDisposition(ContentDisposition.makeAttachment("a b.txt"));
		assertEquals("attachment; filename=\"a b.txt\"", content.getContentDisposition());
	}
}
