// Stand-in for the Samsung in-app purchase SDK's PurchaseVo (minified names kept): g = getItemId,
// w = getPassThroughParam.
package c.b.a.b.a.a.g;

public class e_2 {
    private final String itemId;
    private final String passThroughParam;

    public e_2(String itemId, String passThroughParam) {
        this.itemId = itemId;
        this.passThroughParam = passThroughParam;
    }

    public String g() {
        return itemId;
    }

    public String w() {
        return passThroughParam;
    }
}
