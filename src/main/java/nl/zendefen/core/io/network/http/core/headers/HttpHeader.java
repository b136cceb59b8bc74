/*
 * One HTTP header: a name and a value. toString gives the wire line "Name: value", which
 * HttpHeaderCollection.fromLines parses back.
 */
package nl.zendefen.core.io.network.http.core.headers;

import java.util.Objects;

public class HttpHeader {
	public final String name;
	public String value;

	public HttpHeader(String name, String value) {
		this.name = Objects.requireNonNull(name);
		this.value = value;
	}

	/** Parses a "Name: value" line; the value is trimmed. */
	public static HttpHeader fromLine(String line) {
		int idx = line.indexOf(':');
		if (idx <= 0)
			throw new IllegalArgumentException("Not a header line: " + line);
		return new HttpHeader(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
