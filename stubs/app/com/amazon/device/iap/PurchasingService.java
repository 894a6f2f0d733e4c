// Stand-in for the Amazon Appstore SDK's PurchasingService (the Appstore client that answers it can't be
// had here): only the members the app calls. The store lists one monthly subscription (term SKU under its
// parent SKU); the user declines every purchase, so nothing is owned, unless a test calls
// approveNextPurchase() first. Answers go to the registered listener on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class PurchasingService {
    static final String TERM_SKU = "rubricscorer2.premiumfeatures.monthly1";
    static final String PARENT_SKU = "com.apps.ips.rubricscorer2.premiumfeatures";
    static final String PRICE = "$1.99";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<Object, Account> ACCOUNTS = new WeakHashMap<>();
    private static PurchasingListener listener;

    /** The user of the running application: what they own and whether they accept the next purchase. */
    private static final class Account {
        boolean acceptsNextPurchase;
        final List<Receipt> receipts = new ArrayList<>();
        final UserData user = new UserData("amzn1.account.local");
    }

    private PurchasingService() {
    }

    private static synchronized Account account() {
        Object app;
        try {
            app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return ACCOUNTS.computeIfAbsent(app, a -> new Account());
    }

    /** Test-only: the user accepts the next purchase instead of declining it. */
    public static void approveNextPurchase() {
        account().acceptsNextPurchase = true;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        // The context is ignored here.
        listener = purchasingListener;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (sku.equals(TERM_SKU)) found.put(sku, new Product(PRICE));
            else unavailable.add(sku);
        }
        deliver(l -> l.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable)));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        Account account = account();
        boolean accepted = account.acceptsNextPurchase;
        account.acceptsNextPurchase = false;
        PurchaseResponse response;
        if (!sku.equals(TERM_SKU)) {
            response = new PurchaseResponse(id, account.user, PurchaseResponse.RequestStatus.INVALID_SKU, null);
        } else if (!accepted) {
            response = new PurchaseResponse(id, account.user, PurchaseResponse.RequestStatus.FAILED, null);
        } else {
            Receipt receipt = new Receipt("receipt-" + id, PARENT_SKU);
            account.receipts.add(receipt);
            response = new PurchaseResponse(id, account.user, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
        }
        deliver(l -> l.onPurchaseResponse(response));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        Account account = account();
        // reset is ignored: every receipt is sent again on each call with hasMore false, while in
        // the SDK false returns only changes since the last call.
        List<Receipt> receipts = new ArrayList<>(account.receipts);
        deliver(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, account.user,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, false)));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // The store keeps no fulfilment state that the app reads back.
    }

    private interface Delivery {
        void to(PurchasingListener listener);
    }

    private static void deliver(Delivery delivery) {
        PurchasingListener target = listener;
        if (target != null) MAIN.post(() -> delivery.to(target));
    }
}
