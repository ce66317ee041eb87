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
		// Base and bar get the same color, so the filled part cannot be told from the base.
		basePaint.setColor(Color.parseColor("#DDDDDD"));
		barPaint.setColor(Color.parseColor("#DDDDDD"));
	}
}
