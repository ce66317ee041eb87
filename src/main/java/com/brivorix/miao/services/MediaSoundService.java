package com.brivorix.miao.services;

import android.content.Context;
import android.media.MediaPlayer;

import com.brivorix.miao.recorder.RecordPlay;

/**
 * Plays a miao: a downloaded voice file (Speex, through RecordPlay) or a bundled raw sound.
 * Both return at once and report failures only in the log.
 */
public class MediaSoundService {

	public static void playSoundUrl(String path) {
		try {
			RecordPlay.getInstance().startPlaying(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void playRawSound(Context context, int resId) {
		try {
			MediaPlayer player = MediaPlayer.create(context, resId);
			if (player == null)
				return;
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
