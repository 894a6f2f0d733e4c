package com.apps.ips.rubricscorer2;

import android.webkit.WebView;

class PageSizeCheck implements Runnable {

	final WebView view;
	final PageLoadClient client;


	PageSizeCheck(PageLoadClient client, WebView view){
		this.client = client;

		this.view = view;
	}

	@Override
	public void run() {
		// Wide rubrics are laid out in landscape
		boolean c = client.activity.numColumns >= client.activity.numRows + 2;
		if (client.activity.numColumns > 7) {
			client.activity.pageSizeType = "B";
		} else if (c) {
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

		if (client.target.equals("blank")){
			client.activity.showBlankRubric(c);
		} else if (client.target.equals("viewAll")){
			client.activity.showAllRubrics(c);
		} else if (client.target.equals("emailAll")){
			client.activity.emailAllRubrics(0, c);
		} else {
			client.activity.showStudentRubric(client.target, c);
		}
	}
}
