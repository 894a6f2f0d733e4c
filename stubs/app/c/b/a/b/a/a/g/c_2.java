// Stand-in for the Samsung in-app purchase SDK's OwnedProductVo (minified names kept): g = getItemId,
// u = getPassThroughParam.
package c.b.a.b.a.a.g;

public class c_2 {
    private final String itemId;
    private final String passThroughParam;

    public c_2(String itemId, String passThroughParam) {
        this.itemId = itemId;
        this.passThroughParam = passThroughParam;
    }

    public String g() {
        return itemId;
    }

    public String u() {
        return passThroughParam;
    }
}
