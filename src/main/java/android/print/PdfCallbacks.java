package android.print;

/**
 * Subclassable forms of PrintDocumentAdapter's layout and write callbacks. Their constructors are
 * not public in the SDK's stub jar, so the subclasses live in this package; the framework's own
 * constructors are public at run time.
 */
public final class PdfCallbacks {

    private PdfCallbacks() {
    }

    public abstract static class Layout extends PrintDocumentAdapter.LayoutResultCallback {
    }

    public abstract static class Write extends PrintDocumentAdapter.WriteResultCallback {
    }
}
