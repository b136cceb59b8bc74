/*
 * Holds one cookie as a plain key and value and converts it to and from the URL-encoded key=value
 * form. fromEncodedCookie splits the text and decodes both halves, and toString encodes them
 * again.
 */
package nl.zendefen.core.io.network.http.core.cookies;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Objects;

public class Cookie {
	//region Variables
	private String key;
	private String value;
	//endregion
	
	//region Construction
	@Override
	public String toString() {
		return String.format("%s=%s", URLEncoder.encode(this.key), URLEncoder.encode(this.value));
	}

	public Cookie(String key, String value) {
		this.key = Objects.requireNonNull(key);
		this.value = Objects.requireNonNull(value);
	}

	/**
	 * Parses an encoded cookie as provided by a HTTP server into a Cookie instance.
	 */
	public static Cookie fromEncodedCookie(String encodedCookie) {
		Objects.requireNonNull(encodedCookie);
		
		String encodedKey;
		String encodedValue;
		// Only the first '=' splits the text, so "a=b=c" gives key "a" and value "b=c". Text with
		// no '=' becomes a key with an empty value.
		int idx = encodedCookie.indexOf('=');
		if (idx != -1) {
			// Split key & value
			encodedKey = encodedCookie.substring(0, idx);
			encodedValue = encodedCookie.substring(idx + 1);
		} else {
			encodedKey = encodedCookie;
			encodedValue = "";
		}
		
		// Run name & value through the URL decoder
		String key = URLDecoder.decode(encodedKey);
		String value = URLDecoder.decode(encodedValue);
		return new Cookie(key, value);
	}
	//endregion
	
	//region Getters & Setters
	public String getKey() {
		return this.key;
	}

	public String getValue() {
		return this.value;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}
	//endregion
}
