/*
 * Waits for the offscreen rubric page that StudentSummary.showRubricPreview builds to finish
 * loading, then schedules a PageSizeCheck for it. The constructor only stores the activity, the
 * rubric's column and row counts, the WebView and the rubric index, so the scheduled check can
 * read them from this client.
 */
package com.apps.ips.rubricscorer2;

import android.os.Handler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class PdfLoadClient extends WebViewClient
{
    final StudentSummary studentSummary;
    final int columnCount;
    final int rowCount;
    final WebView webView;
    final int rubricIndex;



    PdfLoadClient(StudentSummary studentSummary, int columnCount,
                  int rowCount, WebView webView, int rubricIndex)
    {
        this.studentSummary=studentSummary;
        this.columnCount=columnCount;
        this.rowCount=rowCount;
        this.webView=webView;
        this.rubricIndex=rubricIndex;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false keeps every navigation inside this WebView instead of handing it to
        // another app.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        /*Check content size after a short delay*/
        // The 500 ms delay gives layout time to finish, so getContentHeight reflects the rendered
        // rubric.
        new Handler().postDelayed(new PageSizeCheck(this, view),500);
    }

}
