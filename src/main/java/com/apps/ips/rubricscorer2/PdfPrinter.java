/*
 * Renders a WebView's content into a PDF file at a chosen page size and orientation. It builds
 * print attributes, then passes the WebView's print adapter, the target file and the title to
 * PrintHelper. PrintHelper's success or failure is passed on to the caller's PdfCallback.
 */
package com.apps.ips.rubricscorer2;

import android.app.Activity;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

import java.io.File;

import pdf.print.PrintHelper;

public class PdfPrinter {

    /**
     * Receives the outcome of printToPdf: onFinished gets the file name reported by PrintHelper,
     * and onFailed is called on failure.
     */
    public interface PdfCallback {
        void onFinished(String file);
        void onFailed();
    }

    public static void printToPdf(Activity activity, WebView webView, File file, String pageTitle, final boolean landscape, String size, final PdfCallback listener) {
        // Creates print adapter that we use to write PDF.
        String appText = activity.getString(R.string.app_name);

        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(appText + " Document");

        PrintAttributes.MediaSize mediaSize;
        int resolution = 600;
        // Only the exact string "A" selects A4; any other value, including "a", selects A3. A null
        // size throws here.
        if(size.equals("A")){
            mediaSize = PrintAttributes.MediaSize.ISO_A4;
        }else{
            mediaSize = PrintAttributes.MediaSize.ISO_A3;
        }

        PrintAttributes attributes;
        // Landscape rotates the same media size rather than choosing another one. Both branches
        // ask for 600 dpi and no minimum margins.
        if(landscape){
            attributes = new PrintAttributes.Builder()
                    .setMediaSize(mediaSize.asLandscape())
                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", resolution, resolution))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        }else {
            attributes = new PrintAttributes.Builder()
                    .setMediaSize(mediaSize)
                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", resolution, resolution))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        }
        
        PrintHelper printHelper = new PrintHelper(attributes);

        // The anonymous callback only relays PrintHelper's outcome, so listener must be non-null
        // by the time either method runs.
        printHelper.print(adapter, file, pageTitle, new PrintHelper.Callback() {
            @Override
            public void onSuccess(String fileName) {
                listener.onFinished(fileName);
            }

            @Override
            public void onFailure() {
                listener.onFailed();
            }
        });
    }
}
