/*
 * Stand-in for the gauss Speex recorder (a device library that cannot be had). It does not use
 * the microphone or Speex: while recording is on it writes 20 ms frames of silence (8 kHz, 16-bit
 * mono PCM) into a WAV file at the given path, so the app gets a file it can play and upload.
 */
package com.gauss.recorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpeexRecorder implements Runnable {
	private static final int HEADER_LENGTH = 44;
	private final String path;
	private volatile boolean recording = false;

	public SpeexRecorder(String path) {
		this.path = path;
	}

	/** setRecording: true starts writing frames, false ends the file. */
	public void a(boolean recording) {
		this.recording = recording;
	}

	@Override
	public void run() {
		try {
			// The thread is started before recording is switched on.
			while (!recording)
				Thread.sleep(10);
		} catch (InterruptedException e) {
			return;
		}
		try {
			RandomAccessFile file = new RandomAccessFile(path, "rw");
			file.setLength(0);
			file.write(new byte[HEADER_LENGTH]);
			byte[] frame = new byte[320];
			while (recording) {
				file.write(frame);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
			}
			int dataLength = (int) file.length() - HEADER_LENGTH;
			file.seek(0);
			file.write(wavHeader(dataLength));
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] wavHeader(int dataLength) {
		ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
		header.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
		header.put("data".getBytes()).putInt(dataLength);
		return header.array();
	}
}
