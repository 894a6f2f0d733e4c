// Stand-in for RevenueCat's PurchasesError: a message.
package com.revenuecat.purchases;

/**
 * Carries only a message, with no error code or getters, unlike RevenueCat's PurchasesError.
 */
public class PurchasesError {
    private final String message;

    PurchasesError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "PurchasesError(" + message + ")";
    }
}
