/*
 * Derives hex MD5 strings for two uses. The first is a device id from the Wi-Fi MAC address,
 * cached after the first non-null read. The second is a set of 8-character request signs built
 * from upload parameters plus a key that is the MD5 of path followed by appid.
 */
package com.veltevio.Util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.security.MessageDigest;

public class MD5Encryption {
	public final static String TAG = "MD5Encryption";
	private static String _MacAddressString = null;

	/**
	 * Keeps the first 8 of the 32 lowercase hex characters.
	 */
	public static String genSignAt8(String inStr) {
		String strMd5 = getMd5String(inStr);
		return strMd5.substring(0, 8);
	}

	/*
	 * @biref用wifi地址的MD5作为每个手机的唯一的ID
	 */
	public static String getUid(Context context) {
		// The MAC is cached only when the read returned non-null. A null MAC makes getMd5String
		// return "" and is read again on the next call.
		if (_MacAddressString != null) {
			return getMd5String(_MacAddressString);
		}

		WifiManager wifiMan = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiMan.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
			LogUtil.log("MD5", "wifi已经关闭，重新启动wifi");
			wifiMan.setWifiEnabled(true);
			wifiMan.setWifiEnabled(false);
		}
		
		WifiInfo conn = wifiMan.getConnectionInfo();
		if (conn.getMacAddress() == null) {
			LogUtil.log("MD5", "获取mac地址失败");
		}
		_MacAddressString = conn.getMacAddress() ;

		return getMd5String(_MacAddressString);
	}

	/*
	 * @biref用对上传函数的参数的MD5当作密钥进行MD5的前8位作为返回的sign
	 */
	public static String getUploadSign(String appid, String path, String unlockitem, 
								 String uid) {
		// The field order, labels and "|" separators must stay exactly as written, since any
		// change gives a different sign. The two methods below use the same pattern with their own
		// field sets.
		String secretkey = getMd5String(path + appid);
		String MD_sign = "appid:" + appid + 
						 "|path:" + path + 
						 "|uid:" +uid  +
						 "|unlockitem:" + unlockitem + 
						 "|" +secretkey;
		LogUtil.log(TAG, MD_sign);
		String Sign = genSignAt8(MD_sign);
		return Sign;
	}
	
	public static String getUpdateSign(String appid, String path, String uid) {
		String secretkey = getMd5String(path + appid);
		String MD_sign = "appid:" + appid + 
						 "|path:" + path + 
						 "|uid:" + uid + 
						 "|" +secretkey;
		LogUtil.log(TAG, MD_sign);
		String Sign = genSignAt8(MD_sign);
		return Sign;
	}
	
	public static String getUpdateSuccessSign(String appid, String path, String uid,
			 String ustatus) {
		String secretkey = getMd5String(path + appid);
		String MD_sign = "appid:" + appid + 
						 "|path:" + path + 
						 "|uid:" + uid + 
						 "|ustatus:" + ustatus + 
						 "|" +secretkey;
		LogUtil.log(TAG, MD_sign);
		String Sign = genSignAt8(MD_sign);
		return Sign;
	}
	
	/*
	 * @brif获取字符串的MD5
	 */
	public static String getMd5String(String input) {
		
		byte[] byteArray;
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			if(messageDigest == null){
				LogUtil.log("MD5", "获取md5实例失败，正在重试");
				return getMd5String(input);
			}
			messageDigest.update(input.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including one from a null input, makes the result an empty string.
			return "";
		}

		byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) {
			// Pads single-digit bytes with a leading zero so that every byte gives two hex
			// characters; for example, 0x0a becomes "0a" rather than "a", keeping the result at 32
			// characters.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}

		return md5StrBuff.toString();
	}
}
