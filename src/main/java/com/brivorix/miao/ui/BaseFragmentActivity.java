/*
 * FragmentActivity counterpart of BaseActivity. It shares one wait dialog through the waitDialog
 * field, replacing any existing dialog on show and clearing it on dismiss only while the activity
 * is not finishing. On back, it goes home when canQuit is set, asks for a double press at the task
 * root, and otherwise defers to the default. Analytics sessions follow onResume and onPause, and a
 * refreshing flag serves IRefreshListener.
 */
package com.brivorix.miao.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.brivorix.miao.R;
import com.brivorix.miao.interfaces.ICanQuit;
import com.brivorix.miao.interfaces.IRefreshListener;
import com.brivorix.miao.ui.components.DialogWaitFish;
import com.brivorix.miao.util.RefreshHandlerUtils;

public class BaseFragmentActivity extends FragmentActivity implements ICanQuit,
        IRefreshListener {
    //定义双击退出的时间间隔
    private long backPressInterval = 2000;
    //第一次点击返回键的时间
    private long lastBackPressTime = 0;
    //双击万能退出
    private boolean canQuit = false;
    //数据刷新标记
    private boolean refreshing = false;

    private RefreshHandlerUtils refreshHandler = null;

    /**
     * Clears the refreshing flag, so isRefreshable returns false afterward.
     */
    @Override
    public void onRefresh(Message message) {
        this.refreshing = false;
    }

    private Dialog waitDialog;

    /**
     * Disposes of any dialog still shown, then opens a non-cancelable one; only keyListener can
     * close it with the back key.
     */
    public final void showWaitDialog(String title, String msg) {
        dismissWaitDialog();
        if (TextUtils.isEmpty(title)) {
        }

        if (TextUtils.isEmpty(msg)) {
        }

        waitDialog = new DialogWaitFish(this, R.style.FishWaitDialog);
        waitDialog.setCancelable(false);
        waitDialog.setOnKeyListener(keyListener);
        waitDialog.show();
    }

    @Override
    public boolean isRefreshable() {
        return this.refreshing;
    }

    @Override
    public void onCanQuitChanged(boolean canquit) {
        this.canQuit = canquit;
    }


    @Override
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isCanQuit() {
        return canQuit;
    }

    public final void showDefaultWaitDialog() {
        showWaitDialog(null, null);
    }


    /**
     * Does nothing after finish() has been called, so a dialog closed that late keeps its
     * reference in the field.
     */
    public final void dismissWaitDialog() {
        if (!isFinishing()) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
                waitDialog = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Called on every back press; it returns at once when no dialog is showing.
        dismissWaitDialog();
        if (isCanQuit()) {
            //回到Home页面
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            // Sends the task behind the home screen while this activity stays alive.
            startActivity(i);
        } else {
            //判断task数量
            if (isTaskRoot()) {
                long currentTime = System.currentTimeMillis();
                // Example: with the last press at 5000 ms, a press at 6200 gives a gap of 1200,
                // which is under 2000, so the activity finishes; a press at 7500 gives a gap of
                // 2500, which shows the toast and stores 7500.
                if (currentTime - lastBackPressTime >= backPressInterval) {
                    Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                    lastBackPressTime = currentTime;
                } else {
                    {
                        finish();
                    }
                }
            } else {
                // Not the task root, so the default back behavior pops this activity.
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AVAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AVAnalytics.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Dismisses the dialog on back key down and returns false so the event is not consumed.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN)
                dismissWaitDialog();
            return false;
        }
    };
}
