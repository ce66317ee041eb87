/*
 * Base activity that gives subclasses one shared modal wait dialog, back-key handling, navigation
 * helpers built on intent flags, and a refreshing flag for IRefreshListener. The waitDialog field
 * is the shared state: showWaitDialog always dismisses the current dialog before it creates a new
 * one, and dismissWaitDialog clears the field only while the activity is not finishing. On back,
 * the activity either sends the user to the home screen when canQuit is set, or at the task root
 * asks for a second press within the interval before it finishes. Analytics sessions open in
 * onResume and close in onPause.
 */
package com.brivorix.miao.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.brivorix.miao.R;
import com.brivorix.miao.interfaces.ICanQuit;
import com.brivorix.miao.interfaces.IRefreshListener;
import com.brivorix.miao.ui.components.DialogWaitFish;

public class BaseActivity extends Activity implements ICanQuit, IRefreshListener
{
	// 定义双击退出的时间间隔
	private long backPressInterval = 2000;
	// 第一次点击返回键的时间
	private long lastBackPressTime = 0;
	// 双击万能退出
	private boolean canQuit = false;
	// 数据刷新标记
	private boolean refreshing = false;

	/**
	 * The wait dialog is dismissed before finish() because dismissWaitDialog does nothing once
	 * isFinishing() is true. The transition override then replaces the default exit animation with
	 * a slide to the right.
	 */
	public void OnBackButtonClick(View view)
	{
		dismissWaitDialog();

		finish();

		// 切换动画
		overridePendingTransition(R.drawable.softinfo_slide_stop, R.drawable.softinfo_slide_right_out);
	}

	/**
	 * Mutates the caller's intent by adding the flag and returns that same object, so an existing
	 * instance is brought forward rather than recreated.
	 */
	public Intent startActivityReorderToFront(Intent intent)
	{
		// 已存在的实例会被移到前台
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		return intent;
	}

	public Intent startActivityReorderToFront(Class<?> cls)
	{
		Intent intent = new Intent(this, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		return intent;
	}

	/**
	 * Clears the flag, so isRefreshable reports false until setRefreshing(true) is called again.
	 */
	@Override
	public void onRefresh(Message message)
	{
		this.refreshing = false;
	}

	private Dialog waitDialog;

	/**
	 * The new dialog is not cancelable, so the system back key cannot close it; keyListener is
	 * what dismisses it on back.
	 */
	public final void showWaitDialog(String title, String msg)
	{
		dismissWaitDialog();
		if (TextUtils.isEmpty(title))
		{
		}

		if (TextUtils.isEmpty(msg))
		{
		}

		waitDialog = new DialogWaitFish(this, R.style.FishWaitDialog);

		waitDialog.setCancelable(false);
		waitDialog.setOnKeyListener(keyListener);
		waitDialog.show();
	}

	@Override
	public boolean isRefreshable()
	{
		return this.refreshing;
	}

	@Override
	public void onCanQuitChanged(boolean canquit)
	{
		this.canQuit = canquit;
	}

	/**
	 * Finishing right after the start removes this activity from the back stack, so back from the
	 * target does not return here.
	 */
	public Intent startActivityAndFinish(Class<?> cls)
	{
		Intent intent = new Intent(this, cls);
		startActivity(intent);
		finish();
		return intent;
	}

	@Override
	public void setRefreshing(boolean refreshing)
	{
		this.refreshing = refreshing;
	}

	/**
	 * CLEAR_TOP removes the activities above an existing instance of cls in the task; this
	 * activity is finished as well.
	 */
	public Intent startActivityClearTop(Class<?> cls)
	{
		Intent intent = new Intent(this, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
		finish();
		return intent;
	}

	public boolean isCanQuit()
	{
		return canQuit;
	}

	public final void showDefaultWaitDialog()
	{
		showWaitDialog(null, null);
	}

	@Override
	public void finish()
	{
		super.finish();
	}

	/**
	 * Once finish() has run, the dialog is left alone and the field keeps its reference.
	 */
	public final void dismissWaitDialog()
	{
		if (!isFinishing())
		{
			if (waitDialog != null && waitDialog.isShowing())
			{
				waitDialog.dismiss();
				waitDialog = null;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		if (waitDialog != null && waitDialog.isShowing())
		{
			dismissWaitDialog();
		}

		// Moves the task behind the home screen without finishing this activity.
		if (isCanQuit())
		{
			// 回到Home页面
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		}
		else
		{
			// 判断task数量
			if (isTaskRoot())
			{
				long currentTime = System.currentTimeMillis();
				// Example: lastBackPressTime 0, press at 10000 ms gives a gap of 10000, which is
				// at least 2000, so the toast shows and 10000 is stored; a press at 11500 gives a
				// gap of 1500 and finishes; a press at 12500 instead would show the toast again.
				if (currentTime - lastBackPressTime >= backPressInterval)
				{
					Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
					lastBackPressTime = currentTime;
				}
				else
				{
					finish();
				}
			}
			else
			{
				// When other activities sit below this one in the task, the default back behavior
				// applies and no second press is asked for.
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Closes the analytics session that onResume opened.
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		AVAnalytics.onResume(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	/**
	 * Returns false so the key event is not consumed; dismissal happens on key down only, so the
	 * matching key up does not dismiss a second time.
	 */
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
	{

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN)
				dismissWaitDialog();
			return false;
		}
	};

}
