/*
 * Gives a fragment activity picture selection by delegating to a PictureCapture bound to itself.
 * It forwards every activity result to PictureCapture, which hands the decoded bitmap to the
 * listener set here. It also offers an empty handleMessage hook.
 */
package com.brivorix.miao.ui.capture;

import android.content.Intent;
import android.os.Message;

import com.brivorix.miao.ui.BaseFragmentActivity;
import com.brivorix.miao.ui.components.AfterSelectPictureListener;

/**
 * FragmentActivity version of BaseCaptureActivity.
 */
public class BaseCaptureFragmentActivity extends BaseFragmentActivity implements IPictureCapture {
    private PictureCapture capture = new PictureCapture(this);

    public void setAfterSelectPictureListener(AfterSelectPictureListener listener) {
        // Without a listener, results are dropped before any decoding.
        capture.listener = listener;
    }

    /**
     * Subclasses handle their messages; msg may be null.
     */
    public void handleMessage(Message msg) {
    }

    @Override
    public void takePhoto() {
        capture.takePhoto();
    }

    @Override
    public void pickPhoto() {
        capture.pickPhoto();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first so that fragments still get their results, then PictureCapture checks
        // its own request codes.
        capture.onActivityResult(requestCode, resultCode, data);
    }
}
