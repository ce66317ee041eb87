/*
 * Hosts the app's main screen: a four-page ViewPager of fragments with a tab bar, plus a
 * full-screen voice-recording overlay drawn over a blurred copy of the background. initTabs builds
 * the pages, tab views and click listeners, then calls initViews to wire the overlay, so it must
 * run once, after setContentView, before anything reads those fields. The click handlers, the
 * touch listener and the back key move the overlay through recordState 0, 1 and 2. On confirm, the
 * overlay hands the recorded file's path back to whoever opened it through beginRecord. onCreate
 * sends users without a session to login, and onResume fetches settings, checks for a newer
 * version, opens a pending share authorization and reloads online config. The static nested
 * classes each hold the activity and reach into its package-private fields.
 */
package com.brivorix.miao.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOnlineConfigureListener;
import com.avos.avoscloud.AVUser;
import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.interfaces.ICanQuit;
import com.brivorix.miao.learn.LearnScrollActivity;
import com.brivorix.miao.mipush.MiaoPushService;
import com.brivorix.miao.qqapi.QQActivity;
import com.brivorix.miao.recorder.RecordPlay;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.ui.capture.BaseCaptureFragmentActivity;
import com.brivorix.miao.ui.components.AfterSelectPictureListener;
import com.brivorix.miao.ui.components.Blur;
import com.brivorix.miao.ui.components.ConnectionChangeReceiver;
import com.brivorix.miao.ui.components.CustomProcessBar;
import com.brivorix.miao.ui.components.CustomProcessBarListener;
import com.brivorix.miao.ui.components.CustomViewPager;
import com.brivorix.miao.ui.components.GetAndSaveBackGround;
import com.brivorix.miao.ui.tabfriend.FragmentFriend;
import com.brivorix.miao.ui.tabmain.FragmentMain;
import com.brivorix.miao.ui.tabmain.IEventAction;
import com.brivorix.miao.ui.tabmap.FragmentMap;
import com.brivorix.miao.ui.tabme.FragmentMe;
import com.brivorix.miao.updateapp.DialogCheckVersion;
import com.brivorix.miao.updateapp.GetVersion;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;
import com.brivorix.miao.weiboapi.SinaActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainWorkActivity extends BaseCaptureFragmentActivity 
{
	/**
	 * Colours the selected tab's text.
	 */
	final int highlightColor = 0x77700000;
	final int normalColorRes = R.color.normal;
	CustomViewPager viewPager;
	int screenWidth;
	int screenHeight;
	
	/**
	 * Text of the highlighted tab; it starts as the first tab's text, matching currentTabIndex 0,
	 * and onPageSelected resets its colour before moving it to the new tab.
	 */
	TextView currentTabTextView;
	
	List<TextView> tabTextViews;
	List <ImageView> tabIconViews;
	/**
	 * Two drawables per tab in tab order: entry 2*i is tab i's normal icon and entry 2*i+1 its
	 * selected icon, so this list must hold exactly twice as many entries as tabIconViews.
	 */
	List<Integer> tabIconResIds;
	private List<LinearLayout> tabLayouts;
	/**
	 * Built once in initTabs in page order; the adapter serves these same instances and
	 * getCurrentFragment indexes into it by currentTabIndex.
	 */
	private List<Fragment> pageFragments;
	
	//fragment
	FragmentMain mainFragment;
	FragmentMap mapFragment;
	FragmentMe meFragment;
	
	ImageView 				beforeRecordImageView;
	ImageView 				recordBackgroundView;
	ImageView 				afterRecordPlayImage;
	TextView 				titleTextView;
	ImageButton 			recordBackButton;
	RelativeLayout 			onRecordLayout;//弹出的整个层，包含模糊背景
	RelativeLayout 			beforeRecordLayout;
	RelativeLayout 			afterRecordLayout;
	TextView 				markTextView;
	CustomProcessBar 		processBar;
	RecordPlay 				recordPlay;
	int  					recordState = 0;//0：初始以及录完，1：录音中，2：录音完毕还没录完，准备播放
	/**
	 * Set in onCreate to one fixed file in the cache directory; recording, playback and the
	 * confirm hand-off all use this same path.
	 */
	String 					voicePath;
	/**
	 * Set true by StartRecordingListener when the bar fires; RecordTouchListener reads it on
	 * release to choose between the listen view and the too-short message, then clears it.
	 */
	boolean 				recordedEnough = false;
	/**
	 * Set only by beginRecord; confirm calls it once and then clears it, and OnStartVoiceClick
	 * also clears it.
	 */
	private IEventAction	recordCallback ;
	/**
	 * Bundle from beginRecord that receives the file path under "tempPath" on confirm; it must be
	 * non-null whenever recordCallback is set.
	 */
	Bundle 					tempBundle;
	
	/**
	 * Written by OnlineConfigListener from the online config each time it arrives.
	 */
	public static String supportIosChat="";
	/**
	 * onResume reads this, opens the matching authorization screen and resets it to -1, so each
	 * value set elsewhere causes at most one launch.
	 */
	public static int onlineConfigCode=-1;//0表示新浪授权,1表示tencent授权,-1表示默认状态
	private SharedPreferences userPrefs = null;
	//表示当前的Tab
	int currentTabIndex = 0;
	/**
	 * Runs at the end of initTabs, after setContentView, so findViewById resolves; the bar's start
	 * listener begins recording and the microphone image's touch listener drives press-and-hold.
	 */
	private void initViews() 
	{	
		beforeRecordImageView = (ImageView) this.findViewById(R.id.layout_before_record_imageview);	
		recordBackgroundView = (ImageView) this.findViewById(R.id.record_background);
		onRecordLayout = (RelativeLayout) this.findViewById(R.id.layout_onrecord_show);
		afterRecordLayout = (RelativeLayout) this.findViewById(R.id.layout_after_record);
		beforeRecordLayout = (RelativeLayout) this.findViewById(R.id.layout_before_record);
		recordBackButton = (ImageButton) this.findViewById(R.id.title_record_back_button);
		afterRecordPlayImage = (ImageView) this.findViewById(R.id.after_record_play_imageview);
		titleTextView= (TextView) this.findViewById(R.id.title_record_title_textview);		
		processBar = (CustomProcessBar) this.findViewById(R.id.custom_processbar);
		markTextView = (TextView) this.findViewById(R.id.record_mark_textview);
		processBar.setDurations(2000, 500, 1500);
		processBar.setOnStartListener(new StartRecordingListener(this));
		beforeRecordImageView = (ImageView) this.findViewById(R.id.layout_before_record_imageview);
		beforeRecordImageView.setOnTouchListener(new RecordTouchListener(this));
	}
	
	/**
	 * Closes the overlay and returns to state 0; when beginRecord supplied a callback, the path
	 * goes into its bundle before prepare is called, and the callback is cleared so a later
	 * confirm notifies no one.
	 */
	public void OnAfterRecordConfirmButtonClick(View v) {
		onRecordLayout.setVisibility(View.INVISIBLE);
		beforeRecordLayout.setVisibility(View.VISIBLE);
		afterRecordLayout.setVisibility(View.INVISIBLE);
		recordState = 0;
		
		if(recordCallback != null){
			tempBundle.putString("tempPath", voicePath);
			recordCallback.prepare();
			recordCallback = null;
		}
	}
	
	/**
	 * Plays the last recording only when its file exists, so pressing play before anything was
	 * recorded does nothing.
	 */
	public void OnAfterRecordPlayClick(View v)
	{
		File file = new File(voicePath);
		if(file.exists()){
			recordPlay.startPlaying(voicePath);
		}
		
	}
	
	/**
	 * Returns from the listen view to the record view; the overlay stays visible and the state
	 * goes back to 1.
	 */
	public void OnAfterRecordRepeatButtonClick(View v)
	{
		beforeRecordLayout.setVisibility(View.VISIBLE);
		afterRecordLayout.setVisibility(View.INVISIBLE);
		
		
		
		titleTextView.setText(this.getString(R.string.title_record_voice));
		
		
		recordState = 1;
	}
	
	/**
	 * Opens the overlay without a bundle or callback, unlike beginRecord: a callback left from an
	 * earlier beginRecord is dropped.
	 */
	public void OnStartVoiceClick(View v)
	{
		recordCallback = null;
		recordState = 1;
		showBlurredBackground();
	}
	
	/**
	 * Steps back one level: state 2 returns to the record view in state 1, state 1 closes the
	 * overlay into state 0, and state 0 does nothing. onBackPressed passes null, and the view is
	 * never read.
	 */
	public void OnTitleRecordBackButtonClick(View v)
	{
		if (recordState == 2)		//上传录音界面返回到录音界面
		{
			
			beforeRecordLayout.setVisibility(View.VISIBLE);
			afterRecordLayout.setVisibility(View.INVISIBLE);
			
			
			
			titleTextView.setText(this.getString(R.string.title_record_voice));
			
			recordState = 1;
			
		}
		else if(recordState == 1)	//录音界面返回到录音开始界面即onRecordLayout
		{
			
			onRecordLayout.setVisibility(View.INVISIBLE);
			beforeRecordLayout.setVisibility(View.VISIBLE);
			afterRecordLayout.setVisibility(View.INVISIBLE);
			recordState = 0;
		}
		
		
	}
	
	/**
	 * Changing the pager's item fires onPageSelected, which updates the tab highlight, so callers
	 * need not touch the tab views.
	 */
	public void selectTab(int index)
	{
		viewPager.setCurrentItem(index);
	}
	
	/**
	 * Opens the overlay for a caller that wants the result; the bundle and callback are kept until
	 * OnAfterRecordConfirmButtonClick uses them.
	 */
	public void beginRecord(Bundle para, IEventAction recordCallback){
		recordState = 1;
		showBlurredBackground();
		
		this.tempBundle = para;
		this.recordCallback = recordCallback;
	}
	/**
	 * Sends the user to login when the AVUser session, the user-center user or its object id is
	 * missing; gotoLogin finishes this activity, yet super.handleMessage still runs afterwards.
	 */
	@Override
	public void handleMessage(Message msg)
	{
		if(AVUser.getCurrentUser()==null
				|| TWUserCenter.getInstance().getCurrentUser()==null
				|| TextUtils.isEmpty(TWUserCenter.getInstance().getCurrentUser().getObjectId()))
			{
				gotoLogin();	
			}
		super.handleMessage(msg);
	}
	
	/**
	 * Stops any recording on the previous RecordPlay before taking the shared instance; on the
	 * first call from onCreate, recordPlay is still null, so nothing is stopped.
	 */
	public  void initRecorder()
	{
		if(recordPlay!=null)
			recordPlay.stopRecording();;
		recordPlay= RecordPlay.getInstance();
		
	}
	
	/**
	 * Valid only after initTabs has filled pageFragments.
	 */
	public Fragment getCurrentFragment()
	{
		return pageFragments.get(currentTabIndex);
	}
	
	SIOnPageChangeListener pageChangeListener;
	
	/**
	 * Must run after setContentView, since every view is looked up here. The four lists are
	 * parallel and indexed by tab number 0 to 3, and each tab's text, icon and layout get their
	 * own listener for the same index, so a tap on any part of tab i selects page i.
	 */
	public void initTabs()
	{
		screenWidth =  this.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		
		viewPager = (CustomViewPager) findViewById(R.id.main_viewpager);
		
		currentTabTextView = ((TextView)this.findViewById(R.id.text_head));
		
		tabIconViews = new ArrayList<ImageView>();
		tabIconViews.add(((ImageView)this.findViewById(R.id.img_head)));
		tabIconViews.add(((ImageView)this.findViewById(R.id.img_friend)));
		tabIconViews.add(((ImageView)this.findViewById(R.id.img_map)));
		tabIconViews.add(((ImageView)this.findViewById(R.id.img_me)));
		
		tabTextViews = new ArrayList<TextView>();
		tabTextViews.add(((TextView)this.findViewById(R.id.text_head)));
		tabTextViews.add(((TextView)this.findViewById(R.id.text_friend)));
		tabTextViews.add(((TextView)this.findViewById(R.id.text_map)));
		tabTextViews.add(((TextView)this.findViewById(R.id.text_me)));
		
		tabIconResIds = new ArrayList<Integer>();
		tabIconResIds.add(R.drawable.miao_head1);
		tabIconResIds.add(R.drawable.miao_head2);
		tabIconResIds.add(R.drawable.miao_phone1);
		tabIconResIds.add(R.drawable.miao_phone2);
		tabIconResIds.add(R.drawable.miao_map1);
		tabIconResIds.add(R.drawable.miao_map2);
		tabIconResIds.add(R.drawable.miao_me1);
		tabIconResIds.add(R.drawable.miao_me2);
		
		tabLayouts = new ArrayList<LinearLayout>();
		tabLayouts.add(((LinearLayout)this.findViewById(R.id.tab1_layout)));
		tabLayouts.add(((LinearLayout)this.findViewById(R.id.tab2_layout)));
		tabLayouts.add(((LinearLayout)this.findViewById(R.id.tab3_layout)));
		tabLayouts.add(((LinearLayout)this.findViewById(R.id.tab4_layout)));
		
		pageFragments = new ArrayList<Fragment>();
		this.mainFragment = new FragmentMain();
		pageFragments.add(this.mainFragment);
		pageFragments.add(new FragmentFriend());
		this.mapFragment = new FragmentMap();
		pageFragments.add(this.mapFragment);
		this.meFragment = new FragmentMe();
		pageFragments.add(this.meFragment);
		
		SIFragmentAdapterAdapter viewPageAdapter = new SIFragmentAdapterAdapter(this, this.getSupportFragmentManager(), pageFragments);
		
		viewPager.setAdapter(viewPageAdapter);
		
		// The listener keeps the tab highlight in sync with the page whether the page changes by
		// swipe, tab tap or selectTab.
		pageChangeListener = new SIOnPageChangeListener(this);
		viewPager.setOnPageChangeListener(pageChangeListener);
		
		// With four pages, a limit of 3 keeps every page alive from any position: from page 0,
		// pages 1 to 3 are all in range, so switching tabs does not tear fragments down and
		// rebuild them.
		this.viewPager.setOffscreenPageLimit(offscreenPageLimit);
		
		for(int i = 0 ; i < this.tabTextViews.size(); ++i)
		{
			this.tabTextViews.get(i).setOnClickListener(new OnTabClickListener(this, i));
		}
		
		for(int i = 0 ; i < this.tabIconViews.size(); ++i)
		{
			this.tabIconViews.get(i).setOnClickListener(new OnTabClickListener(this, i));
		}
		
		for(int i = 0 ; i < this.tabLayouts.size(); ++i)
		{
			this.tabLayouts.get(i).setOnClickListener(new OnTabClickListener(this, i));
		}
		
		// A picture picked through the capture base class is shown as the avatar in meFragment.
		this.setAfterSelectPictureListener(new AvatarPictureListener(this));
		
		ConnectionChangeReceiver.setListener(mainFragment);
		
		// Runs last, once the pager exists, to wire the recording overlay.
		this.initViews();
	} 
	
	/**
	 * Instance initializers run before onCreate, so this already holds 3 when initTabs reads it,
	 * even though it is declared below.
	 */
	int offscreenPageLimit = 3;
	
	/**
	 * Opens the tutorial at most once. It needs "start" stored as "start" elsewhere and
	 * "isFristTime" still "true", which is its default; with no "start" entry the default "" fails
	 * the check. After the launch both values are overwritten, so the condition stays false from
	 * then on.
	 */
	public void showLearnOnce()
	{
		SharedPreferences showlearn=getSharedPreferences("showlearn",Context.MODE_PRIVATE);
		String shouleShow=showlearn.getString("start", "");
		String isFistTime = showlearn.getString("isFristTime","true");
		if (shouleShow.equals("start") && isFistTime.equals("true"))
		{
			Intent intentStart=new Intent(this, LearnScrollActivity.class);
			MainWorkActivity.this.startActivity(intentStart);
			showlearn.edit().putString("start", "opend").commit();
			showlearn.edit().putString("isFristTime", "false").commit();
		}
	}
	
	/**
	 * Marks the app as logged out and opens LoginActivity with CLEAR_TOP, so activities above an
	 * existing login screen in the stack are removed, then finishes this one.
	 */
	public void gotoLogin()
	{
	
		StartMark.writeStartMark(StartMarkEnum.NotLogin);
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
		MainWorkActivity.this.finish();
	}
	
	/**
	 * Takes the saved background and shrinks it to a fifth per side, so 1080x1920 becomes 216x384,
	 * a twenty-fifth of the pixels. It passes the result through Blur.blur and shows it behind the
	 * overlay before making the overlay visible.
	 */
	public void showBlurredBackground()
	{
		Bitmap bmp = GetAndSaveBackGround.getBackground(MainWorkActivity.this);
		Matrix m = new Matrix();
		m.postScale(0.2f, 0.2f);
		Bitmap bmpScaled = Bitmap.createBitmap(
				bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
		Bitmap bmpBlured = Blur.blur(MainWorkActivity.this, bmpScaled, 8);
		
		recordBackgroundView.setImageBitmap(bmpBlured);
		onRecordLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Every result is forwarded to meFragment whatever the request code, after the base class has
	 * handled it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  this.meFragment.onActivityResult(requestCode, resultCode, data);
	  
	} 

	/**
	 * While the overlay is open (state 1 or 2), back steps back one overlay level instead of
	 * leaving the activity.
	 */
	@Override
	public void onBackPressed() {
		if(this.recordState > 0){
			this.OnTitleRecordBackButtonClick(null);
		}else 
		{
			super.onBackPressed();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Set first, because all the recording handlers read it.
		this.voicePath = FileServices.cacheDir+"/miaovoice.spx";
		userPrefs = this.getSharedPreferences("user_info", MODE_PRIVATE);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_work);
		if(this instanceof ICanQuit ){
			this.onCanQuitChanged(true);
		}

		
		// For a logged-in user, records the Login start mark and saves the login type in the
		// user_info preferences.
		if (TWUserCenter.getInstance().getCurrentUser() != null) {

			MiaoUser currentUser = TWUserCenter.getInstance().getCurrentUser();
			MiaoUser user = (MiaoUser) MiaoUser.getCurrentUser();

			StartMark.writeStartMark(StartMarkEnum.Login);
			userPrefs.edit().putInt("loginType", currentUser.getLoginType()).commit();
		}
		
		// Tabs are built before the login check, so a redirect finds the views already in place;
		// the recorder and tutorial come after the check.
		initTabs();
	
		this.handleMessage(null);
		this.initRecorder();
		
		
		showLearnOnce();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();;
	
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// A new task is created when none exists or the last one failed (an AsyncTask runs only
		// once), and only a new one executes, so later resumes after a success do not start it again.
		if(settingTask == null || settingTask.getStatus() == AsyncTask.Status.FINISHED && settingTask.state == GetMiaoSettingAsyncTaskState.beforeRun){
			
			settingTask = new GetMiaoSettingAsyncTask(this);
			settingTask.setAfterAction(new CheckVersionAction(this));
		}
		if(settingTask.getStatus() == AsyncTask.Status.PENDING){
			settingTask.execute();
		}
		// Clears the notification with id 1 each time this screen comes back.
		NotificationManager nm=( NotificationManager)MainWorkActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm!=null) 
		{
			nm.cancel(1);
		}
		
		if (onlineConfigCode==0)
		{
			Intent intent=new Intent(this,SinaActivity.class );
			startActivity(intent);
		}else if (onlineConfigCode==1)
		{
			Intent intent=new Intent(this, QQActivity.class);
			intent.putExtra("type", "qqweibo");
			startActivity(intent);
		}
		onlineConfigCode=-1;
		
		
		// A new listener is registered on every resume, then the config is refreshed so that
		// listener can receive the new values.
		AVAnalytics.setOnlineConfigureListener(new OnlineConfigListener(this));
        //更新默认参数
        AVAnalytics.updateOnlineConfig(MainWorkActivity.this);
	}
	/**
	 * Kept across resumes so that settings are fetched once; CheckVersionAction runs after the
	 * fetch.
	 */
	GetMiaoSettingAsyncTask settingTask;

	/**
	 * Links the progress bar to the recorder: when the bar fires onTrigger, recording starts at
	 * voicePath and recordedEnough tells the release handler to open the listen view.
	 */
	static class StartRecordingListener
		implements CustomProcessBarListener
	{
		final MainWorkActivity activity;

		StartRecordingListener(MainWorkActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onTrigger()
		{
			this.activity.recordPlay.startRecording(this.activity.voicePath);
			this.activity.recordedEnough = true;
		}
	}

	/**
	 * Press-and-hold recording. A press starts the progress bar. A release, or a gesture the system
	 * cancels, stops recording, and the listen view opens only if the bar had reported its start.
	 */
	static class RecordTouchListener
		implements View.OnTouchListener
	{
		final MainWorkActivity activity;

		RecordTouchListener(MainWorkActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				this.activity.beforeRecordImageView.setImageResource(R.drawable.microphone_black);
				this.activity.beforeRecordImageView.invalidate();
				this.activity.processBar.start();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Any exception from stopRecording is swallowed so the bar and image still reset,
				// for example on a release before recording started.
				try
				{
					this.activity.recordPlay.stopRecording();
				}
				catch (Exception e)
				{
				}
				this.activity.processBar.stop();
				this.activity.processBar.reset();
				this.activity.beforeRecordImageView.setImageResource(R.drawable.microphone_white);
				this.activity.beforeRecordImageView.invalidate();
				if (this.activity.recordedEnough)
				{
					this.activity.recordState = 2;
					this.activity.beforeRecordLayout.setVisibility(View.INVISIBLE);
					this.activity.afterRecordLayout.setVisibility(View.VISIBLE);
					this.activity.beforeRecordLayout.invalidate();
					this.activity.afterRecordLayout.invalidate();
					this.activity.titleTextView.setText(this.activity.getString(R.string.title_try_listen));
				}
				else
				{
					SoftinfoUtil.showMessage(this.activity, "喵~录音时间太短啦~");
				}
				// Cleared on every release, so the next press must trigger the bar again.
				this.activity.recordedEnough = false;
				break;
			default:
				break;
			}
			// Returns false so the view's own touch handling still runs.
			return false;
		}
	}

	static class AvatarPictureListener
		implements AfterSelectPictureListener
	{
		final MainWorkActivity activity;

		AvatarPictureListener(MainWorkActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onPictureSelected(Bitmap bitmap)
		{
			this.activity.meFragment.updateAvatar(bitmap);
		}
	}

	static class CheckVersionAction
		implements IAfterGetMiaoSettingAction
	{
		final MainWorkActivity activity;

		CheckVersionAction(MainWorkActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onAfterGetSettings()
		{
			int latestVersion;
			if (!TextUtils.isEmpty(GetVersion.getLatestVersion()))
			{
				String[] versionParts = GetVersion.getLatestVersion().split("\\.");
				if (versionParts.length >= 4)
				{
					latestVersion = Integer.parseInt(versionParts[3]);
					if (GetVersion.getCurrentVersion(this.activity) < latestVersion)
					{
						new DialogCheckVersion(this.activity, R.style.DownloadDialog).show();
					}
				}
			}
		}
	}

	static class OnlineConfigListener
		implements AVOnlineConfigureListener
	{
		final MainWorkActivity activity;

		OnlineConfigListener(MainWorkActivity activity)
		{
			this.activity = activity;
		}

		/**
		 * Runs each time online config arrives. It copies the iOS chat flag into a static field and
		 * passes each push key that is set to MiaoPushService.
		 */
		@Override
		public void onDataReceived(JSONObject data)
		{
			MainWorkActivity.supportIosChat = AVAnalytics.getConfigParams(this.activity, "isSupportIOSChat");
			String sendKey = AVAnalytics.getConfigParams(this.activity, "MiPushAndroidKey");
			String secretKey = AVAnalytics.getConfigParams(this.activity, "MiPushIOSKey");
			if (!TextUtils.isEmpty(sendKey))
				MiaoPushService.setSendKey(sendKey);
			if (!TextUtils.isEmpty(secretKey))
				MiaoPushService.setSecretKey(secretKey);
		}
	}

	static class OnTabClickListener
		implements View.OnClickListener
	{
		final MainWorkActivity activity;
		int tabIndex = 0;

		public OnTabClickListener(MainWorkActivity activity, int tabIndex)
		{
			this.activity = activity;
			this.tabIndex = tabIndex;
		}

		/**
		 * Each listener is bound to one tab index; a click only moves the pager, and
		 * onPageSelected does the highlighting.
		 */
		@Override
		public void onClick(View view)
		{
			this.activity.viewPager.setCurrentItem(this.tabIndex);
		}
	}

	/**
	 * Serves the prebuilt fragments from the shared list; getItem returns those same instances
	 * rather than new ones, so the page count and order follow pageFragments.
	 */
	static class SIFragmentAdapterAdapter extends FragmentPagerAdapter
	{
		final MainWorkActivity activity;
		List<Fragment> fragments;

		public SIFragmentAdapterAdapter(MainWorkActivity activity, FragmentManager manager, List<Fragment> fragments)
		{
			super(manager);
			this.activity = activity;
			this.fragments = fragments;
		}

		@Override
		public int getCount()
		{
			return this.fragments.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			return this.fragments.get(position);
		}
	}

	static class SIOnPageChangeListener
		implements ViewPager.OnPageChangeListener
	{
		final MainWorkActivity activity;
		Animation animation = null;

		SIOnPageChangeListener(MainWorkActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		/**
		 * Acts only when the page really changes. Moving from tab 0 to tab 2, for example, sets
		 * tab 0's icon to entry 0 (miao_head1) and its text to normal, then sets tab 2's icon to
		 * entry 5 (miao_map2) and its text to highlightColor. currentTabTextView and
		 * currentTabIndex are updated last, because the earlier lines need the old index.
		 */
		@Override
		public void onPageSelected(int position)
		{
			if (this.activity.currentTabIndex != position)
			{
				this.activity.getCurrentFragment();
				this.activity.tabIconViews.get(this.activity.currentTabIndex).setImageResource(this.activity.tabIconResIds.get(2 * this.activity.currentTabIndex));
				this.activity.currentTabTextView.setTextColor(this.activity.getResources().getColor(R.color.normal));
				this.activity.tabIconViews.get(position).setImageResource(this.activity.tabIconResIds.get(1 + position * 2));
				this.activity.tabTextViews.get(position).setTextColor(this.activity.highlightColor);
				this.activity.currentTabTextView = this.activity.tabTextViews.get(position);
				this.activity.currentTabIndex = position;
			}
		}
	}
}
