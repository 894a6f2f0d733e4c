/*
 * Drives a PrintDocumentAdapter through the calls the print framework would make: onStart,
 * onLayout, onWrite for all pages into a descriptor opened on the target file, and then onFinish.
 * Each step reports through a callback, so print can return before the file is written. Every
 * outcome the adapter reports ends in exactly one call to onSuccess or onFailure. The descriptor
 * is closed and onFinish called on each of those paths, and a failed or cancelled run deletes the
 * file.
 */
package pdf.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PdfCallbacks;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.IOException;

/**
 * Writes what a PrintDocumentAdapter prints into a PDF file, with the given attributes and without
 * the system print dialog: layout, then write of all pages, then the callback.
 */
public class PrintHelper {

    public interface Callback {
        void onSuccess(String fileName);
        void onFailure();
    }

    private final PrintAttributes attributes;

    public PrintHelper(PrintAttributes attributes) {
        this.attributes = attributes;
    }

    /** Prints to new File(dir, path); the callback gets the file's absolute path. */
    public void print(final PrintDocumentAdapter adapter, File dir, String path, final Callback callback) {
        final File out = new File(dir, path);
        // Creates missing folders for a path such as "reports/a.pdf"; if they cannot be made, the
        // open below fails and reports onFailure.
        out.getParentFile().mkdirs();
        final ParcelFileDescriptor pfd;
        try {
            // CREATE with TRUNCATE overwrites an existing file from the start, so an older and
            // longer PDF leaves no trailing bytes.
            pfd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            // The adapter has not been started yet, so this path calls no onFinish.
            callback.onFailure();
            return;
        }
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PdfCallbacks.Layout() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                // Writing starts only from onLayoutFinished, so the adapter has laid out its pages
                // before it writes.
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, pfd, new CancellationSignal(),
                        new PdfCallbacks.Write() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        // The descriptor is closed before onSuccess so the caller gets a finished
                        // file.
                        close(pfd);
                        adapter.onFinish();
                        callback.onSuccess(out.getAbsolutePath());
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        fail(adapter, pfd, out, callback);
                    }

                    @Override
                    public void onWriteCancelled() {
                        fail(adapter, pfd, out, callback);
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                fail(adapter, pfd, out, callback);
            }

            @Override
            public void onLayoutCancelled() {
                fail(adapter, pfd, out, callback);
            }
        }, new Bundle());
    }

    private static void fail(PrintDocumentAdapter adapter, ParcelFileDescriptor pfd, File out, Callback callback) {
        close(pfd);
        // The partial file is removed so that a failed run leaves nothing at the target path.
        out.delete();
        adapter.onFinish();
        callback.onFailure();
    }

    private static void close(ParcelFileDescriptor pfd) {
        try {
            // A close error is ignored; success or failure is decided by the adapter's callbacks
            // alone.
            pfd.close();
        } catch (IOException ignored) {
        }
    }
}
