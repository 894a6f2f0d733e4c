// Stand-in for RevenueCat's Purchases (its backend and Google Play can't be reached here): only the
// members the app calls. The store offers one monthly package; the user declines every purchase, so
// nothing is owned, unless a test calls approveNextPurchase() first.
package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.revenuecat.purchases.interfaces.Callback;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import org.json.JSONException;

import java.util.Collections;

public class Purchases {
    static final String PRODUCT_JSON = "{\"productId\":\"rubricscorer2.premiumfeatures.monthly1\",\"type\":\"subs\","
            + "\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\"}";
    static final String ENTITLEMENT = "Premium";
    private static final Purchases INSTANCE = new Purchases();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Returns the instance even though configure was never called, whereas RevenueCat throws here
     * until Purchases has been configured.
     */
    public static Purchases getSharedInstance() {
        return INSTANCE;
    }

    /** Test-only: the user accepts the next purchase sheet instead of declining it. */
    public static void approveNextPurchase() {
        StoreAccount.current().acceptsNextPurchase = true;
    }

    /**
     * Always answers true without asking Google Play's billing client, as RevenueCat does.
     */
    public static void isBillingSupported(Context context, Callback<Boolean> callback) {
        MAIN.post(() -> callback.onReceived(true));
    }

    /**
     * The offering is rebuilt from the fixed product on every call, so no server is reached and
     * the answer never changes.
     */
    public void getOfferings(ReceiveOfferingsListener listener) {
        try {
            Package monthly = new Package(new SkuDetails(PRODUCT_JSON));
            Offerings offerings = new Offerings(new Offering(Collections.singletonList(monthly)));
            MAIN.post(() -> listener.onReceived(offerings));
        } catch (JSONException e) {
            MAIN.post(() -> listener.onError(new PurchasesError(e.toString())));
        }
    }

    /**
     * No purchase sheet is ever shown. Only approveNextPurchase decides the outcome, a null
     * package counts as declined, and this call uses up the approval whatever the result.
     */
    public void purchasePackage(Activity activity, Package packageToPurchase, MakePurchaseListener listener) {
        StoreAccount account = StoreAccount.current();
        boolean accepted = account.acceptsNextPurchase && packageToPurchase != null;
        account.acceptsNextPurchase = false;
        if (!accepted) {
            MAIN.post(() -> listener.onError(new PurchasesError("Purchase was cancelled."), true));
            return;
        }
        account.activeEntitlements.add(ENTITLEMENT);
        try {
            Purchase purchase = new Purchase("{\"productId\":\"" + packageToPurchase.getProduct().getSku()
                    + "\",\"purchaseState\":1,\"purchaseTime\":" + System.currentTimeMillis() + "}", "");
            PurchaserInfo info = new PurchaserInfo(account.activeEntitlements);
            MAIN.post(() -> listener.onCompleted(purchase, info));
        } catch (JSONException e) {
            MAIN.post(() -> listener.onError(new PurchasesError(e.toString()), false));
        }
    }

    /**
     * Only repeats the entitlements held on the device's account; unlike RevenueCat's restore,
     * nothing is queried from Google Play.
     */
    public void restorePurchases(ReceivePurchaserInfoListener listener) {
        getPurchaserInfo(listener);
    }

    public void getPurchaserInfo(ReceivePurchaserInfoListener listener) {
        PurchaserInfo info = new PurchaserInfo(StoreAccount.current().activeEntitlements);
        MAIN.post(() -> listener.onReceived(info));
    }
}
