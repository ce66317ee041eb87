/*
 * Finishes registration: it collects a nickname, a sex and an optional avatar, adds them to the
 * bundle from the phone steps, and signs the user up on a background thread.
 * OnFinishRegistButtonClick saves the avatar to a file, shows a wait dialog and starts SignUpTask
 * with that bundle. The task uploads the avatar, builds and signs up a MiaoUser, and records any
 * failure in its error field. onPostExecute then shows the error, or stores the login in the
 * user_info preferences, clears the request count and moves on to MainWorkActivity.
 */
package com.brivorix.miao.ui.register;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.model.DeviceType;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.MiaoUserType;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.model.SoftInfoSex;
import com.brivorix.miao.services.ConfigService;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.ui.capture.BaseCaptureActivity;
import com.brivorix.miao.ui.components.AfterSelectPictureListener;
import com.brivorix.miao.ui.components.CircularImageView;
import com.brivorix.miao.ui.components.DialogChoosePicture;
import com.brivorix.miao.ui.tabme.AgreementActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.File;
import java.io.IOException;

public class RegistFinishActivity extends BaseCaptureActivity {

	private EditText nicknameEdit = null;
	
	// 这里是用来保存数据的
	private Bundle extras = null;
	SharedPreferences userPrefs = null;
	
	/**
	 * The default is male, matching the boy picture that initViews shows first.
	 */
	SoftInfoSex sex = SoftInfoSex.MALE;
	CircularImageView avatarImage;
	/**
	 * Set only when the user picks a picture; while null, no avatar file is saved or uploaded.
	 */
	Bitmap avatarBitmap = null;
	ImageView boyImage;
	ImageView girlImage;
	DialogChoosePicture pictureDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		userPrefs = getSharedPreferences("user_info", MODE_PRIVATE);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_regist_finish);

		extras = this.getIntent().getExtras();
		
		initViews();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
		// A second arrival from the verification step brings a bundle with the newly entered
		// password, which replaces the old one.
		extras = intent.getExtras();
	}
	
	@Override
	public void OnBackButtonClick(View view) {
		finish();
	}
	
	public void OnAgreementClick(View view){
		startActivity(new Intent(this, AgreementActivity.class));
	}
	
	public void OnFinishRegistButtonClick(View view){
		String nickname = nicknameEdit.getText().toString();
		if(TextUtils.isEmpty(nickname)){
			SoftinfoUtil.showMessage(this, getString(R.string.null_nickname));
		} else {
			// SignUpTask reads username, loginType, phonenumber, password and an optional zone
			// from this same bundle, so they must come from the earlier screens.
			extras.putString("nickname", nickname);
			
			// 保存相关信息
			String sexString = sex == SoftInfoSex.FEMALE ? "F" : "M";
			extras.putString("sex", sexString);
			
			if(avatarBitmap != null){
				try {
					// If saving fails, localfileurl stays unset and sign-up goes on without an
					// avatar.
					File f = FileServices.saveBitmap(this, avatarBitmap,extras.getString("username"), "");
					extras.putString("localfileurl", f.getAbsolutePath());
				} catch (Exception e) {
					Log.e("com.brivorix.miao", e.getMessage(), e);
				}
			}
			
			showDefaultWaitDialog();
			// 请求注册，这个是在后台线程中进行的
			SignUpTask signUpTask = new SignUpTask(this);
			// The bundle goes in as params[0], and the task adds fileUrl to it and returns it to
			// onPostExecute.
			signUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extras);
		}
		
		//这里将第一次使用应用的标记去掉
		markLearnShown();
	}
	
	public void initViews(){
		nicknameEdit = (EditText) findViewById(R.id.nickname_edittext);
		boyImage = (ImageView) findViewById(R.id.sex_photo_boy);
		girlImage = (ImageView) findViewById(R.id.sex_photo_girl);
		boyImage.setImageResource(R.drawable.boy_1);
		
		sex = SoftInfoSex.MALE;
		boyImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Choosing the boy also switches the girl picture to its unselected image, but
				// only when female was selected before. The girl listener below mirrors this.
				boyImage.setImageResource(R.drawable.boy_1);
				if (sex == SoftInfoSex.FEMALE) {
					boyImage.setImageResource(R.drawable.boy_1);
					girlImage.setImageResource(R.drawable.girl_2);
				}
				sex = SoftInfoSex.MALE;
			}
		});
		
		girlImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				girlImage.setImageResource(R.drawable.girl_1);
				if(sex == SoftInfoSex.MALE){
					girlImage.setImageResource(R.drawable.girl_1);
					boyImage.setImageResource(R.drawable.boy_2);			
				}
				sex = SoftInfoSex.FEMALE;
			}
		});

        avatarImage = (CircularImageView) findViewById(R.id.headicon_photo);
        
        avatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pictureDialog.show();
			}
        
		});
        
        // 设置头像的图片
        setAfterSelectPictureListener(new AfterSelectPictureListener() {
			@Override
			public void onPictureSelected(Bitmap bitmap) {
				avatarImage.setImageBitmap(bitmap);
				avatarBitmap = bitmap;
			}
		});

        // Assigned here, after the avatar click listener, but only used on a click, which comes
        // after onCreate.
        pictureDialog = new DialogChoosePicture(this, R.style.ChoosePictureDialog);
        pictureDialog.getWindow().setGravity(Gravity.BOTTOM);
	}
	
	public void markLearnShown(){
		SharedPreferences learnPrefs = this.getSharedPreferences("showlearn", MODE_PRIVATE);
		learnPrefs.getString("start", "");
		// commit writes the flag at once, before any screen change that follows.
		learnPrefs.edit().putString("start", "start").commit();
	}

	private static class SignUpTask extends AsyncTask<Bundle, Void, Bundle>{

		final RegistFinishActivity activity;
		/**
		 * Written in doInBackground and read in onPostExecute, and AsyncTask runs the second only
		 * after the first returns.
		 */
		Exception error = null;
		SignUpTask(RegistFinishActivity activity){
			this.activity = activity;
		}
		
		@Override
		protected Bundle doInBackground(Bundle... params) {
			Bundle bundle = params[0];
			
			//密码在界面上进行验证
			if(!TextUtils.isEmpty(bundle.getString("localfileurl"))){
				try {
					File f = new File(bundle.getString("localfileurl"));
					byte[] bytes = FileServices.readBytes(f);
					// A null read is taken as a file too large to read, and sign-up is skipped.
					// onPostExecute then shows the general error message, since the cause is not
					// an IOException.
					if(bytes == null){
						error = new MiaoException("文件太大，读取失败");
						return bundle;
					}
					
					AVFile file = new AVFile(f.getName(), bytes);
					file.save();
					bundle.putString("fileUrl", file.getUrl());
				} catch (Exception e) {
					Log.e("com.brivorix.miao", e.getMessage(), e);
				}
			}
			
			MiaoUser user = new MiaoUser();
			// loginType is used as an index into MiaoUserType, so 0 selects the first constant.
			MiaoUserType type = MiaoUserType.values()[bundle.getInt("loginType")];
			user.setLoginType(bundle.getInt("loginType"));
			user.setUsername(bundle.getString("username"));
			user.setNickName(bundle.getString("nickname"));

			try {
				user.setNickNamePinyin(SoftinfoUtil.toPinyin(bundle.getString("nickname")));
			} catch (Exception e) {
				Log.e("com.brivorix.miao", e.getMessage(), e);
			}
			user.setDeviceType(DeviceType.Android);
			
			// The push token is set only when the user center has a non-empty key.
			String clientId = TWUserCenter.getInstance().getSelectedKey();
			if (clientId != null && !clientId.equals(""))
				user.setPushToken(clientId);

			user.setSex(bundle.getString("sex"));
			if (bundle.containsKey("zone"))
				user.setZone(bundle.getString("zone"));
			
			String urlString = bundle.getString("fileUrl");
			if(!TextUtils.isEmpty(urlString)){
				user.setHeadImgUrl(urlString);
			}
			
			//此处设置密码
			if (type == MiaoUserType.MiaoUserTypePhone) {
				user.setMobile(bundle.getString("phonenumber"));
				user.setMobilePhoneNumber(bundle.getString("phonenumber"));
				user.setPassword(bundle.getString("password"));
			} else {
				user.put("password",
						SoftinfoUtil.generateUuid());
			}
			
			user.setDeviceInfo(ConfigService.getInstance().getInfoText(activity.getApplicationContext()));
			user.setVersion(SoftinfoUtil.getAppVersionName(activity.getApplicationContext()));
			try {
				// This is a blocking network call, and its AVException is kept for the UI thread.
				user.signUp();
			} catch (AVException e) {
				e.printStackTrace();
				Log.e("com.brivorix.miao", e.getMessage(), e);
				error = e;
			}
			
			//更新用户的信息
			if(error == null){
				TWUserCenter.getInstance().setCurrentUser(user);
			}

			return bundle;
		}

		@Override
		protected void onCancelled(Bundle result) {
			super.onCancelled(result);
		};
		
		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			if (error != null){
				// An IOException cause is shown as a network problem, and every other failure as a
				// wrong operation.
				if(error.getCause() instanceof IOException){
					SoftinfoUtil.showResErrorLog(activity, R.string.no_network, error);
				} else {
					SoftinfoUtil.showResErrorLog(activity, R.string.wrong_operation, error);
				}
			} else {
				SoftinfoUtil.showMessage(activity, "注册成功");
				// 存储用户信息，将登录状态写入到配置文件中
				activity.userPrefs.edit().putInt("status", 2).commit();
				final String username = result.getString("username");
				final String password = result.getString("password");
				activity.userPrefs.edit().putString("username", username).commit();
				activity.userPrefs.edit().putString("password", password).commit();
				
				try {
					// Resets the request count that the verification step checks against its limit
					// of 10.
					DBServices.clearRegister();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("com.brivorix.miao", e.getMessage());
				}
				
				// Starting step one with CLEAR_TOP drops the registration screens above it in the
				// stack. The second start then opens the main screen, and finish closes this one.
				Intent intent = new Intent(activity, PhoneRegistStepOneActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				
				intent = new Intent(activity, MainWorkActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				
				activity.finish();
			}
			
			// Runs on both the error and the success path, so the wait dialog never stays open.
			activity.dismissWaitDialog();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		};
	}
}
