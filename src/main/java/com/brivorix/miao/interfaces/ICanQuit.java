/*
 * Callback that receives the new value whenever the quit-allowed state changes.
 */
package com.brivorix.miao.interfaces;

public interface ICanQuit {
	void onCanQuitChanged(boolean canquit);
}
