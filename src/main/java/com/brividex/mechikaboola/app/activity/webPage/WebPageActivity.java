/*
 * Loads a single page given by intent extras into a WebView with JavaScript on, and closes on the
 * header's back label.
 */
package com.brividex.mechikaboola.app.activity.webPage;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;

/**
 * Shows the page at the "url" extra under a header titled with the "title" extra.
 */
public class WebPageActivity extends BaseActivity {
	private AQuery mAq = new AQuery(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page);
		super.initHeader(this, getIntent().getStringExtra("title"));
		mAq.find(R.id.HeaderLeftLable).text(R.string.CmnBack);
		// The right side of the header is hidden but keeps its space.
		mAq.find(R.id.HeaderRight).invisible();

		WebView webView = (WebView) mAq.find(R.id.WebPageView).getView();
		// Links open in this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// JavaScript stays enabled for every page loaded here, including ones reached by links.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void clickHeaderLeft(View view) {
		finish();
	}
}
