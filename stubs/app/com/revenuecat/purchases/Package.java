// Stand-in for RevenueCat's Package: one Google Play product.
package com.revenuecat.purchases;

import com.android.billingclient.api.SkuDetails;

/**
 * Keeps only the product; RevenueCat's Package also carries an identifier, a package type and the
 * offering it belongs to.
 */
public class Package {
    private final SkuDetails product;

    Package(SkuDetails product) {
        this.product = product;
    }

    public SkuDetails getProduct() {
        return product;
    }
}
