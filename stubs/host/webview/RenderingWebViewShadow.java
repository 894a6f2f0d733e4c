/*
 * Stand-in for the WebView renderer (Chromium), which Robolectric does not have: a Robolectric
 * shadow of android.webkit.WebView, registered in src/test/resources/robolectric.properties. It keeps
 * the loaded HTML, tells the WebViewClient the page finished (posted to the main looper, as a real
 * load finishes later), gives the content height by laying the HTML out at the view's width, and
 * its print adapter writes a real PDF of the HTML at the asked page size through openhtmltopdf
 * (PDFBox); HTML is first made well formed with jsoup.
 */
package webview;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfBoxRenderer;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Layout and PDF output come from openhtmltopdf working on the HTML after jsoup has cleaned it,
 * not from Chromium. So scripts in the page never run here, as they would in a real WebView, and
 * the layout can differ from a real one. getContentHeight and onWrite each build a fresh renderer
 * through builder() from the last HTML loaded.
 */
@Implements(WebView.class)
public class RenderingWebViewShadow extends ShadowWebView {

    static final java.util.logging.Logger PDFBOX_LOG = java.util.logging.Logger.getLogger("org.apache.pdfbox");

    static {
        com.openhtmltopdf.util.XRLog.setLoggingEnabled(false);
        PDFBOX_LOG.setLevel(java.util.logging.Level.SEVERE);
    }

    @RealObject
    WebView webView;
    String html = "";

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        html = data;
        final String url = baseUrl == null ? "about:blank" : baseUrl;
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) client.onPageFinished(webView, url);
        });
    }

    /** Chromium sets the frame through View's own setFrame; so does this renderer. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** The last HTML loaded. */
    public String getHtml() {
        return html;
    }

    /** The height in CSS px of the HTML laid out at the view's width (1 px a CSS px). */
    @Implementation
    protected int getContentHeight() {
        int width = Math.max(1, webView.getWidth());
        try (PdfBoxRenderer renderer = builder(width / 96f, 1000f, BaseRendererBuilder.PageSizeUnits.INCHES)
                .toStream(OutputStream.nullOutputStream()).buildPdfRenderer()) {
            renderer.layout();
            return (int) Math.ceil(renderer.getRootBox().getHeight() / renderer.getSharedContext().getDotsPerPixel());
        } catch (Exception e) {
            return 0;
        }
    }

    PdfRendererBuilder builder(float width, float height, BaseRendererBuilder.PageSizeUnits units) {
        PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.useFastMode();
        builder.withW3cDocument(new W3CDom().fromJsoup(document()), null);
        builder.useDefaultPageSize(width, height, units);
        return builder;
    }

    /**
     * The HTML as a browser reads it: "&nbsp" without ';' is a space, style elements anywhere
     * apply, and the page has no margins of its own (the print attributes set none).
     */
    Document document() {
        Document document = Jsoup.parse(html.replaceAll("&nbsp(?!;)", "&nbsp;"));
        for (Element style : document.body().select("style")) document.head().appendChild(style);
        document.head().appendElement("style").text("@page { margin: 0 }");
        return document;
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PrintDocumentAdapter() {
            PrintAttributes attributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
                                 LayoutResultCallback callback, Bundle extras) {
                attributes = newAttributes;
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                                WriteResultCallback callback) {
                PrintAttributes.MediaSize size = attributes.getMediaSize();
                try {
                    // The descriptor stays open: its owner closes it. MediaSize is in mils (1/1000 inch).
                    OutputStream out = new FileOutputStream(destination.getFileDescriptor());
                    builder(size.getWidthMils() / 1000f, size.getHeightMils() / 1000f, BaseRendererBuilder.PageSizeUnits.INCHES)
                            .toStream(out).run();
                    out.flush();
                } catch (Exception e) {
                    callback.onWriteFailed(e.toString());
                    return;
                }
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        };
    }
}
