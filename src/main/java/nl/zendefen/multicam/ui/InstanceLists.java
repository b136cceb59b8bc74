/*
 * Compares two lists by the identity of their elements, so the main screen can tell when workers
 * were rebuilt with new engine objects even though the count stayed the same.
 */
package nl.zendefen.multicam.ui;

import java.util.List;

final class InstanceLists {

    private InstanceLists() {}

    /** True when both lists hold the very same objects in the same order. */
    static <T> boolean sameInstances(List<T> a, List<T> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) != b.get(i)) return false;
        }
        return true;
    }
}
