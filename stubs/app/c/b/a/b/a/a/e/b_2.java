// Stand-in for the Samsung in-app purchase SDK's OnGetOwnedListListener (minified names kept).
package c.b.a.b.a.a.e;

import c.b.a.b.a.a.g.c_2;

import java.util.ArrayList;

public interface b_2 {
    /** onGetOwnedProducts. */
    void d(c.b.a.b.a.a.g.b_2 error, ArrayList<c_2> ownedProducts);
}
