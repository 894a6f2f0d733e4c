// Stand-in for the Samsung in-app purchase SDK's ErrorVo (minified names kept): b = getErrorCode (0 = none),
// a = getErrorString.
package c.b.a.b.a.a.g;

public class b_2 {
    private final int code;
    private final String message;

    public b_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int b() {
        return code;
    }

    public String a() {
        return message;
    }
}
