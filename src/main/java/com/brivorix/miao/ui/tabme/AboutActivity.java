/*
 * Screen of links from the about page: each click handler opens one destination, either another
 * screen of the app, a mail composer addressed to the feedback mailbox, or a version-check dialog,
 * and the back control closes the screen.
 */
package com.brivorix.miao.ui.tabme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.brivorix.miao.R;
import com.brivorix.miao.learn.LearnScrollActivity;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.updateapp.DialogCheckVersion;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);

	}

	public void OnAgreementClick(View v) {
		startActivityReorderToFront(AgreementActivity.class);
	}

	public void OnLearnClick(View v) {
		Intent i = new Intent(this, LearnScrollActivity.class);
		startActivity(i);
	}

	public void OnEmailClick(View v) {
		sendEmail();
	}

	public void OnUpdateClick(View v) {
		new DialogCheckVersion(AboutActivity.this, R.style.DownloadDialog).show();
	}

	/**
	 * ACTION_SENDTO with a mailto URI asks the system for an app that composes mail to that
	 * recipient.
	 */
	private void sendEmail() {
		Uri uri = Uri.parse("mailto:feedback@mail.example");
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		startActivity(it);
	}

	@Override
	public void OnBackButtonClick(View v) {
		finish();
	}
}
