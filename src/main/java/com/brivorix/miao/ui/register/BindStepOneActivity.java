/*
 * Runs the first step of binding a phone number. OnConfirmButtonClick checks the typed number
 * locally. It then asks the cloud whether any MiaoUser already has it as mobile. Only when none
 * does, it opens BindStepTwoActivity with the number and the loginType this screen was started
 * with. Both back paths sign the user out and return to LoginActivity, and onResume locks the
 * confirm button once the register count passes 10.
 */
package com.brivorix.miao.ui.register;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.ui.LoginActivity;
import com.brivorix.miao.ui.tabme.AgreementActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.IOException;
import java.util.List;

public class BindStepOneActivity extends BaseActivity {

	EditText phoneEditText = null;

	String phoneNumber = null;
	Bundle extras = null;
	private Button confirmButton = null;
	private TextView titleTextView = null;
	
	/**
	 * Copied from the starting intent in onCreate and forwarded unchanged to step two, which
	 * compares it with "sina" to pick the auth screen.
	 */
	String loginType;
	
	 /**
	  * Opened in onCreate as the private "user_info" preferences; logoutToLogin writes to it, so
	  * that method depends on onCreate having run.
	  */
	 private SharedPreferences userPrefs = null;
	
	/**
	 * 点击“下一步”button的事件处理
	 * @param view
	 */
    public void OnConfirmButtonClick(View view) {
    	
    	phoneNumber = phoneEditText.getText().toString();
    	
    	// An empty field gives the null-number message, and a string SoftinfoUtil.isValidPhone
    	// rejects gives the invalid-number message; in both cases no query is sent.
    	if (phoneNumber.equals("")) {
    		SoftinfoUtil.showMessage(this, getString(R.string.null_phonenum));
    		return;
    	} else {
    		if (SoftinfoUtil.isValidPhone(phoneNumber) == false) {
    			SoftinfoUtil.showMessage(this, getString(R.string.invalid_phonenum));
    			return;
    		}
    	}
    	// The extras Bundle is reused across clicks, so each confirm overwrites the earlier
    	// "phonenumber" entry.
    	extras.putString("phonenumber", phoneNumber);
    	
    	//检查此手机号码是否已被注册
    	AVQuery<MiaoUser> query = MiaoUser.getQuery(MiaoUser.class);
    	query.whereContains("mobile", phoneNumber);
		// The result arrives asynchronously in done; nothing is opened until then, and a failed
		// query leaves the user on this screen with an error message.
		query.findInBackground(new FindCallback<MiaoUser>(){

			private final BindStepOneActivity activity = BindStepOneActivity.this;
			
			@Override
			public void done(List<MiaoUser> results, AVException e) {
				if (e != null) {

					// An IOException cause is shown as no network; any other failure is shown as a
					// wrong operation.
					if (e.getCause() instanceof IOException) {
				       SoftinfoUtil.showResErrorLog(activity, R.string.no_network, e);
					} else {
					   SoftinfoUtil.showResErrorLog(activity, R.string.wrong_operation, e);
					}
	    		} else {
                   // Any match means the number already belongs to a user: the field is cleared
                   // and the flow stops here.
                   if (results.size() > 0) {
            	       String message = activity.getString(R.string.exist_phonenum, phoneNumber);
                       SoftinfoUtil.showMessage(activity, message);
                       phoneEditText.setText("");
                       phoneEditText.setFocusable(true);
                       return;
                   } else {
                       Intent intent = new Intent(activity,BindStepTwoActivity.class);
                       intent.putExtras(extras);
                       intent.putExtra("loginType", activity.loginType);
       		           // REORDER_TO_FRONT brings an existing BindStepTwoActivity forward instead
       		           // of stacking a new one, so that instance receives the number through
       		           // onNewIntent.
       		           intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                       startActivity(intent);           		   
                   }
		    	}
			} 
    	});
    }
	
    /**
     * 点击“用户协议”的click事件处理
     * @param view
     */
    public void OnAgreementClick(View view) {
        startActivityReorderToFront(AgreementActivity.class);   	
    }
    
    /**
     * 点击“后退”button的事件处理
     * @param view
     */
    @Override
    public void OnBackButtonClick(View view) {
    	logoutToLogin();
    }
    
    
    /**
     * Signs out of AVUser, marks the start state as NotLogin, commits status 1, logs out of
     * TWUserCenter, then opens LoginActivity through startActivityClearTop.
     */
    public void logoutToLogin() {
    	
		AVUser.logOut();

		StartMark.writeStartMark(StartMarkEnum.NotLogin);			
        // commit writes synchronously, so the status is stored before the login screen is started.
        userPrefs.edit().putInt("status", 1).commit();
        TWUserCenter.getInstance().logout(this);
    	
		startActivityClearTop(LoginActivity.class);
    }

    /**
     * "Back"按键click事件的处理
     */
    @Override
    public void onBackPressed() {
    	logoutToLogin();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_phone_regist_one);	

	    extras = new Bundle();
	    
	    phoneEditText = (EditText)findViewById(R.id.phonenum_editText);
	    confirmButton = (Button)findViewById(R.id.button_confirm);
	    
	    titleTextView = (TextView)findViewById(R.id.phone_title_textview);
	    
	    phoneEditText.addTextChangedListener(new TextWatcher() {
	   		
	   		private final BindStepOneActivity activity = BindStepOneActivity.this;
	   		private boolean invalidFirstDigit = false;
	   		private CharSequence previousText = "";
	   		
	   		@Override
	   		public void onTextChanged(CharSequence strText, int start, int before, int count) {
	   			if (strText.length()>0) {
	   				if (strText.charAt(0) != '1') {
	   					invalidFirstDigit = true;
	   				}
	   			}
	   		}
	   		
	   		@Override
	   		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
	   				int arg3) {
	   			invalidFirstDigit = false;
	   			previousText = arg0;
	   		}
	   		
	   		@Override
	   		public void afterTextChanged(Editable arg0) {
	   		}
	   	});
	    
	    phoneNumber = "";
	    phoneEditText.setText(phoneNumber);
	    phoneEditText.requestFocus();
	    titleTextView.setText("绑定手机号");
	    
	    loginType = getIntent().getStringExtra("loginType");
	    
	    userPrefs = this.getSharedPreferences("user_info", MODE_PRIVATE);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		int flag = intent.getFlags();
		
		// An intent carrying FLAG_ACTIVITY_CLEAR_TOP ends this step instead of showing it again.
		if ((flag & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// More than 10 recorded registrations, say 11, disables confirm. Nothing in this class
			// re-enables it, and a MiaoException from the count leaves the button unchanged.
			if (DBServices.getRegisterCount()>10) {
				confirmButton.setClickable(false);
				confirmButton.setEnabled(false);
			}
		} catch (MiaoException e) {
			e.printStackTrace();
		}
	}
}
