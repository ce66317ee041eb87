/*
 * Runs the second step of phone binding: sending an SMS code, counting down before a resend is
 * allowed, and verifying the code the user types. onCreate, a resend click and a changed number
 * from onNewIntent all go through requestVerifyCode, which starts RequestSMSAsyncTask on a pooled
 * thread. That task, and CountTimerTask on a Timer thread, report to the UI-thread handler. Code 0
 * means the code was sent and starts the countdown, 1 carries the seconds left, and 2 means the
 * countdown ended or the send failed. cancelCountdown tears down the timer, its task and the SMS
 * task, and a verified code opens the Sina or QQ auth screen.
 */
package com.brivorix.miao.ui.register;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.qqapi.QQAuthActivity;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;
import com.brivorix.miao.weiboapi.SinaAuthActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 绑定手机号码第二步，发送验证码、输入验证码等处理
 *
 */
public class BindStepTwoActivity extends BaseActivity {
	private Button confirmButton;
	Button repeatButton;
	
	String phoneNumber;
	
	private String checkCode = null;
	private EditText checkCodeEditText = null;
	Bundle extras = null;
	
	Timer countTimer = null;
	CountTimerTask countTimerTask = null;
	
	/**
	 * Set by requestVerifyCode and cleared by cancelCountdown.
	 */
	private RequestSMSAsyncTask smsTask = null;
	String loginType;
	

	/**
	 * handler for SMS request results and countdown updates
	 */
	final Handler handler = new Handler() {
		private final BindStepTwoActivity activity = BindStepTwoActivity.this;
		
	    @Override
	    public void handleMessage(Message msg) {
	    	// The Handler is built in a field initializer during construction on the main thread,
	    	// so messages posted from the Timer and AsyncTask threads are handled on the UI
	    	// thread.
	    	if (msg.what == 0) {
	    		SoftinfoUtil.showMessage(activity, "发送验证码成功");
	    		//start timely countdown
	    		activity.countTimer = new Timer(true);
	    		activity.countTimerTask = activity.new CountTimerTask(activity);
	    		// The first tick comes one second after the send, then one each second; the Timer
	    		// is a daemon, so it does not keep the process alive.
	    		activity.countTimer.schedule(activity.countTimerTask, 1000, 1000);

	    	} else if (msg.what == 1) {
	    		//update countdown button
	    		int count = msg.arg1;
	    		activity.repeatButton.setClickable(false);
	    		activity.repeatButton.setEnabled(false);
	    		activity.repeatButton.setText("重发("+count+")秒");

	    	} else if (msg.what == 2) {
	    		// countdown is over, activate repeat button
	    		activity.repeatButton.setClickable(true);
	    		activity.repeatButton.setEnabled(true);
		    	activity.repeatButton.setText("重新发送");

	    		// Only a failed send attaches an Exception; a normal countdown end sends what 2
	    		// with no obj, so then only the button is reset.
	    		if (msg.obj != null && (msg.obj instanceof Exception)){
	    			SoftinfoUtil.showErrorLog(activity, "发送手机验证码失败，请重试", (Exception)msg.obj);
	    		}

				// Stopping the timer here is needed because CountTimerTask resets its counter to
				// 60 and would otherwise start another cycle.
				activity.cancelCountdown();
	    	}
	    	super.handleMessage(msg);
	    }
	};

	
	/**
	 * click event handler for back button
	 * @param view
	 */
	@Override
	public void OnBackButtonClick(View view) {
		startActivityReorderToFront(BindStepOneActivity.class);
	}
	
	
	/**
	 * click event handler for next button
	 * @param view
	 */
    public void OnNextButtonClick(View view) {
    	checkCode = checkCodeEditText.getText().toString();
    	
    	// An empty code is rejected locally; otherwise the typed code goes to
    	// verifyMobilePhoneInBackground, and the result comes back in done.
    	if (checkCode.equals("")) {
    		SoftinfoUtil.showMessage(this, getString(R.string.null_checkcode));
    		return;
    	}

    	//verify the check code
    	MiaoUser.verifyMobilePhoneInBackground(checkCodeEditText
  				.getText().toString(),
  				new AVMobilePhoneVerifyCallback() {

  			private final BindStepTwoActivity activity = BindStepTwoActivity.this;

  					@Override
  					public void done(AVException e) {
  						if (e != null) {
  							SoftinfoUtil.showErrorLog(activity, "手机验证失败，请重新发送验证码", e);
  	    				} else {
  	    					//verify SMS code succeeds
  		     			    Intent intent = null;
  		     			    // A loginType of "sina" leads to SinaAuthActivity and every other
  		     			    // value to QQAuthActivity; the step-one extras go along with mobile
  		     			    // and type "login".
  		     			    if(activity.loginType.equals("sina")){
  		     			    	intent = new Intent(activity,SinaAuthActivity.class);
  		     			    }else{
  		     			    	intent = new Intent(activity,QQAuthActivity.class);
  		     			    }
  		     			    intent.putExtras(extras);
  		     			    intent.putExtra("mobile", phoneNumber);
  		     			    intent.putExtra("type", "login");
  		     		        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
  		     		        startActivity(intent);
  						}
  					}
  			});
        
    }
    
    /**
     * click event handler for repeat button, that's to send SMS again
     * @param view
     */
    public void OnRepeatButtonClick(View view) {
    	// Cancelling first stops any running countdown and SMS task, so the new request starts
    	// with no timer left over.
    	this.cancelCountdown();
    	requestVerifyCode();
    }
    

    /**
     * timer executor for countdown
     *
     */
    class CountTimerTask extends TimerTask {
    	final BindStepTwoActivity activity;
    	/**
    	 * Worked example: the first run drops 60 to 59 and sends what 1 with arg1 59; the sixtieth
    	 * run reaches 0, resets to 60 and sends what 2.
    	 */
    	final int maxSeconds = 60;
    	int remainingSeconds = maxSeconds;
    	
    	CountTimerTask(BindStepTwoActivity activity) {
    		this.activity = activity;
    	}
    	
    	@Override
    	public void run() {
    		// Runs on the Timer thread, so it only posts a message and never touches views.
    		Message msg = Message.obtain();
    		remainingSeconds--;
    		if (remainingSeconds == 0) {
    			remainingSeconds = maxSeconds;
    			msg.what = 2;
    		} else {	
    			msg.what = 1;
    			msg.arg1 = remainingSeconds;
    		}
    		activity.handler.sendMessage(msg);
    	}
    	
    }
    
    
    /**
     * stop count down action 
     */
    public void cancelCountdown() {
        if (countTimer != null) {
           // cancel stops the Timer thread and purge drops cancelled tasks from its queue; a
           // cancelled Timer cannot be reused, so the handler builds a new one on each successful
           // send.
           countTimer.cancel();
           countTimer.purge();
           countTimer = null;
        }
        
        if (countTimerTask != null) {
        	countTimerTask.cancel();
        	countTimerTask = null;
        }
        
        // cancel(true) allows the thread running doInBackground to be interrupted.
        if (smsTask!= null && !smsTask.isCancelled()) {
           smsTask.cancel(true);
           smsTask = null;
        }
    }

    /**
     * 初始化控件
     */
	public void initViews(){
    	confirmButton = (Button)findViewById(R.id.button_confirm);
    	repeatButton = (Button)findViewById(R.id.button_repeat);
    	
    	checkCodeEditText = (EditText)findViewById(R.id.checkcode_edittext);
    	
	    checkCodeEditText.requestFocus();
	    
	    // The number comes from the starting intent; onNewIntent replaces it when step one sends a
	    // different one.
	    phoneNumber = this.getIntent().getStringExtra("phonenumber");
	    
	    // Resend starts disabled; only a what 2 message enables it.
	    repeatButton.setClickable(false);
	    repeatButton.setEnabled(false);
    }

    /**
     * 请求手机验证码
     */
	public void requestVerifyCode(){
		
		try {
			// More than 10 recorded registrations, say 11, disables both buttons and skips the
			// send; a MiaoException from the count is printed and the send goes ahead.
			if (DBServices.getRegisterCount()>10) {
				confirmButton.setClickable(false);
				confirmButton.setEnabled(false);
		    	repeatButton.setClickable(false);
		    	repeatButton.setEnabled(false);
				return;
			}
		} catch (MiaoException e) {
			e.printStackTrace();
		}
    	
		repeatButton.setClickable(false);
		repeatButton.setEnabled(false);
		
    	smsTask = new RequestSMSAsyncTask(this);
    	// THREAD_POOL_EXECUTOR runs the task on the shared pool instead of the default serial
    	// executor.
    	smsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
    
    /**
     * android item "back" based action
     */
	@Override
	public void onBackPressed() {
		startActivityReorderToFront(BindStepOneActivity.class);
	}

    
	/**
	 * 初始化函数
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bind_step_two);
		extras = this.getIntent().getExtras();
	    loginType = this.getIntent().getStringExtra("loginType");
	    
	    initViews();
		    
		cancelCountdown();
		requestVerifyCode();
	}
	
	/**
	 * 销毁函数，需要停止所有计时器
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping here keeps the Timer from posting countdown messages after the activity is
		// destroyed.
		cancelCountdown();
	}
	
	
	/**
	 * finishes on clear-top, and requests a new code when the phone number changed
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes onResume, which runs after this method, read its extras from the new
		// intent.
		setIntent(intent);
		
		int flag = intent.getFlags();
		
		if ((flag & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			finish();
			return;
		}
		
		String phone = intent.getStringExtra("phonenumber");
		// A null or unchanged number keeps the current countdown; only a different number restarts
		// it and sends a new code.
		if (phone != null && !phone.equals(this.phoneNumber)) {
			this.cancelCountdown();
			this.phoneNumber = phone;
			this.requestVerifyCode();
		}
	}
	
	/**
	 * 继续
	 */
    @Override
    protected void onResume() {
    	super.onResume();
    	// Reloading here picks up the extras of an intent set in onNewIntent, so OnNextButtonClick
    	// forwards the latest step-one data.
    	extras = this.getIntent().getExtras();
    }

    /**
     * activity 暂停
     */
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    /**
     * 请求获取手机验证码
     *
     */
    class RequestSMSAsyncTask extends AsyncTask<Void, Void, Void>{
    	final BindStepTwoActivity activity;
    	
    	RequestSMSAsyncTask(BindStepTwoActivity activity) {
    		this.activity = activity;
    	}

		@Override
		protected Void doInBackground(Void... arg0) {

    		// Runs on a pool thread; the outcome reaches the UI thread only through the handler
    		// message built here.
    		Message msg = Message.obtain();
    		try {
    			MiaoUser currentUser=TWUserCenter.getInstance().getCurrentUser();
    			// A user without this mobile number gets it set and saved. Otherwise a
    			// verification SMS is requested. Either path sends what 0 on success, and any
    			// exception becomes what 2.
    			if (!phoneNumber.equals(currentUser.getMobilePhoneNumber())) {
    				currentUser.setMobilePhoneNumber(phoneNumber);
    				currentUser.save();
    			} else {
    				MiaoUser.requestMobilePhoneVerify(phoneNumber);
    			}
    			// The number is recorded only after the save or the request succeeded; a failure
    			// jumps to the catch before this line.
    			DBServices.addRegister(phoneNumber);
    			msg.what = 0;
    			handler.sendMessage(msg);
    		} catch(Exception e) {
    			msg.what = 2;
    			msg.obj = e;
    			handler.sendMessage(msg);
    		}
    		return null;
    	}
    }
}
