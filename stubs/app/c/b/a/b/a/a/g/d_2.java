// Stand-in for the Samsung in-app purchase SDK's ProductVo (minified names kept): j = getItemPriceString.
package c.b.a.b.a.a.g;

public class d_2 {
    private final String price;

    public d_2(String price) {
        this.price = price;
    }

    public String j() {
        return price;
    }
}
