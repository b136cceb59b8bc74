/*
 * Base64 text of a string's UTF-8 bytes (e.g. for HTTP Basic authentication).
 */
package nl.zendefen.core.utils;

import java.nio.charset.StandardCharsets;

public final class Base64 {
    private Base64() {
    }

    public static String encode(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
