/*
 * The cookies sent with requests, one value per name, in the order first set. Parses and builds
 * the request "Cookie" header ("a=1; b=2").
 */
package nl.zendefen.core.io.network.http.core.cookies;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import nl.zendefen.core.io.network.http.core.headers.HttpHeader;

public class CookieCollection {
	private final Map<String, Cookie> cookies = new LinkedHashMap<>();

	public CookieCollection() { }

	/** Parses the value of a request "Cookie" header; empty parts are skipped. */
	public static CookieCollection fromHeaderValue(String value) {
		CookieCollection coll = new CookieCollection();
		for (String part : Objects.requireNonNull(value).split(";")) {
			part = part.trim();
			if (!part.isEmpty())
				coll.updateCookie(Cookie.fromEncodedCookie(part));
		}
		return coll;
	}

	/** Replaces the value of the cookie with the same key, or adds it. */
	public void updateCookie(Cookie cookie) {
		cookies.put(cookie.getKey(), cookie);
	}

	public HttpHeader toRequestHeader() {
		return new HttpHeader("Cookie", cookies.values().stream().map(Cookie::toString).collect(Collectors.joining("; ")));
	}
}
