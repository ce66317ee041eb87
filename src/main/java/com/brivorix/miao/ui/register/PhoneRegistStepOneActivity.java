/*
 * Runs the first step of phone registration: collects a phone number, rejects an empty or invalid
 * one, and asks the server whether a user already has it. If a matching user is found, it shows
 * that username and clears the field; otherwise it opens step two with the number, the same value
 * as username, and the phone login type. Each resume checks the local registration count and
 * disables the next button above 10. Back always returns to the login screen with the activities
 * above it cleared.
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
import com.brivorix.miao.ui.LoginActivity;
import com.brivorix.miao.ui.tabme.AgreementActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.IOException;
import java.util.List;

// 手机号注册第一步
public class PhoneRegistStepOneActivity extends BaseActivity {
    EditText phoneNumberEditText = null;
    
    private String phoneNumber = null;
    /**
     * Filled on each confirm click and passed whole to step two; later clicks overwrite the same
     * keys.
     */
    Bundle extras = null;
    
    /** 下一步按钮 */
    private Button confirmButton = null;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds this activity to the TWUserCenter singleton.
        TWUserCenter.getInstance().addActivity(this);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_phone_regist_one);
        
        extras = new Bundle();
        
        phoneNumberEditText = (EditText)findViewById(R.id.phonenum_editText);
        
        confirmButton = (Button)findViewById(R.id.button_confirm);
        
        // Keeps the text from before each change and flags input whose first character is not '1',
        // resetting the flag before every change.
        phoneNumberEditText.addTextChangedListener(new TextWatcher() {
            private CharSequence previousText = "";
            private boolean invalidPrefix = false;
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                invalidPrefix = false;
                this.previousText = s;
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ((s.length() > 0) && (s.charAt(0) != '1')) {
                    invalidPrefix = true;
                }
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        phoneNumber = "";
        phoneNumberEditText.setText(phoneNumber);
        phoneNumberEditText.requestFocus();
        
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent carrying FLAG_ACTIVITY_CLEAR_TOP closes this screen.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            finish();
        }
    }
    
    @Override
    public void onBackPressed() {
        // Clears the activities above the login screen instead of returning to whatever lies
        // below.
        startActivityClearTop(LoginActivity.class);
    }
    
    @Override
    public void OnBackButtonClick(View view) {
        startActivityClearTop(LoginActivity.class);
    }
    
    public void OnAgreementClick(View view) {
        startActivityReorderToFront(AgreementActivity.class);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        try {
            /** 注册次数超过10次时禁用按钮 */
            if (DBServices.getRegisterCount() > 10) {
                confirmButton.setClickable(false);
                confirmButton.setEnabled(false);
            }
        } catch (MiaoException e) {
            e.printStackTrace();
        }
    }
    public void OnConfirmButtonClick(View view) {
        phoneNumber = phoneNumberEditText.getText().toString();
       // An empty field is reported before format validity is checked.
       if (phoneNumber.equals("")) {
            SoftinfoUtil.showMessage(this, getString(R.string.null_phonenum));
        } else if (!SoftinfoUtil.isValidPhone(phoneNumber)) {
            SoftinfoUtil.showMessage(this, getString(R.string.invalid_phonenum));
        } else {
            // 检查手机号是否已注册
            extras.putInt("loginType", MiaoUserType.MiaoUserTypePhone.ordinal());
            extras.putString("phonenumber", phoneNumber);
            extras.putString("username", phoneNumber);
            showDefaultWaitDialog();
            AVQuery<AVUser> avUserCheckMobileQuery = AVUser.getQuery();
            // Matches any username that contains the entered number as a substring, not only an
            // exact match.
            avUserCheckMobileQuery.whereContains("username", phoneNumber);
            avUserCheckMobileQuery.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> users, AVException e) {
                    if (e != null) {
                        // Network failures are recognized by an IOException cause; every other
                        // error shows the generic wrong-operation message.
                        if (e.getCause() instanceof IOException) {
                            SoftinfoUtil.showResErrorLog(PhoneRegistStepOneActivity.this, R.string.no_network, e);
                        } else {
                            SoftinfoUtil.showResErrorLog(PhoneRegistStepOneActivity.this, R.string.wrong_operation, e);
                        }
                    } else {
                        if (users.size()>0) {
                            // Shows the username of the first match in the message.
                            String findPhonenum = users.get(0).getUsername();
                            SoftinfoUtil.showMessage(PhoneRegistStepOneActivity.this, getString(R.string.exist_phonenum,findPhonenum));
                            phoneNumberEditText.setText("");
                            phoneNumberEditText.setFocusable(true);
                        } else {
                            Intent intent = new Intent(PhoneRegistStepOneActivity.this, PhoneRegistStepTwoActivity.class);
                            intent.putExtras(extras);
                            // REORDER_TO_FRONT reuses an existing step-two instance if one is
                            // already in the stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            PhoneRegistStepOneActivity.this.startActivity(intent);
                        }
                    }
                    // Runs after every outcome, closing the dialog opened before the query.
                    dismissWaitDialog();
                }
            });
            
        }
    }
}
