// Stand-in for the Samsung in-app purchase SDK's OnGetProductsDetailsListener (minified names kept).
package c.b.a.b.a.a.e;

import c.b.a.b.a.a.g.b_2;
import c.b.a.b.a.a.g.d_2;

import java.util.ArrayList;

public interface a_2 {
    /** onGetProducts. */
    void c(b_2 error, ArrayList<d_2> products);
}
