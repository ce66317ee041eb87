/*
 * Progress bar driven by a Handler that belongs to the thread that created the view. start()
 * queues a ticker that refreshes elapsed about every 50 ms, and startTrigger, which in turn queues
 * stopTrigger. stop() removes all three callbacks. onDraw scales the orange bar by elapsed over
 * totalDuration.
 */
package com.brivorix.miao.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar that fills in total ms after start(). The start listener fires startDelay ms
 * after start(), the stop listener rest ms later, when the bar is full (total = startDelay + rest).
 * stop() freezes the bar without firing anything; reset() empties it.
 */
public class CustomProcessBar extends View {
	protected Paint basePaint;
	protected Paint barPaint;
	/**
	 * setDurations must be called before start(); with total 0, onDraw draws only the grey base.
	 */
	long totalDuration = 0;
	long startDelay = 0;
	long restDuration = 0;
	long startTime = 0;
	long elapsed = 0;
	CustomProcessBarListener startListener;
	CustomProcessBarListener stopListener;
	Handler handler = new Handler();

	public CustomProcessBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	protected void initPaints() {
		basePaint = new Paint();
		basePaint.setColor(Color.parseColor("#DDDDDD"));
		barPaint = new Paint();
		barPaint.setColor(Color.parseColor("#FF9900"));
	}

	public void setDurations(long total, long startDelay, long rest) {
		this.totalDuration = total;
		this.startDelay = startDelay;
		this.restDuration = rest;
	}

	public void setOnStartListener(CustomProcessBarListener listener) {
		this.startListener = listener;
	}

	public void setOnStopListener(CustomProcessBarListener listener) {
		this.stopListener = listener;
	}

	Runnable startTrigger = new Runnable() {
		@Override
		public void run() {
			// stopTrigger is timed from this moment. With startDelay 1000 and rest 2000 it fires
			// 3000 ms after start().
			handler.postDelayed(stopTrigger, restDuration);
			if (startListener != null)
				startListener.onTrigger();
		}
	};

	Runnable stopTrigger = new Runnable() {
		@Override
		public void run() {
			// Removing the ticker first keeps it from overwriting the full value set next.
			stop();
			// Forces a full bar even if the last tick read a little under total.
			elapsed = totalDuration;
			invalidate();
			if (stopListener != null)
				stopListener.onTrigger();
		}
	};

	Runnable ticker = new Runnable() {
		@Override
		public void run() {
			// Clamped, so a late tick never pushes the bar past full.
			elapsed = Math.min(SystemClock.uptimeMillis() - startTime, totalDuration);
			invalidate();
			handler.postDelayed(this, 50);
		}
	};

	public void start() {
		// Clears earlier callbacks so a restart does not run two tickers or fire the listeners
		// twice.
		stop();
		startTime = SystemClock.uptimeMillis();
		handler.postDelayed(startTrigger, startDelay);
		handler.post(ticker);
	}

	public void stop() {
		handler.removeCallbacks(startTrigger);
		handler.removeCallbacks(stopTrigger);
		handler.removeCallbacks(ticker);
	}

	public void reset() {
		stop();
		elapsed = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, getWidth(), getHeight(), basePaint);
		if (totalDuration > 0)
			canvas.drawRect(0, 0, getWidth() * elapsed / totalDuration, getHeight(), barPaint);
	}
}
