/*
 * Holds a read-only view of the package map, read by key or whole. To change the packages, take
 * mutableCopy, edit it and build a new snapshot; toList gives them sorted by frecency.
 */
package co.garlador.garlador;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An unchangeable view of the cached packages, by key.
 */
class PackageSnapshot {
    private final Map<String, CachedPackage> packages;

    PackageSnapshot(Map<String, CachedPackage> packages) {
        // The view wraps the given map without copying it, so changes the caller makes to that map
        // still show through.
        this.packages = Collections.unmodifiableMap(packages);
    }

    CachedPackage get(String key) {
        return packages.get(key);
    }

    Map<String, CachedPackage> asMap() {
        return packages;
    }

    Map<String, CachedPackage> mutableCopy() {
        return new HashMap<>(packages);
    }

    /**
     * The packages, most used first.
     */
    List<CachedPackage> toList() {
        List<CachedPackage> list = new ArrayList<>(packages.values());
        Collections.sort(list, new Comparator<CachedPackage>() {
            @Override
            public int compare(CachedPackage a, CachedPackage b) {
                // b is compared to a, so higher frecency sorts first: 7 comes before 3.
                return Long.compare(b.getFrecency(), a.getFrecency());
            }
        });
        return list;
    }
}
