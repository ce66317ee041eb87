/*
 * Full-screen WebView page that reuses the agreement layout and shows whatever address
 * ConfigService returns as its about link; links followed there load in the same view, and back
 * closes the screen.
 */
package com.brivorix.miao.ui.tabme;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivorix.miao.R;
import com.brivorix.miao.services.ConfigService;
import com.brivorix.miao.ui.BaseActivity;

public class DownloadActivity extends BaseActivity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_agreement);

		super.onCreate(savedInstanceState);

		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// The address is read from the shared ConfigService instance each time the screen is
		// created, so it follows whatever that service holds at that moment.
		webView.loadUrl(ConfigService.getInstance().getAboutLink());
	}

	@Override
	public void OnBackButtonClick(View v) {
		finish();
	}
}
