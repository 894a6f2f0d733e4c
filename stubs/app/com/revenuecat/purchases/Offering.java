// Stand-in for RevenueCat's Offering: its packages.
package com.revenuecat.purchases;

import java.util.List;

/**
 * Unlike RevenueCat's Offering, this stub keeps only the packages, with no identifier.
 */
public class Offering {
    private final List<Package> availablePackages;

    Offering(List<Package> availablePackages) {
        this.availablePackages = availablePackages;
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }
}
