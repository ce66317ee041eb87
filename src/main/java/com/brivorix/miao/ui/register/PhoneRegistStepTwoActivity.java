/*
 * Runs the second registration step: it asks the cloud service to text a verification code to the
 * phone number from the launching intent, counts down 60 seconds before a resend is allowed, and
 * checks the code and password before moving on. A send runs in RequestSMSAsyncTask on the thread
 * pool and reports to the UI-thread handler with message 0 (sent) or 2 (failed). Message 0 starts
 * a Timer whose CountTimerTask posts 1 each second, then 2 at zero, which re-enables resend and
 * calls cancelTasks. cancelTasks must run before each new request so only one timer and one task
 * exist.
 */
package com.brivorix.miao.ui.register;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVOSCloud;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.util.SoftinfoUtil;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneRegistStepTwoActivity extends BaseActivity {
	
	Button repeatButton;
	String phoneNumber;
	
	private String checkCode = null;
	String password = null;
	private String confirmPassword = null;
	
	private EditText checkCodeEdit = null;
	private EditText passwordEdit = null;
	private EditText confirmPasswordEdit = null;
	private Button confirmButton = null;
	
	Bundle extras = null;
	Timer timer = null;
	CountTimerTask countTimerTask = null;
	private RequestSMSAsyncTask smsTask = null;

	/**
	 * Runs on the Timer's thread, so it never touches views and only posts messages to the
	 * activity's handler.
	 */
	private static class CountTimerTask extends TimerTask {
		final int totalSeconds;
		int remainingSeconds;
		
		final PhoneRegistStepTwoActivity activity;
		CountTimerTask(PhoneRegistStepTwoActivity activity){
			this.activity = activity;
			
			totalSeconds =  60;
			remainingSeconds = totalSeconds;
		}

		@Override
		public void run() {
			Message msg = Message.obtain();
			
			// Example: the first run, one second in, turns 60 into 59 and posts 1 with arg1 59.
			// The sixtieth run reaches 0, resets to 60 and posts 2.
			remainingSeconds--;
			if(remainingSeconds == 0){
				remainingSeconds = totalSeconds;
				msg.what = 2;
			} else {
				msg.what = 1;
				msg.arg1 = remainingSeconds;
			}
			
			activity.handler.sendMessage(msg);
		}
		
	}
	
	/**
	 * Message codes are 0 for the code sent, 1 for a countdown tick with the seconds in arg1, and
	 * 2 for the countdown ending or a failed send. It is built while the activity is constructed,
	 * so handleMessage runs on the main thread.
	 */
	final Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				SoftinfoUtil.showMessage(PhoneRegistStepTwoActivity.this, "发送验证码成功");
				timer = new Timer(true);
				countTimerTask = new CountTimerTask(PhoneRegistStepTwoActivity.this);
				// The first tick comes one second after a successful send, then one every second.
				// The true argument makes the timer thread a daemon.
				timer.schedule(countTimerTask, 1000, 1000);
			} else if(msg.what == 1){
				repeatButton.setClickable(false);
				repeatButton.setEnabled(false);
				int remainingSeconds = msg.arg1;
				repeatButton.setText("重发("+remainingSeconds+")秒");
			} else if(msg.what == 2){
				repeatButton.setClickable(true);
				repeatButton.setEnabled(true);
				repeatButton.setText("重新发送");
				
				// Only a failed send puts an exception in obj, so the normal end of a countdown
				// shows no error.
				if(msg.obj != null && msg.obj instanceof Exception){
					SoftinfoUtil.showErrorLog(PhoneRegistStepTwoActivity.this,
						"发送手机验证码失败，请重试", (Exception)msg.obj);
				}
				cancelTasks();
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void OnBackButtonClick(View v) {
		startActivityReorderToFront(PhoneRegistStepOneActivity.class);
	}
	
	@Override
	public void onBackPressed() {
		startActivityReorderToFront(PhoneRegistStepOneActivity.class);
	}

	public void OnNextButtonClick(View v) {
		checkCode = checkCodeEdit.getText().toString();
		password = passwordEdit.getText().toString();
		confirmPassword = confirmPasswordEdit.getText().toString();
		// The checks go from all fields empty to single fields, and the first one that fails shows
		// its message and returns.
		if (checkCode.equals("") && password.equals("")
				&& confirmPassword.equals("")) {
			SoftinfoUtil.showMessage(this, getString(R.string.null_all));
			return;
		} 
		
		if(checkCode.equals("")){
			SoftinfoUtil.showMessage(this, getString(R.string.null_checkcode));
			return;
		}
		
		if(password.equals("") || confirmPassword.equals("")){
			SoftinfoUtil.showMessage(this, getString(R.string.null_password));
			return;
		}
		
		if (!password.equals(confirmPassword)) {
			SoftinfoUtil.showMessage(this,
					getString(R.string.inconsistent_password));
			return;
		}
		
		// The code is checked in the background against the phone number. On success the next
		// screen starts, and on failure only a toast is shown.
		AVOSCloud.verifySMSCodeInBackground(checkCodeEdit.getText().toString(),
				phoneNumber, new AVMobilePhoneVerifyCallback() {
			
					@Override
					public void done(AVException e) {
						if(e != null){
							e.printStackTrace();
							//此处提示验证码验证失败
							Toast.makeText(PhoneRegistStepTwoActivity.this, "手机验证码失败，请重新发送验证码", Toast.LENGTH_LONG).show();
						} else {
							Intent i = new Intent(PhoneRegistStepTwoActivity.this, RegistFinishActivity.class);
							// extras is the bundle of the intent that opened or last reached this
							// screen. Adding the password lets RegistFinishActivity sign up with
							// it.
							extras.putString("password", password);
							i.putExtras(extras);
							// Reorder-to-front brings an existing RegistFinishActivity forward,
							// and its onNewIntent then picks up this new bundle.
							i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(i);
						}
					}
		});
		
	}
	
	public void OnRepeatButtonClick(View view){
		cancelTasks();
		requestSmsCode();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_phone_regist_two);
		
		extras = this.getIntent().getExtras();
		
		initViews();
		
		cancelTasks();
		requestSmsCode();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		int flags = intent.getFlags();
		// An intent with CLEAR_TOP closes this screen instead of restarting verification.
		if( (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 ){
			finish();
			return;
		}
		
		final String phoneNumberString = intent.getStringExtra("phonenumber");
		// A new code is requested when the number changed, when no send task exists, or when it
		// was cancelled. Because cancelTasks nulls smsTask after a countdown, returning to this
		// screen after one requests a fresh code.
		if( (phoneNumberString != null &&
				phoneNumberString.equals(phoneNumber) == false) ||
				smsTask == null || 
				smsTask.isCancelled()){
			
			cancelTasks();
			phoneNumber = phoneNumberString;
			requestSmsCode();
		}
		
		// Replacing the intent lets onResume read the same, newer extras.
		setIntent(intent);
		extras = this.getIntent().getExtras();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		extras = this.getIntent().getExtras();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		cancelTasks();
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 取消定时
	 */
	public void cancelTasks() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		
		if(countTimerTask != null){
			countTimerTask.cancel();
			countTimerTask = null;
		}
		
		if(smsTask != null && !smsTask.isCancelled()){
			smsTask.cancel(true);
			smsTask = null;
		}
	}

	/**
	 * 初始化组件
	 */
	public void initViews() {
		confirmButton = (Button)findViewById(R.id.button_confirm);
		repeatButton = (Button)findViewById(R.id.button_repeat);
		checkCodeEdit = (EditText) findViewById(R.id.checkcode_edittext);
		passwordEdit = (EditText) findViewById(R.id.password_edittext);
		confirmPasswordEdit = (EditText) findViewById(R.id.confirmloginpassword_edittext);
		
		checkCodeEdit.requestFocus();
		
		// RequestSMSAsyncTask reads this field through the activity reference when it sends.
		phoneNumber = this.getIntent().getStringExtra("phonenumber");
		
		//这里将重发按钮设置为等待状态
		repeatButton.setClickable(false);
		repeatButton.setEnabled(false);
	}
	
	public void requestSmsCode(){
		try {
			// After more than 10 recorded requests (11 or more), both buttons are disabled and
			// nothing is sent. If the count cannot be read, the error is printed and the request
			// goes ahead.
			if(DBServices.getRegisterCount() > 10){
				confirmButton.setClickable(false);
				confirmButton.setEnabled(false);
				repeatButton.setClickable(false);
				repeatButton.setEnabled(false);
				return;
			}
		} catch (MiaoException e) {
			e.printStackTrace();
		}
		
		//这里启动发送信息
		//发送短信的时候，需要将重发按钮设置为等待的状态
		repeatButton.setClickable(false);
		repeatButton.setEnabled(false);
		smsTask =  new RequestSMSAsyncTask(this);
		// The thread-pool executor keeps this send from waiting behind other AsyncTasks on the
		// default serial executor.
		smsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private static class RequestSMSAsyncTask extends AsyncTask<Void, Void, Void>{
		final PhoneRegistStepTwoActivity activity;
		RequestSMSAsyncTask(PhoneRegistStepTwoActivity activity){
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Message msg = Message.obtain();
			try {
				// Blocking call, and any exception it throws is turned into message 2 below.
				AVOSCloud.requestSMSCode(activity.phoneNumber, "喵-最萌社交应用", "注册", 6);
				// A request is counted only once the send returned without throwing.
				DBServices.addRegister(activity.phoneNumber);
				
				//此处发送成功的消息，启动定时器
				msg.what = 0;
				activity.handler.sendMessage(msg);
			} catch (Exception e) {
				//此处发送失败的消息，提醒用户重发
				msg.what = 2;
				msg.obj = e;
				activity.handler.sendMessage(msg);
			}
			return null;
		}
	}
}
