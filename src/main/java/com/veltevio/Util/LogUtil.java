/*
 * Writes debug-level log messages only when Constant.ISDEBUG is true, and uses a fixed default tag
 * for the one-argument form.
 */
package com.veltevio.Util;

import android.util.Log;

import com.veltevio.Constant.Constant;

public class LogUtil {
	
	public static void log(String tag, String contents){
		if(Constant.ISDEBUG){
			Log.d(tag, contents);
		}
	}

	public static void log(String contents){
		log("cyledor_wmw", contents);
	}
}
