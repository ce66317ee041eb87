/*
 * Runs the second step of a password reset by SMS code: it requests a reset code for the phone
 * number passed in the intent, counts down before allowing a resend, then resets the password and
 * logs in with the new one. The SMS request and the countdown run off the main thread and report
 * back through the shared handler using codes 0 (code sent, start a 60-second countdown), 1 (tick)
 * and 2 (countdown over or send failed, re-enable resend). The timer, countdown task and SMS task
 * are shared fields, and cancelTimers must run before each new request so only one countdown posts
 * ticks. On a successful reset, SubuserTask logs in, saves the credentials and opens the main
 * screen.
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
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogUtil;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

// 找回密码第二步
public class GetPasswordTwoActivity extends BaseActivity {
    MiaoUser miaoUser = null;
    private Button confirmButton = null;
    /**
     * Read by the nested static tasks through the activity reference, both to request the SMS code
     * and to save the username after login; set from the "phonenumber" extra and replaced in
     * onNewIntent.
     */
    String phoneNumber = null;
    
    private String checkCode = null;
    /**
     * Holds the new password from the last confirm click so SubuserTask can store it in
     * preferences after login succeeds.
     */
    String password = null;
    private String confirmPassword = null;
    private EditText checkCodeEditText = null;
    private EditText passwordEditText = null;
    private EditText confirmPasswordEditText = null;
    private Bundle extras = null;
    
    /** 重新发送按钮 */
    Button repeatButton = null;
    /** 计时器 */
    Timer timer = null;
    /** 计时任务 */
    CountTimerTask countTimerTask = null;
    /**
     * Null or cancelled means no request is in flight, which onNewIntent uses to decide whether to
     * request a new code.
     */
    private RequestSMSAsyncTask requestSmsTask = null;
    
    /**
     * Built by a field initializer on the main thread, so handleMessage runs there and may touch
     * views even though the messages come from the pool and timer threads.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                SoftinfoUtil.showMessage(GetPasswordTwoActivity.this, "发送验证码成功");
                // A daemon timer whose first tick comes after one second and then once per second.
                timer = new Timer(true);
                countTimerTask = new CountTimerTask(GetPasswordTwoActivity.this);
                timer.schedule(countTimerTask, 1000, 1000);
            } else if (message.what == 1) {
                repeatButton.setClickable(false);
                repeatButton.setEnabled(false);
                // For example, the first tick carries 59 and the button reads "重发(59)秒".
                int remainingSeconds = message.arg1;
                repeatButton.setText("重发(" + remainingSeconds + ")秒");
            } else if (message.what == 2) {
                repeatButton.setClickable(true);
                repeatButton.setEnabled(true);
                repeatButton.setText("重新发送");
                // Code 2 also arrives from CountTimerTask when the count ends, with no obj, so an
                // error is shown only for a failed send.
                if ((message.obj != null) && (message.obj instanceof Exception)) {
                    SoftinfoUtil.showErrorLog(GetPasswordTwoActivity.this, "发送手机验证码失败，请重试", ((Exception)message.obj));
                }
                // Stops the timer here, because CountTimerTask resets itself to 60 after reaching
                // zero and would otherwise keep counting.
                cancelTimers();
            }
            super.handleMessage(message);
        }
    };
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forget_password_steptwo);
        
        extras = getIntent().getExtras();

        initViews();
        
        // Clears any earlier timer or task before the first request.
        cancelTimers();
        requestSmsCode();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent carrying FLAG_ACTIVITY_CLEAR_TOP closes this screen instead of resending a
        // code.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            finish();
            return;
        }
        String phone = intent.getStringExtra("phonenumber");
        // Resends when the number changed, or when no request is pending. For example, reopening
        // with the same number while a request is pending does nothing, while a different number
        // cancels the current countdown and requests a new code.
        if (((phone != null) && !phone.equals(this.phoneNumber)) || (requestSmsTask == null) || requestSmsTask.isCancelled()) {
            cancelTimers();
            this.phoneNumber = phone;
            requestSmsCode();
        }
    }
    
    @Override
    public void onBackPressed() {
        // Brings step one to the front rather than finishing, so this instance stays alive and
        // later receives onNewIntent.
        startActivityReorderToFront(GetPasswordOneActivity.class);
    }
    
    @Override
    public void OnBackButtonClick(View view) {
        startActivityReorderToFront(GetPasswordOneActivity.class);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        /** 获取当前活动的intent传过来的目标值 */
        extras = getIntent().getExtras();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown and any pending request so neither keeps posting to this activity's
        // handler after it is destroyed.
        cancelTimers();
    }
    
    /** 初始化控件 */
    public void initViews() {
        confirmButton = (Button)findViewById(R.id.button_confirm);
        repeatButton = (Button)findViewById(R.id.button_repeat);
        checkCodeEditText = (EditText)findViewById(R.id.checkcode_edittext);
        passwordEditText = (EditText)findViewById(R.id.password_edittext);
        confirmPasswordEditText = (EditText)findViewById(R.id.confirmloginpassword_edittext);
        
        checkCodeEditText.requestFocus();
        
        phoneNumber = getIntent().getStringExtra("phonenumber");
        
        // Resend stays disabled until the countdown ends or the send fails.
        repeatButton.setClickable(false);
        repeatButton.setEnabled(false);
        
        miaoUser = new MiaoUser();
    }
    
    
    /**确定按钮 */
    public void OnNextButtonClick(View view) {
        checkCode = checkCodeEditText.getText().toString();
        password = passwordEditText.getText().toString();
        confirmPassword = confirmPasswordEditText.getText().toString();
        // Checks run in order: all empty, then code, then either password, then mismatch. For
        // example, code "1234", password "abc" and an empty confirmation shows the null_password
        // message.
        if (checkCode.equals("") && password.equals("") && confirmPassword.equals("")) {
            SoftinfoUtil.showMessage(this, getString(R.string.null_all));
        } else if (checkCode.equals("")) {
            SoftinfoUtil.showMessage(this, getString(R.string.null_checkcode));
        } else if (password.equals("") || confirmPassword.equals("")) {
            SoftinfoUtil.showMessage(this, getString(R.string.null_password));
        } else {
            if (!password.equals(confirmPassword)) {
                SoftinfoUtil.showMessage(this, getString(R.string.inconsistent_password));
            } else {
                // The server checks the code and sets the new password; only on success does login
                // start, with a wait dialog that handleLoginResult dismisses.
                AVUser.resetPasswordBySmsCodeInBackground(checkCode, password, new UpdatePasswordCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            SubuserTask task = new SubuserTask(GetPasswordTwoActivity.this);
                            GetPasswordTwoActivity.this.showDefaultWaitDialog();
                            task.execute(phoneNumber, password);
                        } else {
                            e.printStackTrace();
                            Toast.makeText(GetPasswordTwoActivity.this,
                                    "手机验证码失败，请重新发送验证码", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }
    
    public void OnRepeatButtonClick(View view) {
        // Cancels the current countdown and request first so two countdowns never run at once.
        cancelTimers();
        requestSmsCode();
    }
    
    public void requestSmsCode() {
        try {
            /** 注册次数超过10次时禁用按钮 */
            if (DBServices.getRegisterCount() > 10) {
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
        requestSmsTask = new RequestSMSAsyncTask(this);
        // Uses the thread pool so the request runs concurrently instead of queuing behind other
        // AsyncTasks on the serial executor.
        requestSmsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    
    public void cancelTimers() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            // Clearing the field lets the handler create a fresh timer on the next successful
            // send.
            timer = null;
        }
        if (countTimerTask != null) {
            countTimerTask.cancel();
            countTimerTask = null;
        }
        if ((requestSmsTask != null) && !requestSmsTask.isCancelled()) {
            // cancel(true) may interrupt the worker thread while it is waiting on the network.
            requestSmsTask.cancel(true);
            requestSmsTask = null;
        }
    }
    
    /**
     * Logs in with the phone number and the new password on a worker thread, keeping any exception
     * for the main-thread result handler.
     */
    static class SubuserTask extends AsyncTask<String, Void, Void> {
        final GetPasswordTwoActivity activity;
        
        /**
         * Volatile because it is written on the worker thread and read in onPostExecute on the
         * main thread.
         */
        private volatile Exception error = null;
        
        SubuserTask(GetPasswordTwoActivity activity) {
            super();
            this.activity = activity;
        }
        
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected Void doInBackground(String... parameters) {
            final String phone = parameters[0];
            final String password = parameters[1];
            try {
                AvosService.login(phone, password);
            } catch (Exception e) {
                // The exception is stored, not rethrown, so handleLoginResult decides which
                // message to show.
                this.error = e;
                this.error.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Void... progressInfomation) {
            updateProgress(progressInfomation);
        }
        
        protected void updateProgress(Void... progressInfomation) {
        }
        
        @Override
        protected void onPostExecute(final Void result) {
            handleLoginResult(result);
        }
        
        protected void handleLoginResult(final Void result) {
            if (this.error != null) {
                // An IOException cause counts as no network, the exact message "Could not find
                // user" as an unregistered number, and anything else as wrong credentials.
                if (this.error.getCause() instanceof IOException) {
                    SoftinfoUtil.showResErrorLog(activity, R.string.no_network, this.error);
                } else if (this.error.getMessage() != null && this.error.getMessage().equals("Could not find user")) {
                    SoftinfoUtil.showErrorLog(activity, "喵，该手机号没有注册哦~~", this.error);
                } else {
                    SoftinfoUtil.showErrorLog(activity, "喵，用户名密码错误哦~~", this.error);
                }
            } else {
                SoftinfoUtil.showMessage(activity, "登录成功");
                /** 记入登录标记 */
                StartMark.writeStartMark(StartMarkEnum.Login);
                
                // commit writes the status 2 and credentials synchronously before the main screen
                // opens.
                activity.getSharedPreferences("user_info", MODE_PRIVATE).edit().putInt("status", 2)
                        .putString("username", activity.phoneNumber).putString("password", activity.password).commit();
                
                try {
                    // A failure here is only logged; navigation still proceeds.
                    DBServices.clearRegister();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    LogUtil.log.e("com.brivorix.miao", e1);
                }
                
                /** 跳转到主页 */
                Intent intent = new Intent(activity, MainWorkActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
            }
            // Runs for both outcomes, closing the dialog opened in OnNextButtonClick.
            activity.dismissWaitDialog();
        }
    }
    
    /**
     * Requests a reset code for the activity's current number and records it with
     * DBServices.addRegister, posting code 0 or 2 to the handler.
     */
    static class RequestSMSAsyncTask extends AsyncTask<Void, Void, Void> {
        final GetPasswordTwoActivity activity;
        
        RequestSMSAsyncTask(GetPasswordTwoActivity activity) {
            super();
            this.activity = activity;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            return this.requestResetSms(params);
        }
        
        protected Void requestResetSms(Void[] params) {
            // Each outcome sends exactly one message taken from the message pool.
            Message message = Message.obtain();
            try {
                AVUser.requestPasswordResetBySmsCode(activity.phoneNumber);
                // Runs only after the request succeeds; if it throws, the catch posts code 2 even
                // though the code was sent.
                DBServices.addRegister(activity.phoneNumber);
                message.what = 0;
                activity.handler.sendMessage(message);
            } catch (Exception e) {
                message.what = 2;
                message.obj = e;
                activity.handler.sendMessage(message);
            }
            return null;
        }
    }
    
    /**
     * Counts down from 60 on the timer thread and reports each second to the handler.
     */
    static class CountTimerTask extends TimerTask {
        final int maxCount;
        int remainingSeconds;
        
        final GetPasswordTwoActivity activity;
        
        CountTimerTask(GetPasswordTwoActivity activity) {
            super();
            this.activity = activity;
            this.maxCount = 60;
            this.remainingSeconds = this.maxCount;
        }
        
        @Override
        public void run() {
            Message message = Message.obtain();
            // The first run goes from 60 to 59 and sends code 1 with 59; the sixtieth run reaches
            // 0, resets to 60 and sends code 2.
            remainingSeconds--;
            
            if (remainingSeconds == 0) {
                remainingSeconds = this.maxCount;
                message.what = 2;
            } else {
                message.what = 1;
                message.arg1 = remainingSeconds;
            }
            activity.handler.sendMessage(message);
        }
    }
}
