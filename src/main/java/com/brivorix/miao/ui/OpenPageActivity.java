/*
 * Splash screen that decides where the app goes on launch, using the shared start mark and the
 * stored user_info preferences. onCreate reads the login type and, only when status is 2, the
 * saved username and password; with both present it navigates at once, otherwise after a
 * one-second timer. navigateByStartMark sends a first launch to the welcome pages, hands saved
 * Weibo or QQ logins to their auth screens, replays a saved phone login through SubuserTask, and
 * sends the rest to LoginActivity. A Login mark without saved credentials is reset to status 1 and
 * NotLogin before LoginActivity opens.
 */
package com.brivorix.miao.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.MiaoUserType;
import com.brivorix.miao.qqapi.QQAuthActivity;
import com.brivorix.miao.util.SoftinfoUtil;
import com.brivorix.miao.weiboapi.SinaAuthActivity;

import java.util.Timer;
import java.util.TimerTask;

public class OpenPageActivity extends BaseActivity {
	Timer timer;
	SharedPreferences prefs = null;

	private String password = null;

	private String username = null;
	/**
	 * Defaults to phone login when no loginType preference exists; the stored int is used as an
	 * ordinal of MiaoUserType.
	 */
	private MiaoUserType loginType = MiaoUserType.MiaoUserTypePhone;

	private void startSubuserLogin(String user, String password2) {
		new SubuserTask(this).execute(user, password2);
	}

	public void navigateByStartMark() {
		StartMarkEnum startMarkEnum = StartMark.getStartMark();
		// After the welcome pages are started the mark becomes NotLogin and status 1, so this
		// branch is not taken again unless the mark is written back.
		if (startMarkEnum == StartMarkEnum.FristTimeStart) {
			startActivityReorderToFront(WelcomActivity.class);
			StartMark.writeStartMark(StartMarkEnum.NotLogin);
			prefs.edit().putInt("status", 1).commit();
			finish();
		} else {
			if (startMarkEnum == StartMarkEnum.Login) {
				// A Login mark without both saved values, as on the timer path where they stayed
				// null, is downgraded to NotLogin and falls through to LoginActivity.
				if (username == null || password == null) {
					prefs.edit().putInt("status", 1).commit();
					StartMark.writeStartMark(StartMarkEnum.NotLogin);
				} else {
					// Third-party logins are redone by their own auth screens in sso mode; any
					// other type is a phone login replayed with the stored password.
					if (loginType == MiaoUserType.MiaoUserTypeWeiBo) {

						Intent intent = new Intent(this, SinaAuthActivity.class);
						intent.putExtra("type", "sso");
						startActivity(intent);
						finish();
						return;
					} else if (loginType == MiaoUserType.MiaoUserTypeQQ) {

						Intent intent = new Intent(this, QQAuthActivity.class);
						intent.putExtra("type", "sso");
						startActivity(intent);
						finish();
						return;
					}

					startSubuserLogin(username, password);
					// Returns without finishing; SubuserTask finishes the activity after the login
					// attempt.
					return;
				}
			}
			startActivityReorderToFront(LoginActivity.class);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_open_page);

		if (prefs.contains("loginType")) {

			int mark = prefs.getInt("loginType", 0);
			loginType = MiaoUserType.values()[mark];
		}
		if (prefs.contains("status") && prefs.contains("username")
				&& prefs.contains("password")) {
			int status = prefs.getInt("status", 1);
			// Credentials are only taken when status is 2, the value written after a successful
			// login; status 1 leaves them null.
			if (status == 2) {
				username = prefs.getString("username", null);
				password = prefs.getString("password", null);
			}
		}
		if (username != null && password != null) {
			navigateByStartMark();

		} else {
			// without stored credentials the splash page stays for one second
			timer = new Timer();
			// The TimerTask runs on the Timer's own thread, not the UI thread; onDestroy cancels
			// it if the activity goes away first.
			timer.schedule(new TimerTask() {
				public void run() {

					SoftinfoUtil.toPinyin("喵");
					navigateByStartMark();

				}
			}, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Replays a saved phone login in the background; the error field carries any exception from
	 * doInBackground to onPostExecute on the UI thread.
	 */
	class SubuserTask extends AsyncTask<String, Void, Void> {
	    private volatile Exception error = null;

	    final OpenPageActivity activity;
	    
	    
	    SubuserTask(OpenPageActivity activityparam) {
	    	activity = activityparam;
	    }

	    @Override
	    protected void onPreExecute() {
	    }

	    @Override
	    protected Void doInBackground(String... params) {
	        try {
	            SoftinfoUtil.toPinyin("喵");
	            AvosService.login(params[0], params[1]);
	        } catch (Exception e) {
	            error = e;
	            e.printStackTrace();
	        }
	        return null;
	    }

	    @Override
	    protected void onProgressUpdate(Void... result) {
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        if (error != null) {
	            // automatic login failed, fall back to the phone login page
	            Intent intent = new Intent(activity, PhoneNumLoginActivity.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            activity.startActivity(intent);
	            activity.overridePendingTransition(R.drawable.softinfo_slide_right_in,
	                    R.drawable.softinfo_slide_stop);
	            // A failed auto-login sets status back to 1, so the next launch loads no
	            // credentials and takes the timer path instead of retrying.
	            activity.prefs.edit().putInt("status", 1).commit();
	            StartMark.writeStartMark(StartMarkEnum.NotLogin);
	        }
	        else {

	            activity.prefs.edit().putInt("status", 2).commit();
	            StartMark.writeStartMark(StartMarkEnum.Login);
	            Intent intent = new Intent(activity, MainWorkActivity.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            activity.startActivity(intent);
	        }
	        // Runs on both outcomes, so the splash screen is not kept after the login attempt.
	        activity.finish();
	    }
	}
}
