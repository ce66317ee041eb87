/*
 * Reads and writes a text file holding the name of a StartMarkEnum constant, which records whether
 * the app starts for the first time, logged in, or not logged in. A missing file reads as
 * FristTimeStart, and unrecognised content is reset to FristTimeStart and written back.
 */
package com.brivorix.miao;

import com.brivorix.miao.services.FileServices;

import java.io.File;

/**
 * 用于判断现在应用启动状态，首次启动，未登录启动，登录启动
 *
 */

public class StartMark {

	/**
	 * Fixed when the class loads, so FileServices.markDir must be set before StartMark is first
	 * used.
	 */
	private static String markFilePath = FileServices.markDir.getPath() + File.separator + "mark.ini";

	public static StartMarkEnum getStartMark() {
		StartMarkEnum mark;
		try {
			String path = markFilePath;
			File markfile = new File(path);
			String markString;
			if (markfile.exists()) {
				markString = FileServices.readText(path);
				if (markString.equals(StartMarkEnum.FristTimeStart.toString())){
					mark = StartMarkEnum.FristTimeStart;
				} else if (markString.equals(StartMarkEnum.Login.toString())){
					mark = StartMarkEnum.Login;
				} else if (markString.equals(StartMarkEnum.NotLogin.toString())){
					mark = StartMarkEnum.NotLogin;
				} else {
				   mark = StartMarkEnum.FristTimeStart;
				   writeStartMark(mark);
				}
			} else {
				mark = StartMarkEnum.FristTimeStart;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mark = StartMarkEnum.FristTimeStart;
			writeStartMark(StartMarkEnum.NotLogin);
		}

		return mark;
	}

	/**
	 * Write errors are printed and swallowed, so callers cannot tell whether the mark was saved.
	 */
	public static void writeStartMark(StartMarkEnum mark) {
		try {
			FileServices.writeText(markFilePath, mark.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
