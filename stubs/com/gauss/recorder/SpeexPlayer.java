/*
 * Stand-in for the gauss Speex player (a device library that cannot be had). It plays the file
 * through android.media.MediaPlayer; SpeexRecorder's stand-in writes WAV files it can play.
 */
package com.gauss.recorder;

import android.media.MediaPlayer;

import java.io.IOException;

public class SpeexPlayer {
	private final String path;
	private MediaPlayer player;

	public SpeexPlayer(String path) {
		this.path = path;
	}

	/** startPlay */
	public void a() {
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
			player.release();
		}
	}

	/** stopPlay */
	public void b() {
		if (player != null)
			player.release();
	}
}
