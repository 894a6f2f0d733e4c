// Stand-in for RevenueCat's EntitlementInfos: looks an entitlement up by its identifier.
package com.revenuecat.purchases;

import java.util.Set;

public class EntitlementInfos {
    private final Set<String> active;

    EntitlementInfos(Set<String> active) {
        this.active = active;
    }

    /** The entitlement, or null when the user never held it. */
    public EntitlementInfo get(String identifier) {
        // A lapsed entitlement gives null here, not an inactive one as in RevenueCat.
        return active.contains(identifier) ? new EntitlementInfo(true) : null;
    }
}
