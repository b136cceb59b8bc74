/*
 * Holds a list of certificate keys and a pattern for accepted domains as a SerializableBase
 * object. The list starts empty and has no setter; getCertificates returns the field itself, so
 * callers fill it through the returned list.
 */
package nl.zendefen.core.io.network.ssl;

import java.util.ArrayList;
import java.util.List;

import nl.zendefen.core.utils.json.SerializableBase;

public class PinnedCertificates extends SerializableBase {
    private List<String> certificates = new ArrayList<>();             // Keys to the certificates that should be pinned
    private String pattern;                                            // The pattern for accepted domains

    ////////////////////////////////////////////////////////////////////////////

    public  List<String>    getCertificates()                   { return certificates; }
    public  String          getPattern()                        { return pattern; }

    ////////////////////////////////////////////////////////////////////////////

    public  void            setPattern(String pattern)          { this.pattern = pattern; }

}
