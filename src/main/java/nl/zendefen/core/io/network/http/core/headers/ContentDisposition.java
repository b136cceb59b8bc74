/*
 * Models a Content-Disposition header whose whole text lives in the inherited value field and is
 * parsed again on every read. The type is everything before the first ';'.
 * parsePropertyStringsFromHeaderValue scans the rest into KeyValuePair parameters and strips
 * matching quotes. Writers such as setType and setProperty read the current type and parameters,
 * change them, and rebuild the text through buildFromParts. buildFromParts joins the parts with ";
 * ", and KeyValuePair quotes any value that contains a space or ';'.
 */
package nl.zendefen.core.io.network.http.core.headers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.collections.Utils;
import nl.zendefen.core.utils.Text;

@SuppressWarnings("FieldCanBeLocal")
public class ContentDisposition extends HttpHeader {
	//region Subclasses
	/**
	 * The disposition types of a Content-Disposition header.
	 */
	public static enum Type {
		/**
		 * Used in multipart responses.
		 */
		FormData("form-data"),
		/**
		 * Indicates that the content should be displayed automatically as part of the page.
		 */
		Inline("inline"),
		/**
		 * Indicated that the content must not be displayed, but must be downloaded by the user's browser.
		 */
		Attachment("attachment");

		public final String value;
		Type(String value) { this.value = value; }

		/**
		 * Matching ignores case, so "Attachment" and "ATTACHMENT" both give Attachment. Any other
		 * token returns null, which getType passes on unchanged.
		 */
		public static Type fromString(String value) {
			Objects.requireNonNull(value);
			for (Type k : Type.values()) {
				if (k.value.equalsIgnoreCase(value))
					return k;
			}
			return null;
		}
	}
	
	/**
	 * Represents one of the often used parameters for Content-Disposition values.
	 */
	public static class KeyValuePair {
		/**
		 * Returns a copy of the original string, if it contains no spaces or ';'.
		 * If it does contain either it returns a copy surrounded by quotes ("). 
		 */
		private static String quoteIfSpaces(String text) {
			// A space or ';' triggers quoting, so "my file.txt" becomes "\"my file.txt\"". A tab
			// inside the value is left as it is.
			if (text.contains(" ") || text.indexOf(SEPARATOR) >= 0) text = String.format("\"%s\"", text);
			return text;
		}
		
		public final String key;
		public final String value;

		/**
		 * The key is trimmed and must not be empty. The value may be null, which makes toString
		 * write the bare key with no '='.
		 */
		public KeyValuePair(String key, String value) {
			Objects.requireNonNull(key);
			key = key.trim();
			if (key.isEmpty())
				throw new IllegalArgumentException("Key cannot be empty after trim!");

			this.key = key;
			this.value = value;
		}

		/**
		 * Converts this KeyValuePair into a key + value pair string
		 * E.g. name=myfile.txt
		 */
		@Override
		public String toString() {
			if (this.value != null)
				return String.format("%s=%s", this.key, quoteIfSpaces(this.value));

			return this.key;
		}
	}
	//endregion
	
	//region Variables
	public static final char SEPARATOR = ';';
	//endregion

	//region Static Methods
	/**
	 * Returns the type section of a Content-Disposition header value.
	 * E.g. "Inline" for the header value "Inline; filename=title.html"
	 */
	public static String parseTypeFromHeaderValue(String fullHeader) {
		Objects.requireNonNull(fullHeader);

		// The type is not trimmed, so "inline ; x=1" yields "inline " with its trailing space.
		int idx = fullHeader.indexOf(';');
		if (idx != -1)
			return fullHeader.substring(0, idx);

		return fullHeader;
	}

	/**
	 * Retrieves all strings describing all of the values + parameters
	 * from the header value string, basically everything but the first
	 * section of the header string.
	 * 
	 * E.g. the header value "Inline, file="title.html"; filename=aadsf" will
	 * return: ["filename=aadsf"]
	 */
	public static List<KeyValuePair> parsePropertyStringsFromHeaderValue(String fullHeader) {
		Objects.requireNonNull(fullHeader);

		List<KeyValuePair> result = new ArrayList<>();

		int idx = fullHeader.indexOf(';');
		// A header with no ';' has no parameters, so the empty list is returned.
		if (idx < 0)
			return result;

		int len = fullHeader.length();
		char[] sepChars = new char[] { ';' };
		while (idx + 1 < len) {
			// Skip the whitespace before this param
			idx = Text.firstIndexNotOfAny(fullHeader, idx + 1, ' ');
			if (idx == -1)
				break;

			char c = fullHeader.charAt(idx);
			// An empty parameter such as ";;" is skipped. Continue leaves idx on this ';', so the
			// next pass resumes right after it.
			if (c == ';')
				continue;

			// Read the key before either ; or =
			int idx2 = Text.firstIndexOfAny(fullHeader, idx, new char[] { ';', '=' });
			if (idx2 == -1)
				idx2 = len;

			String key = fullHeader.substring(idx, idx2);
			// Moving idx by the key length puts it on the ';' or '=' that ended the key, or on
			// len.
			idx += key.length();

			String value = null;

			// If there's an '=', read the value, potentially quoted
			if (idx < len && fullHeader.charAt(idx) == '=') {
				idx++;

				// Skip all whitespace
				idx = Text.firstIndexNotOfAny(fullHeader, idx, ' ');
				if (idx != -1) {
					value = Text.readPotentiallyQuoted(fullHeader, idx, Text.CHARS_QUOTES, sepChars, false);
					// idx advances by the raw length read, quotes included, so removing the quotes
					// below never moves idx.
					idx += value.length();

					// Strip quotes from the values, if needed
					if (!value.isEmpty()) {
						char firstChar = value.charAt(0);
						char lastChar = value.charAt(value.length() - 1);
						// Quotes are removed only when both ends are the same character from
						// Text.CHARS_QUOTES, so "\"a b\"" becomes "a b".
						if (firstChar == lastChar && Utils.contains(Text.CHARS_QUOTES, firstChar)) {
							value = value.substring(1, value.length() - 1);
						}
					}
				}
			}

			// A parameter with an empty key, such as "; =x", is read past but dropped.
			if (key != null && !key.isEmpty()) {
				if (value != null)
					value = value.trim();

				result.add(new KeyValuePair(key, value));
				// Stepping back one lets the next pass's idx + 1 look again at where this
				// parameter ended, normally the ';', which the check above consumes with continue.
				idx--;
			}
		}

		return result;
	}

	private static String buildFromParts(String type, List<KeyValuePair> keyValues) {
		// A null keyValues gives just the type. For example, Attachment with filename "my
		// file.txt" builds attachment; filename="my file.txt".
		int size = 1 + (keyValues != null ? keyValues.size() : 0);
		String[] strings = new String[size];
		strings[0] = type;

		for (int i = 1; i < size; i++) {
			strings[i] = keyValues.get(i - 1).toString();
		}

		return String.join("; ", strings);
	}
	//endregion

	//region Construction
	/**
	 * Creates a Content-Disposition instance from the original header value.
	 */
	public ContentDisposition(String headerValue) {
		super("Content-Disposition", headerValue);
	}

	/**
	 * Creates a new Content-Disposition instance with the provided
	 * values.
	 */
	public ContentDisposition(Type type, List<KeyValuePair> keyValues) {
		super("Content-Disposition", buildFromParts(Objects.requireNonNull(type).value, keyValues));
	}

	/**
	 * Creates a new Content-Disposition instance with the provided
	 * values.
	 */
	public ContentDisposition(Type type, KeyValuePair... keyValues) {
		// A call with no varargs gives a header that holds only the type.
		this(type, Arrays.asList(keyValues));
	}
	
	public static ContentDisposition makeAttachment(String filename) {
		return new ContentDisposition(Type.Attachment, new KeyValuePair("filename", Objects.requireNonNull(filename)));
	}
	//endregion

	//region Private Methods
	private void setFromParts(String type, List<KeyValuePair> keyValues) {
		// Replaces the whole stored header text, and every getter parses it again from here.
		this.value = buildFromParts(type, keyValues);
	}
	//endregion

	//region Getters && Setters
	/**
	 * Returns the plain type section of a Content-Disposition header value.
	 * E.g. "Inline" for the header value "Inline; filename=title.html"
	 */
	public String getTypeString() {
		return parseTypeFromHeaderValue(this.value);
	}

	/**
	 * Returns the type section of a Content-Disposition header value.
	 * E.g. Type.Inline for the header value "Inline; filename=title.html"
	 */
	public Type getType() {
		String str = getTypeString();
		return Type.fromString(str);
	}
	
	/**
	 * Retrieves all strings describing all of the values + parameters
	 * from the header value string, basically everything but the first
	 * section of the header string.
	 * 
	 * E.g. the header value "Inline, file="title.html"; filename=aadsf" will
	 * return: ["filename=aadsf"]
	 */
	public List<KeyValuePair> getPropertyStrings() {
		return parsePropertyStringsFromHeaderValue(this.value);
	}

	/**
	 * Sets the plain type section of a Content-Disposition header value.
	 */
	public void setType(String type) {
		Objects.requireNonNull(type);
		// Keeps the existing parameters by parsing them again, then rebuilds the text with the new
		// type. The string is not checked against Type.
		setFromParts(type, getPropertyStrings());
	}

	/**
	 * Sets the type section of a Content-Disposition header value to
	 * the provided Type.
	 */
	public void setType(Type type) {
		Objects.requireNonNull(type);
		setType(type.value);
	}

	/**
	 * Allows you to override/change a specific header property's value.
	 * 
	 * @param key The key of the header property/value to modify/set.
	 * @param value The new value of the header property to set.
	 */
	public void setProperty(String key, String value) {
		Objects.requireNonNull(key);
		key = key.trim();
		if (key.isEmpty())
			throw new IllegalArgumentException("Key must not be empty after trim");
		
		String type = getTypeString();
		List<KeyValuePair> props = getPropertyStrings();

		// Remove all items with key `key`, case-insensitive
		for (int i = props.size() - 1; i >= 0; i--) {
			if (props.get(i).key.equalsIgnoreCase(key)) {
				props.remove(i);
			}
		}

		// Copy & set the header based on the given data
		props.add(new KeyValuePair(key, value));
		setFromParts(type, props);
	}
	//endregion
}
