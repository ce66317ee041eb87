/*
 * Screen for finding friends by phone number or inviting them through sharing. A typed number is
 * checked for being empty, then for validity, and only a passing number is sent on to
 * SearchNewFriendActivity. The other click handlers open sharing screens or call sharing helpers
 * for QQ, Qzone, SMS, Sina and WeChat. The focus button takes focus on create and again on every
 * resume, and the soft keyboard is hidden on pause.
 */
package com.brivorix.miao.ui.tabfriend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivorix.miao.R;
import com.brivorix.miao.qqapi.QQActivity;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.util.SMSShareUtil;
import com.brivorix.miao.util.SoftinfoUtil;
import com.brivorix.miao.weiboapi.SinaActivity;
import com.brivorix.miao.wxapi.WXEntryActivity;

public class SearchFriendActivity extends BaseActivity {
	public int selectedIndex = -1;

	EditText phonenumEditText;
	Button focusButton;

	Bundle savedInstanceState;

	public void OnAddPhoneListClick(View view) {
		startActivityReorderToFront(AddNewFriendActivity.class);
	}

	@Override
	public void OnBackButtonClick(View view) {
		finish();
		overridePendingTransition(R.drawable.softinfo_slide_stop,
				R.drawable.softinfo_slide_right_out);
	}

	/**
	 * Used by both the search button and the editor action in onCreate. An empty field shows
	 * null_phonenum, a non-empty number that fails isValidPhone shows invalid_phonenum, and only a
	 * number passing both checks starts the next screen.
	 */
	public void OnPhonenumSearchButtonClick(View view) {
		String phonenum = phonenumEditText.getText().toString();
		if (phonenum.equals("")) {
			SoftinfoUtil.showMessage(this,
					this.getString(R.string.null_phonenum));
		} else if (!SoftinfoUtil.isValidPhone(phonenum)) {
			SoftinfoUtil.showMessage(this,
					this.getString(R.string.invalid_phonenum));
		} else {
			Intent intent = new Intent(this, SearchNewFriendActivity.class);
			Bundle bundle = new Bundle();
			// SearchNewFriendActivity takes the whole extras Bundle as its search arguments and
			// passes it to AvosService.queryUsers, so this key is what the query receives.
			bundle.putString("mobile", phonenum);
			intent.putExtras(bundle);
			startActivityReorderToFront(intent);
		}
	}

	public void OnQQShareClick(View view) {
		Intent intent = new Intent(this, QQActivity.class);
		// Both QQ handlers open the same activity and differ only in this "type" extra: "qq" here
		// and "qzone" below.
		intent.putExtra("type", "qq");
		startActivity(intent);
	}

	public void OnQQZoneShareClick(View view) {
		Intent intent = new Intent(this, QQActivity.class);
		intent.putExtra("type", "qzone");
		startActivity(intent);
	}

	public void OnSMSShareClick(View view) {
		String message = this.getString(R.string.share_friend_by_sms);
		SMSShareUtil.sendSms(this, "", message);
	}

	public void OnSinaShareClick(View view) {
		Intent intent = new Intent(this, SinaActivity.class);
		startActivity(intent);
	}

	public void OnWeiXinQuanShareClick(View view) {
		// Both WeChat handlers call the same helper and differ only in the boolean: true here,
		// false in OnWeiXinShareClick.
		WXEntryActivity.shareToWeixinCircle(this, true);
	}

	public void OnWeiXinShareClick(View view) {
		WXEntryActivity.shareToWeixinCircle(this, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置窗口特征(去掉标题栏)；
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before content is added, so requestWindowFeature has
		// to run before setContentView; the other order makes Android throw.
		setContentView(R.layout.activity_search_friend);
		this.savedInstanceState = savedInstanceState;
		phonenumEditText = (EditText) findViewById(R.id.phonenum_edittext);
		phonenumEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Returning false leaves the event to the default editor handling, so the
						// search fires and the field still processes the action. A hardware Enter
						// key searches on its press only, not again on its release.
						if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
							OnPhonenumSearchButtonClick(v);
						return false;
					}
				});
		focusButton = (Button) findViewById(R.id.focus_button);
		// Focus goes to this button rather than the phone field, and onResume repeats this each
		// time the screen comes back.
		focusButton.requestFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// getCurrentFocus() returns null when no view has focus. The resulting exception, like any
		// other thrown here, is swallowed so that pausing always completes.
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		focusButton.requestFocus();
	}
}
