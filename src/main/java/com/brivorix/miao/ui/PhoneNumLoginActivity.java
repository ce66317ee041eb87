/*
 * Phone number and password login screen. OnConfirmButtonClick validates the two fields, disables
 * the confirm button and starts SubuserTask behind a wait dialog. The task's onPostExecute either
 * reports the failure and re-enables the button, or records the login in the start mark and
 * user_info preferences and opens MainWorkActivity. The username, password and status 2 written
 * here are what OpenPageActivity reads to log in again on the next launch.
 */
package com.brivorix.miao.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.LogUtil;
import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.ui.register.GetPasswordOneActivity;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.IOException;

public class PhoneNumLoginActivity extends BaseActivity {

    private EditText phoneEditText = null;
    private EditText passwordEditText = null;
    Button confirmButton = null;
    String phoneNum = null;
    String password = null;
    SharedPreferences prefs = null;

    private void startLogin(String user, String password2) {
        SubuserTask task = new SubuserTask(PhoneNumLoginActivity.this);
         // The wait dialog shown here is dismissed in onPostExecute on both outcomes.
         showDefaultWaitDialog();
        task.execute(user, password2);
    }

    public void OnRepeatButtonClick(View view) {

    }

    public void OnBackButtonClick(View view) {
        this.finish();
        // Returns to LoginActivity with a slide-out animation after finishing this screen.
        this.startActivityReorderToFront(LoginActivity.class);
        overridePendingTransition(R.drawable.softinfo_slide_stop, R.drawable.softinfo_slide_right_out);
    }

    public void OnConfirmButtonClick(View view) {
        phoneNum = phoneEditText.getText().toString();
        password = passwordEditText.getText().toString();
        // Checks run in order and only the first problem is shown: both empty, phone empty, phone
        // rejected by SoftinfoUtil.isValidPhone, then password empty; a filled but invalid phone
        // with an empty password reports the phone.
        if (phoneNum.equals("") && password.equals("")) {
            SoftinfoUtil.showMessage(this,
                    getString(R.string.null_login_all));
        } else if (phoneNum.equals("")) {
            SoftinfoUtil.showMessage(this, getString(R.string.null_phonenum));
        } else if (SoftinfoUtil.isValidPhone(phoneNum) == false) {
            SoftinfoUtil.showMessage(this, getString(R.string.invalid_phonenum));
        } else if (password.equals("")) {
            SoftinfoUtil.showMessage(this, getString(R.string.null_password));
        }

        else {
            // blocked until the login attempt has finished
            confirmButton.setClickable(false);
            confirmButton.setEnabled(false);
            startLogin(phoneNum, password);

        }
    }

    public void onForgetPasswordClick(View view) {
        startActivityReorderToFront(GetPasswordOneActivity.class);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_phone);
        phoneEditText = (EditText) findViewById(R.id.loginphonenum_edittext);
        passwordEditText = (EditText) findViewById(R.id.confirmloginpassword_edittext);
        confirmButton = (Button) findViewById(R.id.button_confirm);
        confirmButton.setClickable(true);
        confirmButton.setEnabled(true);
        // A saved username prefills the phone field and moves focus to the password; the saved
        // password is not filled in.
        if (prefs.contains("status") && prefs.contains("username")) {
            String username = prefs.getString("username", "");
            phoneEditText.setText(username);
            passwordEditText.requestFocus();
        } else {
            phoneEditText.setText("");
            phoneEditText.requestFocus();
        }
    }

    class SubuserTask extends AsyncTask<String, Void, Void> {

        /**
         * Set on the worker thread and read in onPostExecute; null there means AvosService.login
         * returned without throwing.
         */
        private volatile Exception error = null;

        final PhoneNumLoginActivity activity;
        
        
        SubuserTask(PhoneNumLoginActivity activityparam) {
        	activity = activityparam;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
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
                // Errors are told apart by cause and message: an IOException cause means no
                // network, the exact message Could not find user means the phone is not
                // registered, and anything else is reported as a wrong username or password.
                if (error.getCause() instanceof IOException) {

                    SoftinfoUtil.showResErrorLog(activity,
                            R.string.no_network, error);
                } else if (error.getMessage()!=null&&error.getMessage().equals("Could not find user")) {
                    SoftinfoUtil.showErrorLog(activity,
                            "喵，该手机号没有注册哦~~", error);
                } else {
                    SoftinfoUtil.showErrorLog(activity,
                            "喵，用户名密码错误哦~~", error);
                }
                // Re-enabled only on failure; after success the button stays disabled while
                // MainWorkActivity is started.
                confirmButton.setClickable(true);
                confirmButton.setEnabled(true);
            } else {

                SoftinfoUtil.showMessage(activity, "登录成功");
                StartMark.writeStartMark(StartMarkEnum.Login);

                // Each value is committed through its own editor; status 2 is what
                // OpenPageActivity checks before using the saved username and password.
                activity.prefs.edit().putInt("status", 2).commit();
                activity.prefs.edit().putString("username", activity.phoneNum).commit();
                activity.prefs.edit().putString("password", activity.password).commit();
                // A failure to clear registration data is logged and does not stop the move to
                // MainWorkActivity.
                try{
                    DBServices.clearRegister();
                }catch (Exception ex){
                    ex.printStackTrace();
                    LogUtil.log.e("com.brivorix.miao",ex);
                }
                Intent intent = new Intent(activity, MainWorkActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
            }
            activity.dismissWaitDialog();
        }
    }
}
