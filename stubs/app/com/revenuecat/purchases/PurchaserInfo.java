// Stand-in for RevenueCat's PurchaserInfo: the entitlements the user holds.
package com.revenuecat.purchases;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds entitlements alone, without the subscriptions, purchase dates and expirations that
 * RevenueCat's PurchaserInfo also reports.
 */
public class PurchaserInfo {
    private final EntitlementInfos entitlements;

    PurchaserInfo(Set<String> active) {
        entitlements = new EntitlementInfos(new HashSet<>(active));
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }
}
