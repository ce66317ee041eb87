/*
 * Edits a single short text value (a nickname, a remark for a friend, or a titled field) and
 * returns it to the calling activity. onCreate builds the views and click handler, fills the field
 * from the intent, then keeps the intent extras for later. Types 0 and 3 hand the trimmed text
 * straight back as the result. Any other type sends the extras to SaveRemarkTask, and
 * SaveRemarkCallBack then updates the user center and finishes through finishWithContent with the
 * remark from the returned PushType. A non-empty value equal to the original ends with
 * RESULT_CANCELED.
 */
package com.brivorix.miao.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivorix.miao.R;
import com.brivorix.miao.avos.IAvosUICallBack;
import com.brivorix.miao.avos.SaveRemarkTask;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.netflow.NetFlowService;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.RefreshHandlerUtils;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.IOException;

public class NewStringEditorActivity extends BaseActivity {
    EditText contentEditText;
    Button confirmButton;
    String content;
    /**
     * Edit mode read from the TYPE extra: 0 is a nickname, 3 a nickname-style field with a
     * caller-supplied title, and any other value a friend remark saved through SaveRemarkTask.
     */
    int type = 0;
    TextView titleTextView;
	/**
	 * Assigned in onCreate only after initViews and loadIntentData have run; the remark path of
	 * the confirm handler reads nickname and friendid from it and adds remark and isRemark before
	 * passing it to SaveRemarkTask.
	 */
	public Bundle extras= null;

    @Override
    public void OnBackButtonClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        dismissWaitDialog();
        finish();
    }

    /**
     * Called by SaveRemarkCallBack once the remark is stored; returns the given text under CONTENT
     * with RESULT_OK and closes the wait dialog before finishing.
     */
    public void finishWithContent(String modifiedcontent) {
        Intent intent = new Intent();
        intent.putExtra("CONTENT", modifiedcontent);
        setResult(Activity.RESULT_OK, intent);
        dismissWaitDialog();
        finish();
    }

    public void loadIntentData() {
        content = getIntent().getStringExtra("CONTENT_INPUT");
        // A missing TYPE extra defaults to 1, which selects the remark path rather than the
        // nickname path.
        type = this.getIntent().getIntExtra("TYPE", 1);

        if (TextUtils.isEmpty(content) == false) {
            // Text of 99 characters or fewer is shown whole; from 100 up it is cut to its first
            // 98, so a 150-character value becomes 98 characters, and that shortened value is also
            // what the confirm handler compares edits against.
            if (content.length() < 100) {
                contentEditText.setText(content);
                
            } else {
                // overlong input is cut down before it is shown
                content = content.substring(0, 98);
                contentEditText.setText(content);
            }
            // Places the cursor after the last character.
            contentEditText.setSelection(content.length());
        }
        
        if(type == 0){

        	titleTextView.setText("修改昵称");
        }else{

        	titleTextView.setText("修改备注");
        }
        
        // Type 3 first gets the remark title from the else branch above, then has it replaced by
        // the TITLE extra.
        if (3 == type) {
            String title = this.getIntent().getStringExtra("TITLE");
            titleTextView.setText(title);
        }
    }

    public void initViews() {
        contentEditText = (EditText) findViewById(R.id.content_get_word_edittext);
        contentEditText.setFocusable(true);
        contentEditText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) contentEditText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // 显示软键盘
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        confirmButton = (Button) findViewById(R.id.confirm_button);
        titleTextView = (TextView) findViewById(R.id.change_content_title_textview);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	String inputValue = contentEditText.getText().toString().trim();
            	// Types 0 and 3 return the text directly; an empty entry only shows a prompt and
            	// keeps the screen open.
            	if(type == 0 || type == 3){
	                if (TextUtils.isEmpty(inputValue)) {
	                    SoftinfoUtil.showMessage(NewStringEditorActivity.this, "亲，还没有输入名字哦~");
	                    
	                } else {
	                    Intent intent = new Intent();
	                    intent.putExtra("CONTENT", inputValue);
	                    // An unchanged value cancels, so the caller sees RESULT_OK only for a real
	                    // edit.
	                    if (!inputValue.equals(content)) {
	                        setResult(Activity.RESULT_OK, intent);
	                    } else {
	                        setResult(Activity.RESULT_CANCELED);
	                    }
	                    finish();
	                }
            	}else{

            		if(!inputValue.equals(content)){
            	          String nickname = extras.getString("nickname");
            	          String friendid = extras.getString("friendid");
            	          // an empty remark falls back to the nickname
            	          String name = TextUtils.isEmpty(inputValue)? nickname : inputValue;
            	    	  extras.putString("remark", inputValue);
                          extras.putBoolean("isRemark", true);
                          SaveRemarkCallBack callback = new SaveRemarkCallBack(NewStringEditorActivity.this, name, friendid);
                          // Runs on the thread pool executor so it does not queue behind other
                          // AsyncTasks; the activity stays open until the callback finishes it.
                          new SaveRemarkTask(NewStringEditorActivity.this,callback, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extras);
            		}else{

            			setResult(Activity.RESULT_CANCELED);
                        finish();
            		}

            	}
            }
        });
    }
    


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_get_word_change);
        initViews();
        loadIntentData();
		extras = this.getIntent().getExtras();

    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard that initViews toggled on, using the window of the focused view.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    /**
     * Receives SaveRemarkTask's result: an Exception shows a network or general error message and
     * leaves the editor open, a PushType is stored and ends the editor, and null or any other
     * value is ignored.
     */
    class SaveRemarkCallBack implements IAvosUICallBack {
        String name;
        String friendId;
        NewStringEditorActivity context = null;
        
        public SaveRemarkCallBack(Context context, String name, String friendId){
        	this.context = (NewStringEditorActivity)context;
            this.friendId = friendId;
            this.name = name;
        }
        
        @Override
        public void onResult(Object object) {
            if (object != null) {
                if (object instanceof Exception) {
                    Exception exception = (Exception) object;
                    if (exception != null) {
                        if (exception.getCause() instanceof IOException) {
                            SoftinfoUtil.showResErrorLog(context, R.string.no_network, exception);
                        } else {
                            SoftinfoUtil.showResErrorLog(context, R.string.wrong_operation, exception);
                        }
                    }
                } else if (object instanceof PushType) {
                    PushType pushType = (PushType) object;
                    TWUserCenter.getInstance().putPushType(friendId, pushType);
                    String remarkName = pushType.getRemark();
                    String pinyinName = pushType.getRemarkPinYin();
                    // The user center entry gets the local name (the typed remark, or the nickname
                    // when the remark was cleared) with the pinyin from the returned PushType,
                    // while the activity result carries that PushType's remark field.
                    TWUserCenter.getInstance().updatePushType(friendId, name, pinyinName);
                    RefreshHandlerUtils.getInstance().notifyRefresh(true);
                    NetFlowService.loadPackage(context, "修改备注页面");
                    
                    context.finishWithContent(remarkName);
                }
            }
        }
    }
    
}
