/*
 * Shows the user agreement web page full screen in a WebView with JavaScript on, and the back
 * control closes the screen.
 */
package com.brivorix.miao.ui.tabme;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivorix.miao.R;
import com.brivorix.miao.ui.BaseActivity;

public class AgreementActivity extends BaseActivity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_agreement);

		super.onCreate(savedInstanceState);

		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Returning true after loading the URL into the same view keeps followed links inside this
		// screen instead of passing them to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl("http://www.app.example/agreement.html");
	}

	@Override
	public void OnBackButtonClick(View v) {
		finish();
	}
}
