// Stand-in for the Samsung in-app purchase SDK's HelperDefine (minified name kept as the app calls it).
package c.b.a.b.a.a.d;

public class a_2 {
    /** OperationMode. */
    public enum a_3 {
        OPERATION_MODE_PRODUCTION, OPERATION_MODE_TEST, OPERATION_MODE_TEST_FAILURE
    }
}
