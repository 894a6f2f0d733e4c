// Stand-in for the Samsung in-app purchase SDK's IapHelper (the Galaxy Store that answers it can't be had
// here; minified names kept as the app calls them): m = getInstance, u = setOperationMode,
// o = getProductsDetails, w = startPayment, n = getOwnedList. The store lists the monthly subscriptions;
// the user cancels every payment, so nothing is owned, unless a test calls approveNextPayment() first.
// Answers go to the listener on the main thread.
package c.b.a.b.a.a.d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import c.b.a.b.a.a.g.b_2;
import c.b.a.b.a.a.g.c_2;
import c.b.a.b.a.a.g.e_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class d_2 {
    static final List<String> ITEMS = Arrays.asList("rubricscorer2.premiumfeatures.monthly1",
            "rubricscorer2.premiumfeatures.monthly2", "rubricscorer2.premiumfeatures.monthly3");
    static final String PRICE = "$1.99";
    static final int ERROR_NONE = 0;
    static final int PAYMENT_IS_CANCELED = 1;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<Object, d_2> HELPERS = new WeakHashMap<>();

    private a_2.a_3 mode = a_2.a_3.OPERATION_MODE_PRODUCTION;
    private boolean acceptsNextPayment;
    /** Owned items as itemId and passThroughParam pairs. */
    private final List<String[]> owned = new ArrayList<>();

    private d_2() {
    }

    /** getInstance: one helper (and so one store user) per application. */
    public static synchronized d_2 m(Context context) {
        return HELPERS.computeIfAbsent(context.getApplicationContext(), c -> new d_2());
    }

    /** Test-only: the user completes the next payment instead of cancelling it. */
    public static void approveNextPayment(Context context) {
        m(context).acceptsNextPayment = true;
    }

    /** setOperationMode. */
    public void u(a_2.a_3 operationMode) {
        // The mode is stored but never read here, so test and test-failure modes change nothing;
        // in the SDK they switch to test purchases that succeed or always fail.
        mode = operationMode;
    }

    /** getProductsDetails for a comma-separated list of item ids. */
    public void o(String itemIds, c.b.a.b.a.a.e.a_2 listener) {
        ArrayList<c.b.a.b.a.a.g.d_2> products = new ArrayList<>();
        for (String id : itemIds.split(",")) {
            if (ITEMS.contains(id.trim())) products.add(new c.b.a.b.a.a.g.d_2(PRICE));
        }
        MAIN.post(() -> listener.c(new b_2(ERROR_NONE, ""), products));
    }

    /** startPayment. */
    public void w(String itemId, String passThroughParam, boolean showSuccessDialog, c.b.a.b.a.a.e.c_2 listener) {
        boolean accepted = acceptsNextPayment && ITEMS.contains(itemId);
        acceptsNextPayment = false;
        if (!accepted) {
            MAIN.post(() -> listener.f(new b_2(PAYMENT_IS_CANCELED, "Payment canceled"), null));
            return;
        }
        owned.add(new String[]{itemId, passThroughParam});
        MAIN.post(() -> listener.f(new b_2(ERROR_NONE, "Success"), new e_2(itemId, passThroughParam)));
    }

    /** getOwnedList. */
    public void n(String productType, c.b.a.b.a.a.e.b_2 listener) {
        // productType is ignored, so every owned item is listed whatever type is asked for; the
        // SDK filters by it.
        ArrayList<c_2> items = new ArrayList<>();
        for (String[] item : owned) items.add(new c_2(item[0], item[1]));
        MAIN.post(() -> listener.d(new b_2(ERROR_NONE, ""), items));
    }
}
