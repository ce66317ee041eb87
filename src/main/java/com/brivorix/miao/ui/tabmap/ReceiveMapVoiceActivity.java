/*
 * Shows a map centred on the device location, loads the voice posts that fall inside the visible
 * region, groups them into clusters drawn as markers, and plays a group's voices when its marker
 * is tapped. Location fixes, map status changes, drags and the next-voice button all go through
 * loadMapVoices, which queries one page of voices for the current bounds. Its callbacks hand the
 * result to updateMarkers, which rebuilds the groups and keeps markers for surviving groups, then
 * to setMarkerIcons, which swaps in sender head images. The lists voiceGroups and markers stay
 * index-aligned, so group i is drawn by markers.get(i); playVoiceAt, indexOfMarker and
 * setMarkerIcons all rely on this. A bottom panel shows the playing sender, like and unlike
 * counts, and buttons to message or befriend the sender or skip to an unplayed voice.
 */
package com.brivorix.miao.ui.tabmap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.model.MapVoice;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.recorder.RecordPlay;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.ui.tabfriend.SearchNewFriendActivity;
import com.brivorix.miao.ui.tabmain.MiaoSendSquareAction;
import com.brivorix.miao.usercenter.TWUserCenter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiveMapVoiceActivity extends BaseActivity {

	RelativeLayout recordContentLayout;
	LinearLayout recordFirstLayout;

	ImageView likeImage;
	ImageView unlikeImage;
	ImageView miaoImage;
	ImageView nextImage;
	TextView likeText;
	TextView unlikeText;
	TextView miaoText;

	RelativeLayout recordLoadLayout;
	ImageView recordMark;

	/**
	 * Voice the like and unlike tasks act on; set when playback starts and replaced by the object
	 * the download task hands back.
	 */
	MapVoice currentVoice;

	MapView mapView;

	LocationListener locationListener;
	BaiduMap baiduMap;

	LocationClient locationClient;

	ImageView sexImage;

	BDLocation location;

	/**
	 * Stays null until the first status-change finish, which only records it; every later finish
	 * triggers a checked reload.
	 */
	MapStatus mapStatus;

	ImageView photoImage;
	ImageView enlargeImage;
	ImageView narrowImage;

	TextView nameText;
	TextView signatureText;

	MiaoUser user;

	RelativeLayout likeLayout;
	RelativeLayout unlikeLayout;
	RelativeLayout miaoLayout;
	RelativeLayout nextLayout;

	/**
	 * Only the first location fix moves the camera; later fixes just update the location dot.
	 */
	boolean isFirstLocate = true;

	boolean isLoading = false;

	/**
	 * Bounds of the last region queried; null means nothing has been queried yet, so the next
	 * check always reloads.
	 */
	Bundle lastMapBundle = null;
	/**
	 * Voices requested per query. A full page (exactly this many loaded) is also the signal that
	 * more pages may exist.
	 */
	final int pageSize = 60;

	/**
	 * Index-aligned with voiceGroups: markers.get(i) draws voiceGroups.get(i).
	 */
	List<Marker> markers = new ArrayList<Marker>();

	/**
	 * Each inner list is one cluster; its first voice places the marker and its object id
	 * identifies the group across reloads.
	 */
	List<List<MapVoice>> voiceGroups = new ArrayList<List<MapVoice>>();

	/**
	 * 1 when the current voice is liked, -1 when unliked, 0 otherwise; drives the icons and which
	 * count a click adjusts.
	 */
	int likeState = 0;
	int likeCount = 0;
	int unlikeCount = 0;

	/**
	 * Sender whose photo the panel shows; compared so consecutive voices from the same sender keep
	 * the photo instead of flashing the default.
	 */
	String lastUserId = "";

	Bundle mapBundle = new Bundle();

	int selectedIndex = 0;

	/**
	 * Records which voices were played so the next-voice button can skip them; cleared whenever
	 * markers are rebuilt because group indices change.
	 */
	VoicePlayMark voicePlayMark = new VoicePlayMark(pageSize);

	/**
	 * Number of extra pages requested for the current region; the skip is pageSize times this, so
	 * the second extra page skips 120. Every fresh load resets it to 0.
	 */
	int pageIndex = 0;

	/**
	 * 1 when the sender is in the user's friend list and the action button sends to them; 0 when
	 * it opens the friend search instead.
	 */
	int sendMode = 0;

	/**
	 * Static nested class with an explicit reference to the activity, whose fields it reads and
	 * writes directly.
	 */
	static class LocationListener implements BDLocationListener {
		final ReceiveMapVoiceActivity outerActivity;

		LocationListener(ReceiveMapVoiceActivity activity) {
			this.outerActivity = activity;
		}

		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			// Fixes arriving after onDestroy has set mapView to null are dropped.
			if (bdLocation == null || outerActivity.mapView == null)
				return;

			outerActivity.location = bdLocation;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(bdLocation.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(0).latitude(bdLocation.getLatitude())
					.longitude(bdLocation.getLongitude()).build();

			outerActivity.baiduMap.setMyLocationData(locData);
			if (outerActivity.isFirstLocate) {
				outerActivity.isFirstLocate = false;
				LatLng ll = new LatLng(bdLocation.getLatitude(),
						bdLocation.getLongitude());
				MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(ll);
				outerActivity.baiduMap.animateMapStatus(update);
			}

			// Each fix forces a reload of the first page for the current bounds, ignoring the
			// region-change check, and restarts paging.
			outerActivity.loadMapVoices(outerActivity.pageSize, 0, false);
			outerActivity.pageIndex = 0;

		}
	}

	/**
	 * Linear search by equals; returns -1 when the marker is not in the list, which playVoiceAt's
	 * range check then rejects.
	 */
	private int indexOfMarker(Marker marker) {
		for (int i = 0; i < markers.size(); i++) {
			if (markers.get(i).equals(marker)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Decodes a raw resource as a bitmap; a failure to close the stream is ignored because
	 * decoding has already finished.
	 */
	private Bitmap loadRawBitmap(int rawId) {
		InputStream in = getResources().openRawResource(rawId);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
		}
		return bitmap;
	}

	/**
	 * Does nothing when either index is out of range; otherwise marks the voice played and starts
	 * a download task, registering one callback per named stage that updates the panel, the marker
	 * icon, playback and like state.
	 */
	private void playVoiceAt(final int groupIndex, final int voiceIndex) {

		if (groupIndex >= voiceGroups.size() || groupIndex < 0) {
			return;
		}

		if (voiceIndex >= voiceGroups.get(groupIndex).size() || voiceIndex < 0) {
			return;
		}

		// Marked before the download starts, so pickNext will not offer this voice again.
		voicePlayMark.markPlayed(groupIndex, voiceIndex);

		final MapVoice voice = voiceGroups.get(groupIndex).get(voiceIndex);
		currentVoice = voice;
		// Held by reference: a reload may move or drop the group before the head arrives.
		final Marker marker = markers.get(groupIndex);

		DownloadMapVoiceTask task = new DownloadMapVoiceTask(
				voiceGroups.get(groupIndex).get(voiceIndex));

		task.addAction("startAction",
				new AfterGetMapVoiceTaskAction() {
					@Override
					public void onResult(Object obj) {
						// Loading overlay stays visible until the getVoiceAction callback hides
						// it.
						recordLoadLayout.setVisibility(View.VISIBLE);

						// 切换头像时先显示默认图片
						if (!lastUserId.equals(voice.getSendUserId())) {
							lastUserId = voice.getSendUserId();
							photoImage.setImageResource(R.drawable.default_image);
						}
					}
				});

		task.addAction("getInfoAction", new AfterGetMapVoiceTaskAction() {

			@Override
			public void onResult(Object obj) {

				// Only a MiaoUser result updates the panel; any other object is ignored.
				if (obj instanceof MiaoUser) {
					user = (MiaoUser) obj;

					nameText.setText(user.getNickName());
					signatureText.setText(user.getSignature());
					if ("F".equals(user.getSex())) {
						sexImage.setImageResource(R.drawable.girl_1);
					} else {
						sexImage.setImageResource(R.drawable.boy_1);
					}

					// 检查发送方式（加喵友、喵）
					if (TWUserCenter.getInstance().getUsers().size() > 0
							&& TWUserCenter.getInstance().getUser(
									user.getObjectId()) != null) {

						sendMode = 1;
						miaoText.setText("喵");
					} else {
						if (user.getObjectId().equals(
								TWUserCenter.getInstance().getCurrentUser()
										.getObjectId())) {
							sendMode = 0;
							miaoText.setText("喵");
						} else {
							sendMode = 0;
							miaoText.setText("加喵友");
						}

					}

				}
			}
		});

		task.addAction("getHeadImageAction", new AfterGetMapVoiceTaskAction() {

			@Override
			public void onResult(Object obj) {

				if (obj instanceof String) {
					// The same decoded head image fills the panel photo and, scaled, the marker
					// that was tapped.
					Bitmap bitmap = BitmapFactory.decodeFile((String) obj);

					photoImage.setImageBitmap(bitmap);

					// Scales the head to 100x100 pixels. BitmapFactory.decodeFile returns null if the
					// file cannot be decoded.
					Bitmap markerBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
					marker.setIcon(
							BitmapDescriptorFactory.fromBitmap(markerBitmap));
				}
			}
		});

		task.addAction("getVoiceAction", new AfterGetMapVoiceTaskAction() {

			@Override
			public void onResult(Object obj) {
				recordLoadLayout.setVisibility(View.GONE);

				if (obj instanceof String) {
					String localPath = (String) obj;
					// Stopping first keeps at most one clip playing when voices are switched
					// quickly.
					RecordPlay.getInstance().stopPlaying();
					RecordPlay.getInstance().startPlaying(localPath);
				}
			}
		});

		task.addAction("myOperation", new AfterGetMapVoiceTaskAction() {

			@Override
			public void onResult(Object obj) {

				if (obj instanceof Bundle) {
					Bundle bundle = (Bundle) obj;
					likeState = bundle.getInt("myOperation");

					likeCount = bundle.getInt("likeCount");
					unlikeCount = bundle.getInt("unLikeCount");
					likeText.setText(likeCount + "");
					unlikeText.setText(unlikeCount + "");

					// The three states each set both icons, so a stale highlight from the previous
					// voice is always overwritten.
					if (likeState == 1) {

						likeImage.setImageResource(R.drawable.voice_good_on);
						unlikeImage.setImageResource(R.drawable.voice_bad);

					}

					if (likeState == -1) {

						likeImage.setImageResource(R.drawable.voice_good);
						unlikeImage.setImageResource(R.drawable.voice_bad_on);

					}

					if (likeState == 0) {

						likeImage.setImageResource(R.drawable.voice_good);
						unlikeImage.setImageResource(R.drawable.voice_bad);

					}
				}

			}
		});

		task.addAction("getMapVoiceAction", new AfterGetMapVoiceTaskAction() {

			@Override
			public void onResult(Object obj) {
				if (obj instanceof MapVoice) {
					// Later like and unlike clicks act on the object the task returns rather than
					// the list entry.
					currentVoice = (MapVoice) obj;
				}
			}
		});

		task.execute();
	}

	/**
	 * Queries the current bounds. With checkReload true it only queries when needReload reports
	 * the region changed from lastMapBundle; with false it always queries. Status-change finishes
	 * pass true; location fixes, drags and paging pass false.
	 */
	private void loadMapVoices(int limit, int skip, boolean checkReload) {
		Bundle bundle = new Bundle();

		try {
			MapCaculate.fillMapBounds(mapView, bundle);

			boolean shouldReload = false;
			if (this.lastMapBundle == null) {
				shouldReload = true;
			} else {
				if (MapCaculate.needReload(this.lastMapBundle, bundle)
						|| !checkReload) {
					shouldReload = true;
				}
			}

			if (shouldReload) {
				// Stored before the query runs so later checks compare against the region just
				// requested.
				this.lastMapBundle = bundle;

				GetMapVoiceTask task = new GetMapVoiceTask(bundle, limit, skip);

				task.setListCallback(new AfterGetMapVoiceTaskAction() {
					@Override
					public void onResult(Object obj) {
						if (obj instanceof List<?>) {
							try {
								updateMarkers((List<MapVoice>) obj);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

				task.setMapCallback(new AfterGetMapVoiceTaskAction() {
					@Override
					public void onResult(Object obj) {
						if (obj instanceof HashMap<?, ?>) {
							@SuppressWarnings("unchecked")
							HashMap<String, MiaoUser> usersMap = (HashMap<String, MiaoUser>) obj;

							if (usersMap != null && usersMap.size() > 0) {
								try {
									// Runs against the current field lists at callback time, so
									// icons land on the markers that updateMarkers built.
									setMarkerIcons(voiceGroups, usersMap,
											markers);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				});

				task.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Maps each old group's first object id to its index, clusters the new voices using the map
	 * projection, reuses the marker of any new group whose first id matches an old group and adds
	 * a blank marker otherwise, then removes the old markers that were not reused. Example: old
	 * groups A, B, C and new groups A, D keep A's marker, add one for D, and remove B and C.
	 */
	private void updateMarkers(List<MapVoice> voices) {
		HashMap<String, Integer> groupIndexs = new HashMap<String, Integer>();
		for (int i = 0; i < this.voiceGroups.size(); i++) {
			groupIndexs.put(this.voiceGroups.get(i).get(0).getObjectId(),
					Integer.valueOf(i));
		}

		List<List<MapVoice>> tmpVoiceGroups = new ArrayList<List<MapVoice>>();
		try {
			// If clustering throws, whatever groups it filled before failing are used as the new
			// set.
			MapCaculate.clusterVoices(voices, tmpVoiceGroups,
					this.baiduMap.getProjection());
		} catch (Exception e) {
			e.printStackTrace();
		}

		List<Marker> tmpMarkers = new ArrayList<Marker>();
		BitmapDescriptor markerIcon = BitmapDescriptorFactory
				.fromResource(R.drawable.voice_default_blank);

		for (int i = 0; i < tmpVoiceGroups.size(); i++) {
			Integer index = groupIndexs.get(tmpVoiceGroups.get(i).get(0)
					.getObjectId());
			if (index != null) {
				tmpMarkers.add(this.markers.get(index.intValue()));

				// 已复用的Marker标记为-1，不再移除
				groupIndexs.put(tmpVoiceGroups.get(i).get(0).getObjectId(), -1);
			} else {
				LatLng latLng = new LatLng(tmpVoiceGroups.get(i).get(0)
						.getPosition().getLatitude(), tmpVoiceGroups.get(i)
						.get(0).getPosition().getLongitude());

				// New markers start with a blank icon; setMarkerIcons replaces it once the sender
				// data arrives.
				MarkerOptions overlayOptions = new MarkerOptions()
						.position(latLng).icon(markerIcon).zIndex(9)
						.draggable(false);

				Marker marker = (Marker) mapView.getMap().addOverlay(
						overlayOptions);
				tmpMarkers.add(marker);
			}

		}

		// Reused groups were set to -1 above, so only non-negative entries, groups no longer
		// present, lose their markers.
		for (int i = (this.voiceGroups.size() - 1); i >= 0; i--) {
			if (groupIndexs.get(this.voiceGroups.get(i).get(0).getObjectId())
					.intValue() >= 0) {
				this.markers.get(i).remove();
			}

		}

		this.markers = tmpMarkers;
		this.voiceGroups = tmpVoiceGroups;
		voicePlayMark.clearPlayed();
	}

	// 设置Marker图标，usersMap的key为user的objectid
	private void setMarkerIcons(List<List<MapVoice>> voiceGroups,
			HashMap<String, MiaoUser> usersMap, List<Marker> markers) {
		// Any null argument leaves every icon unchanged.
		if (voiceGroups == null || usersMap == null || markers == null) {
			return;
		}

		// Built once per call and shared by every marker whose sender has no cached head file.
		Bitmap defaultBitmap = Bitmap.createScaledBitmap(loadRawBitmap(R.drawable.voice_default), 100, 100, true);
		BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(defaultBitmap);

		for (int i = 0; i < this.voiceGroups.size(); i++) {			
			MiaoUser miaoUser = usersMap.get(voiceGroups.get(i).get(0).getSendUserId());
			// The cached head file path is derived from the sender's username and head URL;
			// whether that file exists picks the icon.
			String iconPath = FileServices.getImagePath(miaoUser.getUsername(), miaoUser.getHeadImgUrl());
			File file = new File(iconPath);
			
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(iconPath);			
				// The panel photo changes only for the sender the panel shows.
				if (lastUserId.equals(miaoUser.getObjectId()))
					photoImage.setImageBitmap(bitmap);
				Bitmap markerBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);	
				markers.get(i).setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
			}else {
				// 如果没有头像，则使用默认的Marker图标
				markers.get(i).setIcon(markerIcon);
			}
			
		}
	}

	/**
	 * Total voices across all groups. Example: groups of 30, 20 and 10 give 60, equal to pageSize,
	 * so OnNextVoiceClick asks for another page.
	 */
	private int countVoices(List<List<MapVoice>> groups) {
		int result = 0;
		for (int i = 0; i < groups.size(); i++) {
			result += groups.get(i).size();
		}
		return result;
	}

	private void initViews() {
		// 地图初始化
		mapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();
		baiduMap.setMyLocationEnabled(true);
		baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
				LocationMode.NORMAL, true, null));

		// Starts at zoom level 17 before the first fix recentres the map.
		mapView.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(17));

		mapView.getMap().getUiSettings().setCompassEnabled(false);
		mapView.removeViewAt(1);
		mapView.showZoomControls(false);

		locationListener = new LocationListener(this);
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(0);
		locationClient.setLocOption(option);
		locationClient.requestLocation();
		locationClient.start();

		setMapStatusListener();

		photoImage = (ImageView) findViewById(R.id.person_info_photo);
		nameText = (TextView) findViewById(R.id.person_info_name);
		sexImage = (ImageView) findViewById(R.id.person_info_sex);
		signatureText = (TextView) findViewById(R.id.person_info_signature);

		likeLayout = (RelativeLayout) findViewById(R.id.voice_function_like_layout);
		unlikeLayout = (RelativeLayout) findViewById(R.id.voice_function_unlike_layout);
		likeImage = (ImageView) findViewById(R.id.voice_like_image);
		unlikeImage = (ImageView) findViewById(R.id.voice_unlike_image);
		likeText = (TextView) findViewById(R.id.voice_like_text);
		unlikeText = (TextView) findViewById(R.id.voice_unlike_text);

		enlargeImage = (ImageView) findViewById(R.id.voice_enlarge);
		narrowImage = (ImageView) findViewById(R.id.voice_narrow);

		recordMark = (ImageView) findViewById(R.id.record_mark);
		recordMark.setVisibility(View.GONE);

		recordFirstLayout = (LinearLayout) findViewById(R.id.record_frist_layout);
		nextLayout = (RelativeLayout) findViewById(R.id.voice_function_next_layout);
		miaoLayout = (RelativeLayout) findViewById(R.id.voice_function_miao_layout);
		miaoImage = (ImageView) findViewById(R.id.voice_miao_image);
		nextImage = (ImageView) findViewById(R.id.voice_next_image);

		miaoText = (TextView) findViewById(R.id.voice_miao_text);

		recordContentLayout = (RelativeLayout) findViewById(R.id.record_content_layout);
		// Consumes every touch on the panel so it does not reach the map underneath, where a tap
		// would hide the panel.
		recordContentLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;// 不向下传递
			}
		});
		recordContentLayout.setVisibility(View.GONE);
		recordFirstLayout.invalidate();

		recordLoadLayout = (RelativeLayout) findViewById(R.id.record_content_load_layout);
		recordLoadLayout.setVisibility(View.GONE);

		// Only swaps the pressed image; returning false leaves the event unconsumed so other
		// handling, such as a click, still happens.
		nextLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					nextImage.setImageResource(R.drawable.voice_cancel_on);
					nextImage.invalidate();
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					nextImage.setImageResource(R.drawable.voice_cancel);
					nextImage.invalidate();
				}

				return false;
			}
		});

		miaoLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					miaoImage.setImageResource(R.drawable.voice_miao_on);
					miaoImage.invalidate();
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					miaoImage.setImageResource(R.drawable.voice_miao);
					miaoImage.invalidate();
				}

				return false;
			}
		});

		// Shows the panel and plays the first voice of the tapped group; returning false keeps the
		// map's default marker handling.
		baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {

				recordContentLayout.setVisibility(View.VISIBLE);
				recordMark.setVisibility(View.VISIBLE);

				playVoiceAt(indexOfMarker(marker), 0);

				return false;
			}
		});

		// A tap on empty map hides the panel and the loading overlay.
		baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latLng) {

				recordContentLayout.setVisibility(View.GONE);
				recordLoadLayout.setVisibility(View.GONE);

				recordMark.setVisibility(View.GONE);
				recordMark.invalidate();
				recordFirstLayout.invalidate();
			}

			@Override
			public boolean onMapPoiClick(MapPoi mapPoi) {
				return false;
			}
		});

		// Reloads only when needReload reports a changed region; the forced load then records the
		// new bounds again itself.
		mapView.setOnDragListener(new View.OnDragListener() {

			@Override
			public boolean onDrag(View view, DragEvent event) {

				Bundle bundle = new Bundle();
				try {

					MapCaculate.fillMapBounds(mapView, bundle);

					boolean shouldReload = false;
					if (lastMapBundle == null) {
						shouldReload = true;
					} else {
						if (MapCaculate.needReload(lastMapBundle, bundle)) {
							shouldReload = true;
						}
					}

					if (shouldReload) {
						lastMapBundle = bundle;
						loadMapVoices(pageSize, 0, false);
						pageIndex = 0;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return false;
			}
		});

	}

	/**
	 * The first finish only records the status; every later finish runs a checked reload of the
	 * first page.
	 */
	private void setMapStatusListener() {
		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus status) {

			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				if (mapStatus == null) {
					mapStatus = status;
				} else {
					loadMapVoices(pageSize, 0, true);
					pageIndex = 0;
				}

			}

			@Override
			public void onMapStatusChange(MapStatus status) {

			}
		});
	}

	/**
	 * Exact comparison works because the zoom buttons clamp to the limits. Example: at the maximum
	 * level the enlarge button is disabled.
	 */
	private void updateZoomButtons() {
		float zoom = baiduMap.getMapStatus().zoom;

		if (zoom == baiduMap.getMaxZoomLevel()) {
			enlargeImage.setEnabled(false);
		} else {
			enlargeImage.setEnabled(true);
		}

		if (zoom == baiduMap.getMinZoomLevel()) {
			narrowImage.setEnabled(false);
		} else {
			narrowImage.setEnabled(true);
		}
	}

	@Override
	public void OnBackButtonClick(View view) {

		ReceiveMapVoiceActivity.this.finish();

	}

	/**
	 * Hides the panel the same way a tap on empty map does.
	 */
	public void OnSmallClick(View view) {
		recordContentLayout.setVisibility(View.GONE);
		recordLoadLayout.setVisibility(View.GONE);

		recordMark.setVisibility(View.GONE);
		recordMark.setVisibility(View.GONE);
		recordFirstLayout.invalidate();
	}

	/**
	 * Ignored while the panel is hidden. When not already liked it sends the change and adjusts
	 * counts locally. Example: state -1 with counts 3 and 5 becomes state 1 with 4 and 4; clicking
	 * again sends nothing.
	 */
	public void OnLikeClick(View view) {

		if (recordContentLayout.getVisibility() == View.GONE) {
			return;
		}

		if (likeState != 1) {

			new ChangeLikeStateTask(TWUserCenter.getInstance().getCurrentUser(), currentVoice,
					1).execute();

			likeImage.setImageResource(R.drawable.voice_good_on);
			unlikeImage.setImageResource(R.drawable.voice_bad);

			likeText.setText(++likeCount + "");

			if (likeState == -1) {
				unlikeText.setText(--unlikeCount + "");
			}

		}

		likeState = 1;
	}

	/**
	 * Mirror of OnLikeClick. Example: state 1 with counts 4 and 4 becomes state -1 with 3 and 5.
	 */
	public void OnUnLikeClick(View view) {

		if (recordContentLayout.getVisibility() == View.GONE) {
			return;
		}

		if (likeState != -1) {

			new ChangeLikeStateTask(TWUserCenter.getInstance().getCurrentUser(), currentVoice,
					-1).execute();

			likeImage.setImageResource(R.drawable.voice_good);
			unlikeImage.setImageResource(R.drawable.voice_bad_on);

			unlikeText.setText(++unlikeCount + "");

			if (likeState == 1) {
				likeText.setText(--likeCount + "");
			}
		}

		likeState = -1;
	}

	/**
	 * Needs a visible panel and loaded sender. Mode 0 opens the friend search with the sender's
	 * mobile; mode 1 sends a push to the sender, using their stored send type when one exists and
	 * the default type otherwise.
	 */
	public void OnMiaoClick(View view) {
		if (recordContentLayout.getVisibility() == View.GONE || user == null) {
			return;
		}

		if (sendMode == 0) {

			Intent intent = new Intent(this, SearchNewFriendActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("mobile", user.getMobile());
			intent.putExtras(bundle);

			startActivityReorderToFront(intent);
		} else {
			PushType pushType = TWUserCenter.getInstance().getPushType(
					user.getObjectId());

			PushTypeSendType sendType = PushTypeSendType.PushTypeSendTypeDefult1;
			// 判断是否为空
			if (pushType != null && pushType.getSendType() != null) {
				sendType = pushType.getSendType();
			}

			Map<String, Object> sendParams = new HashMap<String, Object>();
			sendParams.put("friendId", user.getObjectId());
			// The device type travels as its enum ordinal.
			sendParams.put("deviceType", user.getDeviceType().ordinal());

			
			new MiaoSendSquareAction(sendParams, new Handler(), -1, sendType).execute();
			
			Toast.makeText(this, "喵~喵~", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * pickNext returns a group index and a voice index for the visible bounds; a negative index
	 * means no unplayed voice. Then a full page loads the next one, so the first call skips 60 and
	 * the second skips 120; a partial page just shows a toast.
	 */
	public void OnNextVoiceClick(View view) {

		if (recordContentLayout.getVisibility() == View.GONE) {
			return;
		}

		Bundle bundle = new Bundle();
		try {
			MapCaculate.fillMapBounds(mapView, bundle);

			int[] result = voicePlayMark.pickNext(voiceGroups, bundle);

			if (result[0] >= 0 && result[1] >= 0) {
				playVoiceAt(result[0], result[1]);
			} else {
				// 在加载了最大值的情况下才尝试加载更多地图声音
				if (countVoices(voiceGroups) == pageSize) {
					// 尝试加载更多语音
					loadMapVoices(pageSize, pageSize * ++pageIndex, false);
				} else {
					Toast.makeText(this, "换个区域继续听哦~喵~", Toast.LENGTH_SHORT)
							.show();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Steps zoom in by one, clamped to the maximum. Example: maximum 21 and zoom 20.5 gives 21.5,
	 * not below 21, so zoom goes to 21.
	 */
	public void OnEnlargeClick(View view) {
		float zoom = baiduMap.getMapStatus().zoom;

		if (zoom + 1 < baiduMap.getMaxZoomLevel()) {
			baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(zoom + 1));
		} else {
			baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap
					.getMaxZoomLevel()));
		}

		updateZoomButtons();
	}

	/**
	 * Steps zoom out by one, clamped to the minimum in the same way.
	 */
	public void OnNarrowClick(View view) {
		float zoom = baiduMap.getMapStatus().zoom;

		if (zoom - 1 > baiduMap.getMinZoomLevel()) {
			baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(zoom - 1));
		} else {
			baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap
					.getMinZoomLevel()));
		}

		updateZoomButtons();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialised before setContentView inflates the layout that holds the MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_map_receive);

		initViews();
	}

	@Override
	protected void onDestroy() {
		locationClient.stop();
		// 关闭定位图层
		baiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		// Nulling the map view makes location fixes still in flight return early in the listener.
		mapView = null;

		// These flags are static, so setting them affects every task of these classes.
		DownloadMapVoiceTask.stopped = true;
		GetMapVoiceTask.cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Forwards the lifecycle to the map view, which the map SDK expects.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

}
