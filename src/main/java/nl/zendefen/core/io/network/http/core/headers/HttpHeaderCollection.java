/*
 * An ordered list of HTTP headers in which a name may repeat (e.g. Set-Cookie). Names are matched
 * ignoring case, as HTTP does.
 */
package nl.zendefen.core.io.network.http.core.headers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class HttpHeaderCollection implements Iterable<HttpHeader> {
	private final List<HttpHeader> headers = new ArrayList<>();

	public HttpHeaderCollection() { }

	/** Builds a collection from "Name: value" lines. */
	public static HttpHeaderCollection fromLines(List<String> lines) {
		HttpHeaderCollection coll = new HttpHeaderCollection();
		for (String line : lines)
			coll.headers.add(HttpHeader.fromLine(line));
		return coll;
	}

	public void addHeader(String name, String value) {
		headers.add(new HttpHeader(name, value));
	}

	/** Appends copies of all headers of the other collection. */
	public void addAll(HttpHeaderCollection other) {
		for (HttpHeader h : other.headers)
			addHeader(h.name, h.value);
	}

	public boolean contains(String name) {
		return getFirstOccurence(name) != null;
	}

	/** @return A copy whose headers can be changed without touching this collection */
	public HttpHeaderCollection copy() {
		HttpHeaderCollection coll = new HttpHeaderCollection();
		coll.addAll(this);
		return coll;
	}

	/** @return The first header of that name, or null */
	public HttpHeader getFirstOccurence(String name) {
		for (HttpHeader h : headers)
			if (h.name.equalsIgnoreCase(name))
				return h;
		return null;
	}

	/** @return The first header of that name, or a new header (not added) holding the default value */
	public HttpHeader getOrDefault(String name, String defaultValue) {
		HttpHeader h = getFirstOccurence(name);
		return h != null ? h : new HttpHeader(name, defaultValue);
	}

	/** Sets the value of the header of that name, replacing all occurrences, or adds it. */
	public void updateHeader(String name, String value) {
		HttpHeader first = getFirstOccurence(name);
		if (first == null) {
			addHeader(name, value);
			return;
		}
		headers.removeIf(h -> h != first && h.name.equalsIgnoreCase(name));
		first.value = value;
	}

	public Stream<HttpHeader> stream() {
		return headers.stream();
	}

	@Override
	public Iterator<HttpHeader> iterator() {
		return headers.iterator();
	}
}
