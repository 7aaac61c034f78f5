/*
 * Static file and URL helpers: reading a whole file into a string, copying or moving a file into a
 * target directory under its own name, and building two request URLs that are logged before being
 * returned. file2String and copy catch exceptions, print them and return an empty string or false,
 * while both Move overloads report failure only through renameTo's result.
 */
package com.cyledor.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class FlamingoUtil implements Configuration{
	
	/**
	 * Reads characters in 1024-char chunks into a StringWriter, and a null or blank encoding falls
	 * back to the platform default charset. A missing file or unknown encoding name returns "",
	 * the same value an empty file gives.
	 */
	public static String file2String(File file, String encoding) {
		InputStreamReader reader = null;
		StringWriter writer = new StringWriter();
		try {
			if (encoding == null || "".equals(encoding.trim())) {
				reader = new InputStreamReader(new FileInputStream(file));
			} else {
				reader = new InputStreamReader(new FileInputStream(file), encoding);
			}
			char[] buffer = new char[1024];
			int n = 0;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// The finally block runs on the error path too, so the reader is closed before "" is
			// returned.
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return writer.toString();
	}
	/**
	 * Copies oldfile into the directory newPath, keeping its name.
	 */
	public static boolean copy(File oldfile, String newPath) {
		try {
			boolean isok = false;             
			int byteread = 0;                
			if (oldfile.exists()) {
			InputStream inStream = new FileInputStream(oldfile);
			// For example, newPath "/sdcard/out" and source "a.png" give "/sdcard/out/a.png".
			// newPath must be an existing directory, and a file already there is overwritten.
			String newFileString = newPath + "/" + oldfile.getName();
			FileOutputStream fs = new FileOutputStream(newFileString);                 
			byte[] buffer = new byte[1444];                
			while ( (byteread = inStream.read(buffer)) != -1) {                  
			fs.write(buffer, 0, byteread);                
			}            
			inStream.close(); 
			fs.close();
			isok=true;
			}  
			// False when oldfile does not exist; an exception during the copy is caught below and
			// also returns false.
			return isok;
		} catch (Exception e) {
			e.printStackTrace();  
			return false;
		}
	}
	
	/**
	 * Moves oldPath into the directory newPath, keeping its name, by renaming it. The result is
	 * exactly renameTo's boolean.
	 */
	public static boolean Move(String oldPath, String newPath) {
		boolean isok = false;
		File file = new File(oldPath);
		File mFile = new File(newPath);
		boolean result = file.renameTo(new File(mFile, file.getName()));
		if(result){
			isok=true;
		}
		return isok;
		
	}
	/**
	 * Same as the String overload, but takes the source as a File.
	 */
	public static boolean Move(File file, String newPath) {

		boolean isok = false;
		File mFile = new File(newPath);
		boolean result = file.renameTo(new File(mFile, file.getName()));
		if(result){
			isok=true;
		}
		return isok;
	}
	/**
	 * localchannal is inserted into the query exactly as given, with no encoding.
	 */
	public static String getAreaUrl(String localchannal){
		final String strAreaUrl = "http://geo.example/json/appid=YOUR_APP_ID&channal=" + localchannal
				+ "&mobile=";
		LogUtil.log("the myareaurl  is  "+strAreaUrl);
		return  strAreaUrl;

	}
	/**
	 * Adds channel, the SDK's versionName, mac and configversion as query parameters, inserted as
	 * given, and asks for the txt file format.
	 */
	public static String getCmccAreaUrl(String localchannal, String localMac, String configversion){
		final String strCmccAreaUrl = "http://gameconfig.example/bydr/?gameconfig/getConfig/appid=YOUR_APP_ID" + 
		"&channel=" + localchannal + "&version="+ CyleDorSDK.versionName + "&mac=" + localMac + "&file=txt" +"&configversion=" + configversion;
		Log.d("cyledor_wmw", "the getcmcc url is "+strCmccAreaUrl);
		return  strCmccAreaUrl;

		}
	
}
