package com.apps.ips.rubricscorer2;

import android.webkit.WebView;

/**
 * Picks page size "A" or "B" and the orientation for one rubric, then starts its export.
 */
class PageSizeCheck implements Runnable{
    final PdfLoadClient loadClient;
    final WebView webView;
    PageSizeCheck(PdfLoadClient loadClient, WebView webView) {
        this.loadClient=loadClient;
        this.webView=webView;
    }

    public void run() {
        boolean targetWiderThanTall;
        if (loadClient.columnCount >= loadClient.rowCount + 2) {
            targetWiderThanTall = true;
        } else {
            targetWiderThanTall = false;
        }

        // More than 7 columns always uses "B".
        if (loadClient.columnCount > 7) {
            loadClient.studentSummary.pageSize = "B";
        } else {
            if (targetWiderThanTall) {
                // A wide grid switches to "B" when its height exceeds width / 1.3; at 1300 px wide
                // the limit is 1000. A tall grid at 1000 px wide has a limit of 1300.
                if ( loadClient.webView.getContentHeight() >
                        webView.getWidth() / 1.3) {
                    loadClient.studentSummary.pageSize="B";}
                else { loadClient.studentSummary.pageSize="A"; }
            } else {
                if (loadClient.webView.getContentHeight() >
                        webView.getWidth() * 1.3) {
                    loadClient.studentSummary.pageSize = "B";
                } else {
                    loadClient.studentSummary.pageSize = "A";
                }
            }
        }
        // pageSize must be assigned before this call, because exportRubricPdf reads it.
        loadClient.studentSummary.exportRubricPdf(loadClient.rubricIndex, targetWiderThanTall);

    }
}
