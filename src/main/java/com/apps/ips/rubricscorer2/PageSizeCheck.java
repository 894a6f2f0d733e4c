/*
 * run branches on which constructor was used: the PdfLoadClient form goes to runSummary, and the
 * other reads the page state kept on MainActivity. Both paths apply the same rule to the rendered
 * content height against the view width. They store the chosen size on the owning screen, then
 * start the next step with the wide flag.
 */
package com.apps.ips.rubricscorer2;

import android.webkit.WebView;

/**
 * Picks page size "A" or "B" and the orientation for one rubric, then starts its export: on the
 * main screen (PageLoadClient) or in StudentSummary (PdfLoadClient). One of the clients is null.
 */
class PageSizeCheck implements Runnable {

	final WebView view;
	final PageLoadClient client;
    final PdfLoadClient loadClient;
    final WebView webView;


	PageSizeCheck(PageLoadClient client, WebView view){
		this.client = client;

		this.view = view;
		this.loadClient = null;
		this.webView = null;
	}

    PageSizeCheck(PdfLoadClient loadClient, WebView webView) {
        this.loadClient=loadClient;
        this.webView=webView;
        this.client = null;
        this.view = null;
    }

	@Override
	public void run() {
		if (loadClient != null) {
			runSummary();
			return;
		}
		// Wide rubrics are laid out in landscape
		boolean wide = client.activity.numColumns >= client.activity.numRows + 2;
		// More than 7 columns always gives "B", whatever the height.
		if (client.activity.numColumns > 7) {
			client.activity.pageSizeType = "B";
		} else if (wide) {
			// Wide pages compare the height with width / 1.3 and narrow ones with width * 1.3; for
			// example, a 1000 px view switches to "B" above about 769 or above 1300.
			if (client.webView.getContentHeight() > view.getWidth() / 1.3) {
				client.activity.pageSizeType = "B";
			} else {
				client.activity.pageSizeType = "A";
			}
		} else {
			if (client.webView.getContentHeight() > view.getWidth() * 1.3) {
				client.activity.pageSizeType = "B";
			} else {
				client.activity.pageSizeType = "A";
			}
		}

		// Any target other than these three names is passed on as the student target.
		if (client.target.equals("blank")){
			client.activity.showBlankRubric(wide);
		} else if (client.target.equals("viewAll")){
			client.activity.showAllRubrics(wide);
		} else if (client.target.equals("emailAll")){
			client.activity.emailAllRubrics(0, wide);
		} else {
			client.activity.showStudentRubric(client.target, wide);
		}
	}

    /**
     * Applies the same rule as run, using the PdfLoadClient's counts and webView, then exports the
     * pdf for its rubricIndex.
     */
    private void runSummary() {
        boolean targetWiderThanTall;
        if (loadClient.columnCount >= loadClient.rowCount + 2) {
            targetWiderThanTall = true;
        } else {
            targetWiderThanTall = false;
        }

        if (loadClient.columnCount > 7) {
            loadClient.studentSummary.pageSize = "B";
        } else {
            if (targetWiderThanTall) {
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
        loadClient.studentSummary.exportRubricPdf(loadClient.rubricIndex, targetWiderThanTall);

    }
}
