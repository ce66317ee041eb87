/*
 * Shows the user's position on a Baidu map, lets them hold a button to record a voice clip, and
 * uploads that clip tagged with the latest location. A LocationClient sends fixes to
 * LocationListener, which stores lastLocation, moves the my-location marker and hides the loading
 * overlay unless an upload is running. Holding tapRecordButton drives the progress bar, whose
 * start and stop listeners start and stop RecordPlay on one cache file. Releasing the button shows
 * the after-record panel only if recording began. The send panel passes the file, user id and
 * lastLocation to UploadMapVoiceTask and closes the activity on success.
 */
package com.brivorix.miao.ui.tabmap;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVGeoPoint;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.brivorix.miao.R;
import com.brivorix.miao.recorder.RecordPlay;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.ui.components.CustomProcessBarListener;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;

public class SendMapVoiceActivity extends BaseActivity {
	/**
	 * Most recent fix from the location listener, null until the first callback; the send handler
	 * reads its latitude and longitude.
	 */
	BDLocation lastLocation;
	MapView mapView;
	LocationListener locationListener;
	BaiduMap baiduMap;
	RelativeLayout recordLoadLayout;
	RelativeLayout recordContentLayout,afterRecordLayout;
	RelativeLayout tapSendLayout,tapRepeatLayout;
	Button tapRecordButton;
	MapCustomProcessBar processBar;
	LocationClient locationClient;
	
	String filePath;
	
	/**
	 * Cleared on the first fix so the map animates to the user only once, not on every later
	 * update.
	 */
	boolean firstFix = true;
	/**
	 * Set by the progress bar's start listener when recording begins; the touch-up handler reads
	 * it to choose between the after-record panel and the too-short message, then clears it.
	 */
	boolean recordLongEnough = false;
	
	/**
	 * True while an upload runs, so location updates do not hide the loading overlay; the upload
	 * failure callback sets it back to false.
	 */
	boolean sending=false;
	
	private RecordPlay recordPlay;
	
	private void initViews(){
		mapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();	
		baiduMap.setMyLocationEnabled(true);
		baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
        			LocationMode.NORMAL, true, null));    
		mapView.getMap().getUiSettings().setCompassEnabled(false);
		mapView.removeViewAt(1);
		mapView.showZoomControls(false);
		
		locationListener = new LocationListener();
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(locationListener);
		
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);//是否打开GPS
		option.setCoorType("bd09ll");//设置返回值的坐标类型。
		option.setScanSpan(1000);//设置发起定位请求的间隔时间为1000ms
		
		recordLoadLayout = (RelativeLayout) findViewById(R.id.record_content_load_layout);
		// Stays visible until the first location callback hides it.
		recordLoadLayout.setVisibility(View.VISIBLE);
		// swallow all touches while the loading overlay is shown
		recordLoadLayout.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		locationClient.setLocOption(option);
		locationClient.start();
		
		tapSendLayout = (RelativeLayout) findViewById(R.id.tap_send_layout);
		tapSendLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				recordLoadLayout.setVisibility(View.VISIBLE);
				sending=true;
				AVGeoPoint location = new AVGeoPoint();
				location.setLatitude(lastLocation.getLatitude());
				location.setLongitude(lastLocation.getLongitude());
				UploadMapVoiceTask uploadMapVoiceTask = new UploadMapVoiceTask(
						filePath,
						TWUserCenter.getInstance().getCurrentUser().getObjectId(),
						location);
				uploadMapVoiceTask.setCallback(new AfterUploadMapVoiceAction() {
					@Override
					public void onUploaded() {
						SendMapVoiceActivity.this.finish();
					}
					@Override
					public void onFailed() {
						sending=false;
						recordLoadLayout.setVisibility(View.GONE);
						SoftinfoUtil.showMessage(SendMapVoiceActivity.this, getString(R.string.wrong_operation));
					}
				});
				uploadMapVoiceTask.execute();
			}
		});
		
		// recordContentLayout and afterRecordLayout are assigned further down; this listener reads
		// them only at click time, after initViews has finished.
		tapRepeatLayout = (RelativeLayout) findViewById(R.id.tap_repeat_layout);
		tapRepeatLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				afterRecordLayout.setVisibility(View.GONE);
				recordContentLayout.setVisibility(View.VISIBLE);
			}
		});
		
		recordContentLayout = (RelativeLayout) findViewById(R.id.record_content_layout);
		afterRecordLayout = (RelativeLayout) findViewById(R.id.afterrecord_content_layout);
		processBar = (MapCustomProcessBar) findViewById(R.id.custom_processbar);
		processBar.setDurations(60000L, 500L, 59500L);
		processBar.setOnStartListener(new CustomProcessBarListener(){
			@Override
			public void onTrigger() {
				// Recording and the recordLongEnough flag are tied to the bar's start event rather
				// than directly to ACTION_DOWN.
				recordPlay.startRecording(filePath);
				recordLongEnough=true;
			}
		});
		processBar.setOnStopListener(new CustomProcessBarListener(){
			@Override
			public void onTrigger() {
				recordPlay.stopRecording();
			}
			
		});
		
		tapRecordButton = (Button) findViewById(R.id.tap_record_button);
		tapRecordButton.setOnTouchListener(new OnTouchListener(){
			@Override
		    public boolean onTouch(View v, MotionEvent event){
		        switch(event.getAction()){
		          case MotionEvent.ACTION_DOWN:
		            processBar.start();
		            break;
		          case MotionEvent.ACTION_CANCEL:
		          case MotionEvent.ACTION_UP:
		            // Exceptions from stopping are swallowed so the bar is still stopped and reset
		            // below.
		            try{
		            	recordPlay.stopRecording();
		            }catch(Exception ex){
		            	
		            }
		            processBar.stop();
		            processBar.reset();
		            
		            if(recordLongEnough){
		            	recordContentLayout.setVisibility(View.GONE);
		            	afterRecordLayout.setVisibility(View.VISIBLE);
		            }else{
		            	SoftinfoUtil.showMessage(SendMapVoiceActivity.this,"喵~录音时间太短啦~");
		            }
		            // Cleared for the next press whichever branch ran.
		            recordLongEnough=false;
		            break;
		        }
		        // Returning false leaves the event unconsumed here, so the Button's own touch
		        // handling still runs.
		        return false;
		    }
		});
	}
	
	@Override
	public void OnBackButtonClick(View v) {
		finish();
	}
	
	public void OnRelistenClick(View v){
		RecordPlay.getInstance().startPlaying(filePath);
	}
	
	protected void initData() {
		filePath = FileServices.cacheDir+"/miaovoice.spx";
		
		recordPlay = RecordPlay.getInstance();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        // The map SDK is initialised before setContentView inflates the layout holding the
        // MapView; initData runs before initViews so filePath and recordPlay are set before any
        // listener fires.
        SDKInitializer.initialize(getApplicationContext()); 
        setContentView(R.layout.activity_map_send);
        initData();
        initViews();
    }
	
	@Override
    protected void onDestroy() { 
        // Location updates stop first; setting mapView to null afterwards makes any late callback
        // return early in onReceiveLocation.
        locationClient.stop(); //停止定位
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mapView = null;
    	super.onDestroy();
    } 
    
	@Override
    protected void onPause() { 
        // The MapView is told about pause and resume, as the map SDK expects.
        mapView.onPause();
        super.onPause();
    } 
    
	@Override
    protected void onResume() { 
        mapView.onResume();
        super.onResume();
    } 
    
	private class LocationListener implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null || mapView == null)
				return;
			
			if(sending==false){
				recordLoadLayout.setVisibility(View.GONE);
			}
			
			lastLocation = location;
			
			MyLocationData locData = new MyLocationData.Builder()    
				.accuracy(location.getRadius()).direction(100.0F)    
				.latitude(location.getLatitude()).longitude(location.getLongitude()).build();    
            baiduMap.setMyLocationData(locData);
            if(firstFix){
            	firstFix = false;
            	LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
            	MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(ll);
				baiduMap.animateMapStatus(update);
            }
		}
	}
}
