package com.brivorix.miao.ui.components;

/**
 * Called by CustomProcessBar when one of its moments is reached (start or stop).
 */
public interface CustomProcessBarListener {
	public void onTrigger();
}
