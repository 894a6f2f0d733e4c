// Stand-in for the Samsung in-app purchase SDK's OnPaymentListener (minified names kept).
package c.b.a.b.a.a.e;

import c.b.a.b.a.a.g.e_2;

public interface c_2 {
    /** onPayment. */
    void f(c.b.a.b.a.a.g.b_2 error, e_2 purchase);
}
