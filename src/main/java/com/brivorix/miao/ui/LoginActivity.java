/*
 * Login entry screen. Each of four button handlers passes a type index to onLoginTypeSelected,
 * which starts phone registration, phone login, or QQ or Weibo SSO authorization. Phone login
 * jumps straight to the main screen when a current user already exists. On creation, a current
 * user with an objectId and a non-empty mobile skips the login screen and opens MainWorkActivity,
 * finishing this activity.
 */
package com.brivorix.miao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.brivorix.miao.R;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.qqapi.QQAuthActivity;
import com.brivorix.miao.ui.register.PhoneRegistStepOneActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.weiboapi.SinaAuthActivity;

public class LoginActivity extends BaseActivity {
    private void selectLoginType(int flag) {
        onLoginTypeSelected(flag);
    }

    public void OnPhoneLoginClick(View v) {
        selectLoginType(1);
    }

    public void OnPhoneRegistClick(View v) {
        selectLoginType(0);
    }

    public void OnQQLoginClick(View v) {
        selectLoginType(2);
    }

    public void OnWeiboLoginClick(View v) {
        selectLoginType(3);
    }

    // 0：手机注册，1：手机登录，2：QQ，3：微博
    public void onLoginTypeSelected(int idx) {
        // An index outside 0 to 3 matches no branch and does nothing.
        if (idx == 0) {
            Intent i = new Intent(this, PhoneRegistStepOneActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        } else if (idx == 1) {
            // This check only tests for a non-null user, which is looser than the objectId and
            // mobile checks in onCreate.
            MiaoUser currentUser = TWUserCenter.getInstance().getCurrentUser();
            if (currentUser == null) {
                Intent i = new Intent(this, PhoneNumLoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                // Slides the phone login screen in from the right while this screen stays in
                // place.
                overridePendingTransition(R.drawable.softinfo_slide_right_in, R.drawable.softinfo_slide_stop);
            } else {
                openMainWork();
            }
        } else if (idx == 2) {
            Intent i = new Intent(this, QQAuthActivity.class);
            // Both third-party auth activities receive type set to sso.
            i.putExtra("type", "sso");
            startActivity(i);
        } else if (idx == 3) {
            Intent i = new Intent(this, SinaAuthActivity.class);
            i.putExtra("type", "sso");
            startActivity(i);
        }
    }

    public void openMainWork() {
        // Finishes the login screen so that back from the main screen does not return here.
        startActivityAndFinish(MainWorkActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView; the framework throws if a feature
        // is requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        MiaoUser currentUser = TWUserCenter.getInstance().getCurrentUser();

        if (currentUser != null) {
            if (currentUser.getObjectId() != null) {
                String mobile = currentUser.getMobile();
                // A user with no mobile number stays on the login screen even when an objectId
                // exists.
                if (!TextUtils.isEmpty(mobile)) {
                    openMainWork();
                }
            }
        }
    }
}
