/*
 * Shows and edits the signed-in user's profile: nickname, zone, signature, sex and avatar. Each
 * edit is saved to LocalUserSharePreference, marked dirty, and then sent to onRefresh as a Message
 * whose what code picks the field (1 head image URL, 2 nickname, 3 sex, 4 zone, 5 sync every
 * stored field, 6 signature). UpdateUserInformationTask runs that message on the AsyncTask thread
 * pool and calls AvosService only when the value differs from currentUser. A successful call
 * clears the dirty flag, so values left dirty are synced in bulk the next time the page becomes
 * visible. Avatars come from the user-center cache, then a local file, then a server download.
 */
package com.brivorix.miao.ui.tabme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.model.SoftInfoSex;
import com.brivorix.miao.netflow.NetFlowService;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.ui.BaseFragment;
import com.brivorix.miao.ui.BaseFragmentActivity;
import com.brivorix.miao.ui.LoginActivity;
import com.brivorix.miao.ui.MiaoUICallBack;
import com.brivorix.miao.ui.NewStringEditorActivity;
import com.brivorix.miao.ui.components.CircularImageView;
import com.brivorix.miao.ui.components.DialogChoosePicture;
import com.brivorix.miao.ui.components.DialogQuit;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.LocalUserSharePreference;
import com.brivorix.miao.util.LocalUserSharePreferenceEnum;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.File;
import java.io.IOException;

public class FragmentMe extends BaseFragment {
	/**
	 * Receives the result of an avatar download started by loadAvatarOrFetch, on the thread of the
	 * Handler inside MiaoUICallBack.
	 */
	private class FragementMeMiaoUIHandler extends MiaoUICallBack {
		final FragmentMe fragment;
		public FragementMeMiaoUIHandler(FragmentMe fragment, Context context) {
			super(context);
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message message) {
			// what 0 carries the downloaded bytes in obj. Any other code carries the Exception
			// that stopped the download.
			if (message.what == 0) {
				String fileName = FileServices.getImagePath(
						fragment.currentUser.getUsername(),
						fragment.currentUser.getHeadImgUrl());
				byte[] bitmapArray = (byte[]) message.obj;
				try {
					FileServices.writeBytes(fileName, bitmapArray);
					// Passing silent as true keeps a file that still cannot be decoded from
					// starting another download, which would repeat without end.
					fragment.loadAvatarOrFetch(fileName, true);
				} catch (Exception e) {
					if (e instanceof IOException) {
						SoftinfoUtil.showResErrorLog(fragment.getActivity(),
								R.string.no_network, e);
					} else {
						SoftinfoUtil.showResErrorLog(fragment.getActivity(),
								R.string.wrong_operation, e);
					}
				}
			} else {
				// A failed download is always reported as a network error, whatever the exception
				// type.
				SoftinfoUtil.showResErrorLog(fragment.getActivity(),
						R.string.no_network, (Exception) message.obj);
			}
			super.handleMessage(message);

		}
	}

	/**
	 * Receives the result of the avatar upload started by updateAvatar and turns the returned file
	 * URL into a what 1 profile update.
	 */
	private class UpdateFileMiaoUIHandler extends MiaoUICallBack {
		final FragmentMe owner;
		FragmentMe fragment = null;

		public UpdateFileMiaoUIHandler(FragmentMe owner, FragmentMe fragment) {
			super(fragment.getActivity());
			this.owner = owner;
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message message) {
			if (message.what == 0) {
				Bundle bundle = message.getData();
				if (bundle != null && bundle.containsKey("fileUrl")) {
					// onRefresh checks isRefreshable() and then calls setRefreshing(false) before
					// it starts the task; refreshing is set to true here first.
					fragment.setRefreshing(true);
					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = bundle.getString("fileUrl");
					fragment.onRefresh(msg);
				}
			} else {
				// The context given to the base class is the fragment's activity, so the cast to
				// Activity holds for the way updateAvatar builds this handler.
				SoftinfoUtil.showResErrorLog((Activity) context,
						R.string.no_network, (Exception) message.obj);
			}
			super.handleMessage(message);
		}

	}

	/**
	 * Sends one profile change to the server off the UI thread. After each run, with or without an
	 * error, the fragment's handler gets the same Message. A what 5 run also repaints the profile
	 * once the task is done.
	 */
	private class UpdateUserInformationTask extends
			AsyncTask<Message, Void, Void> {
		final FragmentMe owner;
		Exception error = null;
		BaseFragmentActivity activity = null;
		boolean silent = false;
		Message pendingMessage = null;

		public UpdateUserInformationTask(FragmentMe owner,
				BaseFragmentActivity activity, boolean silent) {
			this.owner = owner;
			this.activity = activity;
			this.silent = silent;
			// With no activity there is nowhere to show progress or errors, so the task is forced
			// into silent mode.
			if (this.activity == null) {
				this.silent = true;
			}
		}

		/**
		 * For 1 to 4 the server is called only when the new value differs from the current one, also
		 * for a user with no value yet (MiaoUser reads a missing zone or head image URL as ""). For 6
		 * a null signature always saves.
		 */
		protected Void runUpdate(Message... messages) {
			// Only the first argument is read. onRefresh and loadCurrentUser each pass exactly one
			// Message.
			Message message = messages[0];
			if(message!=null){
				try {
					if (message.what == 1) {
						String imageFileName = (String) message.obj;
						if (owner.currentUser.getHeadImgUrl() != null
								&& !owner.currentUser.getHeadImgUrl().equals(
										imageFileName)) {
							AvosService.updateProfileExtra(imageFileName);
						}
					} else if (message.what == 2) {
						String nickName = (String) message.obj;
						if (!nickName.equals(owner.currentUser.getNickName())) {
							AvosService.updateProfile(nickName, null, null);
						}
					} else if (message.what == 3) {
						SoftInfoSex sex = (SoftInfoSex) message.obj;
						if (!sex.toString().equals(owner.currentUser.getSex())) {
							AvosService.updateProfile(null, sex, null);
							// The sex field that the tap guards in initViews read changes only
							// here, after the server call and on the pool thread. A second tap
							// before then sends the same value again.
							owner.sex = sex;
						}
					} else if (message.what == 4) {
						String zone = (String) message.obj;
						if (owner.currentUser.getZone() != null
								&& !owner.currentUser.getZone().equals(zone)) {
							AvosService.updateProfile(null, null, zone);
						}
					} else if (message.what == 5) {
						// Kept so finishUpdate, which runs on the UI thread, can tell that this
						// was the bulk sync.
						pendingMessage = message;
						if (owner.userPreference != null) {
							String headImagePath = owner.userPreference
									.getString(LocalUserSharePreferenceEnum.HEADIMAGE);
							String nickName = owner.userPreference
									.getString(LocalUserSharePreferenceEnum.NICKNAME);
							String sex = owner.userPreference
									.getString(LocalUserSharePreferenceEnum.SEX);
							SoftInfoSex sexType = null;
							// Only "M" maps to MALE. Any other non-empty value maps to FEMALE, and
							// an empty value leaves sexType null.
							if (!TextUtils.isEmpty(sex)) {
								if (sex.equals("M")) {
									sexType = SoftInfoSex.MALE;
								} else {
									sexType = SoftInfoSex.FEMALE;
								}
							}
							String zone = owner.userPreference
									.getString(LocalUserSharePreferenceEnum.ZONE);
							// One call sends all three fields as soon as any of them is non-empty.
							// For example, nickname "Ann" with sex and zone empty sends "Ann",
							// null and the empty zone string.
							if (!TextUtils.isEmpty(nickName)
									|| !TextUtils.isEmpty(sex)
									|| !TextUtils.isEmpty(zone)) {
								AvosService.updateProfile(nickName, sexType, zone);
							}
							String currentHeadImage = FileServices.getImagePath(
									owner.currentUser.getUsername(),
									owner.currentUser.getHeadImgUrl());
							// The stored avatar path is uploaded only when it differs from the
							// path FileServices derives from the current username and head image
							// URL, meaning a new picture that is not yet on the server.
							if (TextUtils.isEmpty(headImagePath)
									|| headImagePath.equals(currentHeadImage)) {
								// Do nothing
							} else {
								File headFile = new File(headImagePath);
								if (headFile.exists()) {
									byte[] fileContent = FileServices
											.readBytes(headFile);
									if (fileContent != null) {
										AVFile file = new AVFile(
												headFile.getName(), fileContent);
										// save() blocks until the upload is done. That is allowed
										// here because runUpdate runs on a pool thread, and
										// getUrl() is read only after it returns.
										file.save();
										AvosService.updateProfileExtra(file.getUrl());
									}
								}
							}
						}
						
					}
					else if(message.what == 6){
						String signature = (String) message.obj;
						if (owner.currentUser.getSignature() == null
								|| (owner.currentUser.getSignature() != null && !owner.currentUser
										.getSignature().equals(signature))) {
							AvosService.saveCurrentUserExtra(signature);
						}
					}
					// This line is reached only when no AVException was thrown, so a failed server
					// call leaves the preference dirty for a later sync.
					if (owner.userPreference != null) {
						owner.userPreference.setDirty(false);
					}	
				} catch (AVException e) {
					e.printStackTrace();
					SoftinfoUtil.showErrorMessage(null,e.getMessage(),e);
					// error is set here but is not read anywhere in this class.
					error = e;
				}	
			}
			// The handler belongs to the Looper of the thread that built the fragment, so its
			// traffic report does not run on the pool thread.
			owner.handler.sendMessage(message);
			return null;
		}

		/**
		 * It runs on the UI thread through onPostExecute. Only a what 5 sync with a known activity
		 * redraws the views from currentUser.
		 */
		protected void finishUpdate(Void result) {
			super.onPostExecute(result);
			if(pendingMessage!=null && pendingMessage.what ==5 && activity!=null){
				owner.refreshUserInfo();
			}
		}

		@Override
		protected Void doInBackground(Message... args) {
			return runUpdate(args);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishUpdate(result);
		}

	}

	private CircularImageView headImage;
	SharedPreferences userPrefs = null;

	/**
	 * Every finished update task sends its message here, and each one logs a network-traffic
	 * package for this page's label.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			NetFlowService.loadPackage(getActivity(), "我页面");
		}

	};
	Bundle intentExtras;

	private RelativeLayout nicknameLayout;
	TextView nicknameText = null;
	SoftInfoSex sex = SoftInfoSex.MALE;
	ImageView boyImage;
	ImageView girlImage;

	private LinearLayout layoutAll;
	private RelativeLayout aboutmeAreaLayout;
	private TextView zoneText = null;

	private RelativeLayout aboutmiaoLayout;
	private TextView aboutmiaoText = null;
	Button quitButton = null;
	Button cancelButton = null;
	LocalUserSharePreference userPreference;
	MiaoUser currentUser = null;
	private RelativeLayout signatureLayout;
	private TextView signatureText;

	public final int signatureRequestCode = 9021;
	View.OnClickListener aboutClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), AboutActivity.class);
			getActivity().startActivity(intent);
		}
	};

	/**
	 * While the button shows the me_quit text, logout waits for confirmation in DialogQuit. With
	 * any other text it happens at once, and only that path also logs out of AVUser, writes the
	 * NotLogin start mark and sets status 1 in the user_info preferences.
	 */
	private OnClickListener quitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (quitButton.getText().toString().equals(getString(R.string.me_quit))) {
				DialogQuit quitDialog = new DialogQuit(getActivity(),
						R.style.QuitDialog);
				quitDialog.setOnQuitClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TWUserCenter.getInstance().logout(getActivity());
						Intent i = new Intent(getActivity(),
								LoginActivity.class);
						// CLEAR_TOP together with finish() removes this screen, so Back does not
						// return to a logged-out profile.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						getActivity().finish();
					}
				});
				quitDialog.show();
			} else {
				TWUserCenter.getInstance().logout(getActivity());
				AVUser.logOut();
				StartMark.writeStartMark(StartMarkEnum.NotLogin);
				userPrefs.edit().putInt("status", 1).commit();
				Intent i = new Intent(getActivity(), LoginActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				getActivity().finish();
			}
		}
	};
	/**
	 * Puts the quit button back to the me_quit text, which routes the next tap through the
	 * confirmation dialog, and hides the cancel button.
	 */
	private OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			quitButton.setText(R.string.me_quit);
			cancelButton.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Shows and caches the new bitmap right away, saves it to a file named from the username and
	 * current URL, and stores that path. It then uploads the file. UpdateFileMiaoUIHandler turns
	 * the returned URL into a what 1 update.
	 */
	public void updateAvatar(Bitmap bitmap) {
		if (bitmap == null || currentUser == null) {
			return;
		}
		String username = currentUser.getUsername();
		// Concatenation turns a null URL into the text "null" rather than passing null. With a URL
		// of "a.png" the result is "a.png".
		String headImgUrl = "" + currentUser.getHeadImgUrl();
		headImage.setImageBitmap(bitmap);
		TWUserCenter.getInstance().setAvatar(bitmap);
		File file = null;
		try {
			file = FileServices.saveBitmap(getActivity(), bitmap, username,
					headImgUrl);
			userPreference.putString(LocalUserSharePreferenceEnum.HEADIMAGE,
					file.getAbsolutePath());
			// The dirty flag is cleared because the upload below carries the avatar. A what 5 sync
			// would otherwise upload it a second time.
			userPreference.setDirty(false);
		} catch (Exception e) {
			SoftinfoUtil.showResErrorLog(getActivity(),
					R.string.wrong_operation, e);
		}
		Bundle params = new Bundle();
		UpdateFileMiaoUIHandler fileHandler = new UpdateFileMiaoUIHandler(this,
				this);
		AvosService.uploadFile(getActivity(), params, file, fileHandler);
	}

	@Override
	public void onRefresh(Message message) {
		super.onRefresh(message);
		if (this.isRefreshable()) {
			setRefreshing(false);
			UpdateUserInformationTask asyncTask = new UpdateUserInformationTask(
					this, (BaseFragmentActivity) getActivity(), !this.isVisible());
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					message);
		}
	}

	/**
	 * Finds the views, wires every editor and button, and then fills them from currentUser.
	 */
	public void initViews(View view) {
		nicknameText = (TextView) view.findViewById(R.id.friend_remark_edit);
		zoneText = (TextView) view.findViewById(R.id.aboutme_aera_edit);

		quitButton = (Button) view.findViewById(R.id.aboutme_quit_button);
		cancelButton = (Button) view.findViewById(R.id.aboutme_cancel_button);

		aboutmiaoLayout = (RelativeLayout) view
				.findViewById(R.id.aboutmiao_layout);
		aboutmiaoLayout.setOnClickListener(aboutClickListener);

		aboutmiaoText = (TextView) view.findViewById(R.id.aboutmiao_textview);
		aboutmiaoText.setOnClickListener(aboutClickListener);

		aboutmeAreaLayout = (RelativeLayout) view
				.findViewById(R.id.aboutme_area_layout);
		aboutmeAreaLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openProvincePicker();
			}
		});

		layoutAll = (LinearLayout) view.findViewById(R.id.layout_all);
		// The empty listener makes the root layout clickable, so taps on its blank space are used
		// up here.
		layoutAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		quitButton.setText(R.string.me_quit);
		quitButton.setOnClickListener(quitClickListener);
		cancelButton.setOnClickListener(cancelClickListener);

		// 性别标签
		boyImage = (ImageView) view.findViewById(R.id.sex_photo_boy);
		girlImage = (ImageView) view.findViewById(R.id.sex_photo_girl);
		boyImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the sex that is already selected does nothing. Otherwise the icons are
				// swapped at once, before the server answers, and the choice is stored locally as
				// what 3.
				if (sex != SoftInfoSex.MALE) {
					boyImage.setImageResource(R.drawable.boy_1);
					girlImage.setImageResource(R.drawable.girl_2);
					setRefreshing(true);
					Message msg = Message.obtain();
					msg.what = 3;
					msg.obj = SoftInfoSex.MALE;
					userPreference.putString(
							LocalUserSharePreferenceEnum.SEX,
							SoftInfoSex.MALE.toString());
					onRefresh(msg);
				}
			}
		});
		girlImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sex != SoftInfoSex.FEMALE) {
					girlImage.setImageResource(R.drawable.girl_1);
					boyImage.setImageResource(R.drawable.boy_2);
					setRefreshing(true);
					Message msg = Message.obtain();
					msg.what = 3;
					msg.obj = SoftInfoSex.FEMALE;
					userPreference.putString(
							LocalUserSharePreferenceEnum.SEX,
							SoftInfoSex.FEMALE.toString());
					onRefresh(msg);
				}

			}
		});

		// 头像
		headImage = (CircularImageView) view.findViewById(R.id.head_image);
		// DialogChoosePicture is only shown here. The chosen bitmap reaches updateAvatar from
		// outside this class.
		headImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogChoosePicture dialog = new DialogChoosePicture(
						getActivity(), R.style.ChoosePictureDialog);
				dialog.show();
			}
		});

		// 签名修改
		this.signatureText = (TextView) view
				.findViewById(R.id.aboutme_signature_edit);
		this.signatureLayout = (RelativeLayout) view
				.findViewById(R.id.aboutme_signature_layout);
		signatureLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSignatureEditor();
			}
		});
		// This must come after the text, sex and avatar views are assigned, because
		// refreshUserInfo writes to all of them.
		refreshUserInfo();
		nicknameLayout = (RelativeLayout) view
				.findViewById(R.id.aboutme_nickname_layout);
		nicknameLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						NewStringEditorActivity.class);
				intent.putExtra("TITLE", "昵称修改");
				intent.putExtra("TYPE", 0);
				intent.putExtra("CONTENT_INPUT", nicknameText.getText()
						.toString());
				// The activity starts the editor, so request code 1024 is returned to the
				// activity's onActivityResult. This fragment's onActivityResult matches that same
				// code.
				getActivity().startActivityForResult(intent, 1024);
			}
		});
	}

	public void loadAvatar(String imageFile) {
		loadAvatarOrFetch(imageFile, false);
	}

	/**
	 * A null path does nothing. If the file is missing or cannot be decoded and silent is false,
	 * the avatar is downloaded from the user's head image URL. FragementMeMiaoUIHandler then
	 * writes it to this path and calls back with silent set to true.
	 */
	public void loadAvatarOrFetch(String imageFile, boolean silent) {
		Bitmap bitmap = null;
		if (imageFile != null) {
			Options options = new Options();
			// A sample size of 1 decodes at full resolution, without scaling down.
			options.inSampleSize = 1;
			try {
				if (new File(imageFile).exists()) {
					bitmap = BitmapFactory.decodeFile(imageFile, options);
				}
			} catch (Exception e) {
				Log.d("com.brivorix.miao", e.getMessage());
			}
			if (bitmap == null) {
				if (!silent) {
					// currentUser must be non-null here. This is reached only when the bitmap is
					// missing and the call is not silent.
					if (!TextUtils.isEmpty(currentUser.getHeadImgUrl())) {
						FragementMeMiaoUIHandler downloadHandler = new FragementMeMiaoUIHandler(
								this, getActivity());
						AvosService.downloadFile(getActivity(),
								currentUser.getUsername(),
								currentUser.getHeadImgUrl(), downloadHandler);
					}
				}
			} else {
				headImage.setImageBitmap(bitmap);
				TWUserCenter.getInstance().setAvatar(bitmap);
			}
		}
	}

	/**
	 * Request code 9021 routes the edited text back to the signature branch of onActivityResult.
	 */
	public void openSignatureEditor() {
		Intent intent = new Intent(getActivity(), NewStringEditorActivity.class);
		intent.putExtra("TITLE", "修改签名");
		intent.putExtra("TYPE", 3);
		intent.putExtra("CONTENT_INPUT", this.signatureText.getText()
				.toString());
		getActivity().startActivityForResult(intent, signatureRequestCode);
	}

	/**
	 * Both icons are first reset to unselected. Only "M" or "F" then selects one and updates sex.
	 * Any other value, or an empty one, leaves both unselected and sex unchanged.
	 */
	public void setSexView(String sexStr) {
		boyImage.setImageResource(R.drawable.boy_2);
		girlImage.setImageResource(R.drawable.girl_2);
		if (!TextUtils.isEmpty(sexStr)) {
			if (sexStr.equals("M")) {
				boyImage.setImageResource(R.drawable.boy_1);
				sex = SoftInfoSex.MALE;
			} else if (sexStr.equals("F")) {
				girlImage.setImageResource(R.drawable.girl_1);
				sex = SoftInfoSex.FEMALE;
			}
		}
	}

	/**
	 * Does nothing until a user is loaded. A null signature leaves the text already shown in
	 * place.
	 */
	public void refreshUserInfo() {
		if (this.currentUser == null) {
			return;
		}
		nicknameText.setText(currentUser.getNickName());
		zoneText.setText(currentUser.getZone());
		if (currentUser.getSignature() != null) {
			this.signatureText.setText(this.currentUser.getSignature());
		}
		setSexView(currentUser.getSex());
		// The cached avatar in the user center is used before the disk file. The disk file may in
		// turn start a download.
		Bitmap bitmap = TWUserCenter.getInstance().getAvatar();
		if (bitmap == null) {
			this.loadAvatar(FileServices.getImagePath(
					currentUser.getUsername(), currentUser.getHeadImgUrl()));
		} else {
			headImage.setImageBitmap(bitmap);
		}
		// Also copies currentUser into the local preferences, overwriting any stored values with
		// the ones just shown.
		this.userPreference.saveUser(currentUser);
	}

	public void setZoneText(String zone) {
		if (zoneText != null) {
			zoneText.setText(zone);
		}
	}

	/**
	 * Prefills the picker from the zone text. For example "Guangdong Shenzhen" splits into
	 * province "Guangdong" and city "Shenzhen".
	 */
	public void openProvincePicker() {
		String[] parts = zoneText.getText().toString().split(" ");
		Intent intent = new Intent(this.getActivity(),
				SelectProvinceActivity.class);
		// Empty text splits into one part and "A B C" into three, so neither sends any prefill.
		if (parts.length == 2) {
			intent.putExtra("PROVINCE", parts[0]);
			intent.putExtra("CITY", parts[1]);
		}
		this.getActivity().startActivityForResult(intent,
				SelectProvinceActivity.REQUEST_CODE_CITY);
	}

	/**
	 * A stored object id and username mean the preferences already belong to a user. Pending local
	 * edits are then pushed with a what 5 sync. Otherwise the preferences are seeded from the
	 * current user.
	 */
	public void loadCurrentUser() {
		if (!TextUtils.isEmpty(this.userPreference.getString(LocalUserSharePreferenceEnum.OBJECTID))
				&& !TextUtils.isEmpty(this.userPreference
						.getString(LocalUserSharePreferenceEnum.USERNAME))) {
			this.currentUser = TWUserCenter.getInstance().getCurrentUser();
			if (userPreference.isDirty()) {
				Message msg = new Message();
				msg.what = 5;
				UpdateUserInformationTask asyncTask = new UpdateUserInformationTask(
						this, (BaseFragmentActivity) getActivity(),
						!this.isVisible());
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
			}
		} else {
			this.currentUser = TWUserCenter.getInstance().getCurrentUser();
			if (currentUser != null) {
				this.userPreference.saveUser(currentUser);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			if (requestCode == 1024) {
				if (resultCode == Activity.RESULT_OK) {
					String nickName = data.getStringExtra("CONTENT");
					userPreference.putString(
							LocalUserSharePreferenceEnum.NICKNAME, nickName);
					// The text is read back from the preferences after being written, so it shows
					// what is stored.
					nicknameText.setText(userPreference.getString(LocalUserSharePreferenceEnum.NICKNAME));
					userPreference.setDirty(true);
					setRefreshing(true);
					Message msg = Message.obtain();
					msg.what = 2;
					msg.obj = nickName;
					onRefresh(msg);
				}
			} else if (requestCode == SelectProvinceActivity.REQUEST_CODE_CITY) {
				if (resultCode == Activity.RESULT_OK) {
					String province = data.getStringExtra("PROVINCE");
					String city = data.getStringExtra("CITY");
					// Province "Guangdong" and city "Shenzhen" give "Guangdong Shenzhen", the
					// two-part form openProvincePicker splits again.
					String zone = province + " " + city;
					userPreference.putString(LocalUserSharePreferenceEnum.ZONE,
							zone);
					userPreference.setDirty(true);
					if (!TextUtils.isEmpty(zone)) {
						setZoneText(zone);
					}
					setRefreshing(true);
					Message msg = Message.obtain();
					msg.what = 4;
					msg.obj = zone;
					onRefresh(msg);
				}
			}
			else if(requestCode == this.signatureRequestCode){
				if (resultCode == Activity.RESULT_OK) {
					String signature = data.getStringExtra("CONTENT");
					userPreference.putString(
							LocalUserSharePreferenceEnum.SIGNATURE, signature);
					signatureText.setText(userPreference.getString(LocalUserSharePreferenceEnum.SIGNATURE));
					userPreference.setDirty(true);
					setRefreshing(true);
					Message msg = Message.obtain();
					msg.what = 6;
					msg.obj = signature;
					onRefresh(msg);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// userPreference must be created here, before onCreateView, because initViews reaches it
		// through refreshUserInfo.
		userPrefs = this.getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE);
		this.currentUser = TWUserCenter.getInstance().getCurrentUser();
		userPreference = new LocalUserSharePreference(getActivity());
		this.setRefreshing(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_me, container, false);
		// viewCreated lets setUserVisibleHint, which can be called before the view exists, skip
		// work until the views are set up.
		viewCreated = true;
		initViews(view);
		intentExtras = getActivity().getIntent().getExtras();
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time the page becomes visible the current user is read again, so a sync that failed
		// before gets another try while the preferences stay dirty.
		if (isVisibleToUser) {
			if (viewCreated) {
				this.currentUser = TWUserCenter.getInstance().getCurrentUser();
				this.loadCurrentUser();
			}
		}
	}
}
