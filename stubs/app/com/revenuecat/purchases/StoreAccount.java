// Stand-in for the RevenueCat / Google Play account of the device's user (no store or server can be
// reached here). One account per running application; it owns nothing until a test approves a purchase.
package com.revenuecat.purchases;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class StoreAccount {
    private static final Map<Object, StoreAccount> ACCOUNTS = new WeakHashMap<>();

    boolean acceptsNextPurchase;
    final Set<String> activeEntitlements = new HashSet<>();

    static synchronized StoreAccount current() {
        Object app;
        try {
            app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return ACCOUNTS.computeIfAbsent(app, a -> new StoreAccount());
    }
}
