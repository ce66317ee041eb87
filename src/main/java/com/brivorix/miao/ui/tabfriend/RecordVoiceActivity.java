/*
 * Lets the user choose the voice a friend's push uses and record a custom one: row 0 "喵" plays a
 * built-in sound and row 1 "自定义" plays a custom recording. The selected row is kept as
 * currentSendType (0 or 1) and stored in the extras as sendType, which is one higher. Holding the
 * microphone starts a CustomProcessBar whose start trigger records to tempFilePath; releasing
 * stops it and, if recording began, switches to a listen-back screen. recordState tracks the
 * screens: 0 is the type list, 1 the record layer and 2 the listen-back screen. Remote saves show
 * a wait dialog that their callbacks dismiss, and leaving the screen sets the result intent.
 */
package com.brivorix.miao.ui.tabfriend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivorix.miao.R;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.DownLoadFileTask;
import com.brivorix.miao.avos.IAvosUICallBack;
import com.brivorix.miao.avos.SavePushTypeTask;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.netflow.NetFlowService;
import com.brivorix.miao.recorder.RecordPlay;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.services.MediaSoundService;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.ui.MiaoUICallBack;
import com.brivorix.miao.ui.components.Blur;
import com.brivorix.miao.ui.components.CustomProcessBar;
import com.brivorix.miao.ui.components.CustomProcessBarListener;
import com.brivorix.miao.ui.components.GetAndSaveBackGround;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.RefreshHandlerUtils;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecordVoiceActivity extends BaseActivity {
	/**
	 * Static, so the play handler reads it by class name; onCreate sets it to a single file in the
	 * cache directory that is reused for each recording.
	 */
	static public String tempFilePath;
    int recordState = 0; //0 = 正常;1 = 点击录音标签;2 = 开始播放录音

	/**
	 * Row index of the chosen type; the sendType extra and the result carry this value plus one.
	 */
	int currentSendType = 0;
    
    ImageView micImage;
    
    CustomProcessBar processBar;
    
    List<HashMap<String, Object>> typeItems;
    ListView recordList;
    AdapterRecordVoice adapter;
    String friendId;
    
    /**
     * The launching intent's extras, changed in place (receiveUserId, sendUserId, sendType,
     * tempPath). They are the payload for both remote saves and are copied into the result.
     */
    Bundle intentExtras = null;
    ImageView backgroundView;
    ImageButton backButton;
    TextView titleView;
    
    RelativeLayout recordingLayout;
    RelativeLayout beforeRecordLayout;
    RelativeLayout afterRecordLayout;

    ImageView afterPlayImage;
    
    RecordPlay recordPlayer;
    
    /**
     * Set only by the progress bar's start trigger, then read and cleared when the finger lifts.
     */
    boolean hasRecording = false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //无标题栏
        setContentView(R.layout.activity_record_list);
        intentExtras = this.getIntent().getExtras();
		// The activity must be started with extras that carry "friendid".
		friendId = intentExtras.getString("friendid");
		intentExtras.putString("receiveUserId", friendId);
		intentExtras.putString("sendUserId", TWUserCenter.getInstance().getCurrentUser().getObjectId());
		// The caller's sendType is 1-based and defaults to 1. Example: sendType 2 selects row 1.
		this.currentSendType = intentExtras.getInt("sendType",1) -1;
        tempFilePath = FileServices.cacheDir + "/" + "miaovoice.spx";
        this.initRecordPlayer();
        this.initViews();
    }
    
    /**
     * Stops any recording held by a previous player before taking the shared RecordPlay instance.
     */
    public void initRecordPlayer(){
    	if (recordPlayer != null) {
    		recordPlayer.stopRecording();
    	}
    	recordPlayer = RecordPlay.getInstance();
    }
    
    public void initViews(){
        this.initTypeItems();
        adapter = new AdapterRecordVoice(this, typeItems);

        recordList = (ListView) findViewById(R.id.record_list);
        recordList.setAdapter(adapter);
        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
				PushType config = TWUserCenter.getInstance().getPushType(friendId);

				// Choosing the custom row is refused while no sound URL is stored for this friend,
				// and the selection stays unchanged.
				if (position == 1 && (config == null || TextUtils.isEmpty(config.getSoundUrl()))) {
					SoftinfoUtil.showMessage(RecordVoiceActivity.this,"喵~，您还没有给"+intentExtras.getString("nickname")+"录制个性语音呢，请录制吧~~");
				}else{

					// A remote save happens only when the choice actually changes; the voice
					// preview below plays either way.
					if (currentSendType != position) {
						selectSendType(position,false);
					}
					if (position == 0) {
						MediaSoundService.playRawSound(RecordVoiceActivity.this,R.raw.miao);
					}else{ //自定义语音
						if (config != null) {
							String filePath = FileServices.getVoicePath(friendId, config.getSoundUrl());
							// The cached file path is derived from the friend id and the sound
							// URL. On a miss, SaveSoundFileCallBack writes the downloaded bytes to
							// that path and then plays them.
							if (new File(filePath).exists()) {
								recordPlayer.startPlaying(filePath);
							}else{
								SaveSoundFileCallBack callback = new SaveSoundFileCallBack(RecordVoiceActivity.this,filePath);
								DownLoadFileTask task = new DownLoadFileTask(RecordVoiceActivity.this,callback, false);
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,friendId,config.getSoundUrl());
							}
						}
					}
					currentSendType = position;
				}
			}
        });
        this.backgroundView = (ImageView)findViewById(R.id.record_background);
        this.recordingLayout = (RelativeLayout)findViewById(R.id.layout_onrecord_show);
        this.afterRecordLayout = (RelativeLayout)findViewById(R.id.layout_after_record);
        this.beforeRecordLayout = (RelativeLayout)findViewById(R.id.layout_before_record);
        this.backButton = (ImageButton)findViewById(R.id.title_record_back_button);
        this.afterPlayImage = (ImageView)findViewById(R.id.after_record_play_imageview);
        this.titleView = (TextView)findViewById(R.id.title_record_title_textview);
        this.processBar = (CustomProcessBar)findViewById(R.id.custom_processbar);
        processBar.setDurations(2000L,500L,1500L);
        // Recording starts when the bar fires, not on press, so a release before the trigger
        // leaves hasRecording false and shows the too-short message.
        processBar.setOnStartListener(new CustomProcessBarListener(){
        	@Override
        	public void onTrigger(){
        		recordPlayer.startRecording(tempFilePath);
        		hasRecording = true;
        	}
        });
        processBar.setOnStopListener(new CustomProcessBarListener(){
        	@Override
        	public void onTrigger(){
        		if (recordPlayer != null) {
        			recordPlayer.stopRecording();
				}
        	}
        });
        
        // Applies the caller's type locally only, so opening the screen does not trigger a save.
        selectSendType(intentExtras.getInt("sendType",1) -1,true);

		micImage = (ImageView)this.findViewById(R.id.layout_before_record_imageview);

		micImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Pressing darkens the microphone and starts the bar, whose start trigger will
				// begin recording.
				case MotionEvent.ACTION_DOWN:
					micImage.setImageResource(R.drawable.microphone_black);
					micImage.invalidate();
					processBar.start();
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// Every release, or a gesture the system cancels, stops recording and resets the
					// bar. hasRecording is cleared at the end so the next press starts fresh.
					try {
						recordPlayer.stopRecording();        					
					} catch (Exception e) {
					}
					processBar.stop();
					processBar.reset();

					micImage.setImageResource(R.drawable.microphone_white);
					micImage.invalidate();
					if (hasRecording) {
						recordState = 2;
						beforeRecordLayout.setVisibility(View.INVISIBLE);
						afterRecordLayout.setVisibility(View.VISIBLE);
						beforeRecordLayout.invalidate();
						afterRecordLayout.invalidate();
						titleView.setText(RecordVoiceActivity.this.getString(R.string.title_try_listen));
					}else{
						SoftinfoUtil.showMessage(RecordVoiceActivity.this, "喵~录音时间太短啦~");
					}
					hasRecording = false;
					break;

				default:
					break;
				}

				return false;
			}
		});
	}
    
    /**
     * The result carries the 1-based sendType plus every extra; selectSendType keeps the sendType
     * inside intentExtras in step, so the two values agree.
     */
    public void setResultIntent(){
		Intent resultIntent = new Intent();
		resultIntent.putExtra("sendType", currentSendType + 1);
		resultIntent.putExtras(intentExtras);
		intentExtras.putInt("sendType", currentSendType + 1);
		this.setResult(Activity.RESULT_OK, resultIntent);
    }

	/**
	 * 选择语音类型.
	 */
	public void selectSendType(Integer newPoistion,boolean isLocal){
		// Exactly one row ends up marked "1" and becomes currentSendType. newPoistion must be 0 or
		// 1, matching the two rows in typeItems. With isLocal false, a progress dialog opens and
		// the type is saved through AvosService; SavePushTypeMiaoUIHandler closes it.
		for (int i = 0; i < typeItems.size(); i++) {
			typeItems.get(i).put("selected", "0");
		}
		typeItems.get(newPoistion).put("selected", "1");
		currentSendType = newPoistion;
		intentExtras.putInt("sendType", newPoistion + 1);

		adapter.notifyDataSetChanged();
		if (!isLocal) {
			//**************save to Avos and user center****************
			showDefaultWaitDialog();
			// The handler receives friendId so that on success it can store the returned type and
			// push info under that friend.
			SavePushTypeMiaoUIHandler callback = new SavePushTypeMiaoUIHandler(this,this,null,friendId);
			AvosService.savePushType(this, intentExtras, callback);
		}
	}
    
    @SuppressWarnings("unchecked")
   	private void initTypeItems() {
   		typeItems = new ArrayList<HashMap<String, Object>>();
           HashMap<String, Object> item1 = new HashMap<String, Object>();
           item1.put("name", "喵");
           item1.put("selected", "1");
           typeItems.add(item1);
           
           HashMap<String, Object> item2 = new HashMap<String, Object>();
           item2.put("name", "自定义");
           item2.put("selected", "0");
           typeItems.add(item2);
   	}
    

	/**
	 * The background is shrunk to a fifth of each side before blurring; for example, 1080x1920
	 * becomes 216x384.
	 */
	public void showRecordLayer(){
		Bitmap backgroundBitmap = GetAndSaveBackGround.getBackground(this);
		Matrix bitmapMatrix = new Matrix();				
		bitmapMatrix.postScale(0.2F, 0.2F);
		backgroundBitmap = Bitmap.createBitmap(backgroundBitmap, 0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), bitmapMatrix, true);
		
		backgroundView.setImageBitmap(Blur.blur(this, backgroundBitmap, 8));
		recordingLayout.setVisibility(View.VISIBLE);
	}
		
    @Override
    public void onBackPressed() {
    	setResultIntent();
    	super.onBackPressed();
        this.finish();
    }

	@Override
	public void OnBackButtonClick(View view) {
		setResultIntent();
		this.finish();
	}

	/**
	 * Steps back one screen: state 2 returns to the record layer (state 1), and state 1 hides the
	 * layer (state 0). State 0 does nothing.
	 */
	public void OnTitleRecordBackButtonClick(View view) {
		if (recordState == 2) {
			beforeRecordLayout.setVisibility(View.VISIBLE);
			afterRecordLayout.setVisibility(View.INVISIBLE);
			titleView.setText(RecordVoiceActivity.this.getString(R.string.title_record_voice));
			recordState = 1;
		}else if (recordState == 1) {
			recordingLayout.setVisibility(View.INVISIBLE);
			beforeRecordLayout.setVisibility(View.VISIBLE);
			afterRecordLayout.setVisibility(View.INVISIBLE);
			recordState = 0;
		}
	}
    
    /**
     * Opens the blurred record layer; from here the microphone and the title back button act.
     */
    public void OnStartVoiceClick(View view){
    	recordState = 1;
    	this.showRecordLayer();
    }

	/**
	 * Plays the last recording, doing nothing if no file has been written yet.
	 */
	public void OnAfterRecordPlayClick(View view){
    	if (new File(tempFilePath).exists()) {
    		recordPlayer.startPlaying(RecordVoiceActivity.tempFilePath);
    	}
    }
    
    /**
     * Returns to the recording screen to try again; the next recording uses the same tempFilePath.
     */
    public void OnAfterRecordRepeatButtonClick(View view){
    	beforeRecordLayout.setVisibility(View.VISIBLE);
		afterRecordLayout.setVisibility(View.INVISIBLE);
		titleView.setText(RecordVoiceActivity.this.getString(R.string.title_record_voice));
		recordState = 1;
    }
    
    public void OnAfterRecordConfirmButtonClick(View view){
    	// Returns the screen to state 0, then uploads the recording at tempFilePath, passed under
    	// "tempPath". On success, SavePushTypeCallBack selects the custom type locally and sets
    	// the result.
    	recordingLayout.setVisibility(View.INVISIBLE);
		beforeRecordLayout.setVisibility(View.VISIBLE);
		afterRecordLayout.setVisibility(View.INVISIBLE);
		recordState = 0;
        
		//**************save to Avos and user center****************
		showDefaultWaitDialog();
		intentExtras.putString("tempPath", tempFilePath);
		SavePushTypeCallBack callback = new SavePushTypeCallBack(this);
		SavePushTypeTask task = new SavePushTypeTask(this,callback, false);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,intentExtras);
    }

	/**
	 * Receives downloaded sound bytes, writes them to filePath and plays them. A null result does
	 * nothing at all.
	 */
	class SaveSoundFileCallBack implements  IAvosUICallBack {
		final RecordVoiceActivity activity;
		String filePath = null;

		public SaveSoundFileCallBack(RecordVoiceActivity owner,String path) {
			activity = owner;
			filePath = path;
		}

		@Override
		public void onResult(Object obj) {
			if (obj != null) {
				byte[] buffer = (byte[]) obj;
				try {
					FileServices.writeBytes(filePath, buffer);
					activity.recordPlayer.startPlaying(filePath);
				} catch (Exception e) {
					Log.d("com.brivorix.miao", String.valueOf(e.getMessage()));
				}finally{
					activity.dismissWaitDialog();
					NetFlowService.loadPackage(activity, "录制语音页面");
				}
			}
		}
	}

	class SavePushTypeCallBack implements IAvosUICallBack {
		final RecordVoiceActivity activity;

		SavePushTypeCallBack(RecordVoiceActivity owner) {
			activity = owner;
		}

		@Override
		public void onResult(Object obj) {
			// A saved sound marks the custom voice locally without a second save, then updates the
			// result; a failed save (null) leaves the choice as it was.
			if (obj != null) {
				activity.selectSendType(Integer.valueOf(1),true);
				activity.setResultIntent();
			} else {
				SoftinfoUtil.showMessage(activity, activity.getString(R.string.wrong_operation));
			}
			activity.dismissWaitDialog();
			NetFlowService.loadPackage(activity, "录制语音页面");
		}
	}

	/**
	 * Handles the reply to a send type save. what 0 means success, with the stored PushType in
	 * obj: it is cached for the friend, its row is selected and the push info is updated. Any
	 * other value restores the stored choice and reports the error in obj. Both paths close the
	 * wait dialog.
	 */
	class SavePushTypeMiaoUIHandler extends MiaoUICallBack {
		RecordVoiceActivity activityRef;
		final RecordVoiceActivity activity;
		String extraId = null;
		String friendId = null;

		public SavePushTypeMiaoUIHandler(RecordVoiceActivity owner, Context context, String newExtraId,String newFriendId) {
			super(context);
			activityRef = null;
			extraId = null;
			friendId = null;
			activity = owner;
			activityRef = (RecordVoiceActivity) context;
			friendId = newFriendId;
			extraId = newExtraId;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (msg.obj instanceof PushType) {
					TWUserCenter.getInstance().putPushType(
							friendId, (PushType) msg.obj);
				}

				PushType pushType = (PushType) msg.obj;
				if (pushType != null) {
					// The enum ordinal is one above the row index; for example, ordinal 2 selects
					// row 1 "自定义". A null result falls back to row 0.
					activityRef.selectSendType(pushType.getSendType().ordinal()-1, true);
				}else{
					activityRef.selectSendType(0,true);
				}

				if (pushType != null) {
					TWUserCenter.getInstance().updatePushInfo(friendId,pushType.getSoundUrl(),pushType.getSendType().ordinal(),null);
				}
				RefreshHandlerUtils.getInstance().notifyRefresh(true);
			}
			else {
				// The save failed: the rows go back to the type still stored for this friend.
				PushType saved = TWUserCenter.getInstance().getPushType(friendId);
				activityRef.selectSendType(saved != null ? saved.getSendType().ordinal() - 1 : 0, true);
				Exception e = (Exception) msg.obj;
				if (e != null) {
					// An IOException cause is shown as a network error, and anything else as a
					// generic operation error.
					if (e.getCause() instanceof IOException) {
						SoftinfoUtil.showResErrorLog(activityRef,
								R.string.no_network, e);
					} else {
						SoftinfoUtil.showResErrorLog(activityRef,
								R.string.wrong_operation, e);
					}
				}
			}
			super.handleMessage(msg);
			activity.dismissWaitDialog();
			NetFlowService.loadPackage(activity, "录制语音页面");
		}
	}

}
