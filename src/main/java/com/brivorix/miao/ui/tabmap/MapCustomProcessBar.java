package com.brivorix.miao.ui.tabmap;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.brivorix.miao.ui.components.CustomProcessBar;

public class MapCustomProcessBar extends CustomProcessBar{

	public MapCustomProcessBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void initPaints() {
		super.initPaints();
		// A light grey base; the bar takes the buttons' colour, so the filled part stands out.
		basePaint.setColor(Color.parseColor("#DDDDDD"));
		barPaint.setColor(Color.parseColor("#D84315"));
	}
}
