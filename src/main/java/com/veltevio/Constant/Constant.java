/*
 * Holds the mutable server settings and URL fragments that MainGeneralState joins into request
 * URLs, plus the local database directory and a debug flag. HOST starts equal to FORMHOST, and
 * setHOST can replace it.
 */
package com.veltevio.Constant;

import android.os.Environment;

public class Constant {
	public static String HOST = "http://stats.service.example/";
	public static String TESTHOST = "http://203.0.113.46/test/www/";
	public static String FORMHOST = "http://stats.service.example/";
	public static String UPLOAD = "?P2/asta/";
	public static String UPDATE = "?P2/ast/";
	public static String PATH = "path=";
	public static String APPID = "appid=";
	public static String UID = "uid=";
	public static String SIGN = "sign=";
	public static String UNLOCKITEM = "unlockitem=";
	/**
	 * Computed once, when the class loads, from the external storage root.
	 */
	public static String DBDIR = Environment.getExternalStorageDirectory()+"/.Flamingo/user/";
	public static boolean ISDEBUG = false;
	public static String getHOST() {
		return HOST;
	}
	public static void setHOST(String host) {
		HOST = host;
	}
	
	public static boolean isISDEBUG() {
		return ISDEBUG;
	}
	public static void setISDEBUG(boolean isDebug) {
		ISDEBUG = isDebug;
	}
	
	
	
}
