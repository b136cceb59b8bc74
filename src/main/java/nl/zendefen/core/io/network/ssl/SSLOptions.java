/*
 * SSL settings for HTTP clients: the certificate pins to enforce, one PinnedCertificates entry per
 * domain pattern. An empty list pins nothing.
 */
package nl.zendefen.core.io.network.ssl;

import java.util.ArrayList;
import java.util.List;

import nl.zendefen.core.utils.json.SerializableBase;

public class SSLOptions extends SerializableBase {
    private List<PinnedCertificates> pinned_certificates = new ArrayList<>();

    /** The live list; null from JSON is repaired to an empty list. */
    public List<PinnedCertificates> getPinnedCertificates() {
        if(pinned_certificates == null) pinned_certificates = new ArrayList<>();
        return pinned_certificates;
    }
}
