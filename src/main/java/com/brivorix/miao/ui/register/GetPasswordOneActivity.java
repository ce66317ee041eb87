/*
 * Runs the first step of recovering a password by phone. onCreate logs the current user out of
 * TWUserCenter before building the screen. OnConfirmButtonClick checks the number locally, then
 * looks for an AVUser whose username equals it. Only when one exists does it open
 * GetPasswordTwoActivity with the number. Back returns to PhoneNumLoginActivity, a clear-top
 * intent finishes this step, and onResume locks confirm once the register count passes 10.
 */
package com.brivorix.miao.ui.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.model.MiaoUserType;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.ui.PhoneNumLoginActivity;
import com.brivorix.miao.ui.tabme.AgreementActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.IOException;
import java.util.List;

/**
 * 忘记密码页第一步
 *
 */
public class GetPasswordOneActivity extends BaseActivity {
	
	
	EditText phoneEditText = null;
	String phoneNumber = null;
	/**
	 * Created in onCreate and reused across confirm clicks, so each click overwrites its three
	 * entries.
	 */
	Bundle extras = null;
	private Button confirmButton = null;
	
	/**
	 * 下一步按钮的响应事件
	 * @param view
	 */
    public void OnConfirmButtonClick(View view) {
    	
    	phoneNumber = phoneEditText.getText().toString();
    	
    	// Empty numbers and numbers SoftinfoUtil.isValidPhone rejects stop here with a message and
    	// no query.
    	if (phoneNumber.equals("")) {
    		SoftinfoUtil.showMessage(this, getString(R.string.null_phonenum));
    		return;
    	} else {
    		if (SoftinfoUtil.isValidPhone(phoneNumber) == false) {
    			SoftinfoUtil.showMessage(this, getString(R.string.invalid_phonenum));
    			return;
    		}
    	}
    	
    	// loginType is stored as an int, the ordinal of MiaoUserTypePhone, so readers must use
    	// getInt; the number is stored as both phonenumber and username.
    	extras.putInt("loginType", MiaoUserType.MiaoUserTypePhone.ordinal());
    	extras.putString("phonenumber", phoneNumber);
    	extras.putString("username", phoneNumber);
    	
    	//检查手机号码是否已经注册
		AVQuery<AVUser> query = AVUser.getQuery();
		// The match is exact on username, so a user is found only if the number is stored as the
		// username.
		query.whereEqualTo("username", phoneNumber);
		query.findInBackground(new FindCallback<AVUser>(){

			private final GetPasswordOneActivity activity = GetPasswordOneActivity.this;
			
			@Override
			public void done(List<AVUser> results, AVException e) {
				
				if (e != null) {

					// An IOException cause shows the no-network message; any other failure shows
					// the wrong-operation message.
					if (e.getCause() instanceof IOException) {
					   SoftinfoUtil.showResErrorLog(activity, R.string.no_network, e);
					} else {
					   SoftinfoUtil.showResErrorLog(activity, R.string.wrong_operation, e);
					}
				} else {
				   // No matching user means there is no account to recover: the field is cleared
				   // and no next step opens.
				   if (results.size() == 0) {
					   String message = activity.getString(R.string.not_exist_phonenum, phoneNumber); 
					   SoftinfoUtil.showMessage(activity, message);
					   phoneEditText.setText("");
					   phoneEditText.setFocusable(true);
					   return;
				   } else {
			    	   Intent intent = new Intent(activity,GetPasswordTwoActivity.class);
			    	   intent.putExtras(extras);
			   		   // REORDER_TO_FRONT brings an existing GetPasswordTwoActivity forward
			   		   // instead of stacking a new one.
			   		   intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					   activity.startActivity(intent);               		   
				   }
				}
			}
		});
    }
	
    /**
     * 点击用户协议的响应事件
     * @param view
     */
    public void OnAgreementClick(View view) {
        startActivityReorderToFront(AgreementActivity.class);   	
    }
    
    /**
     * 返回按钮的响应事件
     * @param view
     */
    @Override
    public void OnBackButtonClick(View view) {
        startActivityClearTop(PhoneNumLoginActivity.class);
    }
    
    /**
     * 实现返回键的返回
     */
    @Override
    public void onBackPressed() {
        startActivityClearTop(PhoneNumLoginActivity.class);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Logging out first leaves no signed-in user while the password is being recovered.
		TWUserCenter.getInstance().logout(this);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_forget_password_stepone);	

	    extras = new Bundle();
	    
	    phoneEditText = (EditText)findViewById(R.id.phonenum_editText);
	    confirmButton = (Button)findViewById(R.id.button_confirm);
	    
	    phoneEditText.addTextChangedListener(new TextWatcher() {
	   		
	   		private final GetPasswordOneActivity activity = GetPasswordOneActivity.this;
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
			// More than 10 recorded registrations, say 11, disables confirm; a MiaoException from
			// the count leaves the button enabled.
			if (DBServices.getRegisterCount()>10) {
				confirmButton.setClickable(false);
				confirmButton.setEnabled(false);
			}
		} catch (MiaoException e) {
			e.printStackTrace();
		}
	}
}
