/*
 * Keeps one shared recorder and player for the app. A recorder and its worker thread are built
 * only when none exists, and stopRecording interrupts that thread and clears the recorder, so the
 * next start builds a fresh one.
 */
package com.brivorix.miao.recorder;

import com.gauss.recorder.SpeexPlayer;
import com.gauss.recorder.SpeexRecorder;

public class RecordPlay {
	private static RecordPlay instance = null;	
	SpeexRecorder recorder = null;
	Thread thread;
	SpeexPlayer player;

	private static Object lock = new Object();

	private RecordPlay() {
		
	}

	public synchronized static RecordPlay getInstance() {
		if (instance == null)
			instance = new RecordPlay();
		return instance;
	}

	public void startRecording(String path) {
		if (recorder == null) {
			recorder = new SpeexRecorder(path);
			if (thread != null)
				thread.interrupt();

			thread = new Thread(recorder);
			thread.start();
		}
		recorder.a(true);
	}

	/**
	 * Must follow startRecording, since recorder is used without a null check.
	 */
	public void stopRecording() {
		if (thread != null)
			thread.interrupt();
		recorder.a(false);

		recorder = null;
	}

	public void startPlaying(String path) {
		stopPlaying();
		player = new SpeexPlayer(path);
		player.a();
	}

	public void stopPlaying() {
		if(player != null)
			player.b();
	}
}
