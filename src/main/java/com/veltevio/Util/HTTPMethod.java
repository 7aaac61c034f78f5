/*
 * Performs HTTP calls and returns response bodies as strings. Plain GET and form POST go through
 * Apache HttpClient. The zlib variants inflate the response with decompress before UTF-8 decoding,
 * and postZlib also deflates its request body with compress. getBytes reads a whole stream into
 * memory for the zlib paths, and networkAvailable gates postZlib. get, post and postZlib print
 * errors and return null, while getZlib lets its errors propagate.
 */
package com.veltevio.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HTTPMethod {

	// ***************************************************************************
	// get http://
	public static String get(String url) {
		// Returns the body whatever the status code, with each line followed by the platform line
		// separator, so "a\r\nb" comes back as "a\nb\n" on Android. Any exception yields null.
		BufferedReader reader = null;
		String strData = null;

		try {
			StringBuffer sb = new StringBuffer("");
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			reader = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent()));

			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				sb.append(line + NL);
			}
			reader.close();
			strData = sb.toString();
		} catch (Exception e) {
			strData = null;
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return strData;
	}

	// ***************************************************************************
	// post http://
	public static String post(String url,
			List<NameValuePair> list) {
		BufferedReader reader = null;

		try {
			StringBuffer sb = new StringBuffer("");
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(url);
			// The name-value list is sent URL-encoded as the request body. As in get, the response
			// is rebuilt line by line, and any failure returns null.
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(list);
			request.setEntity(formEntity);
			HttpResponse response = client.execute(request);

			reader = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent()));
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				sb.append(line + NL);
			}
			reader.close();

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	// ***************************************************************************
	// get http://  +  Zlib
	public static String getZlib(String strUrl) throws Exception {
		URL url = new URL(strUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setRequestMethod("GET");

		// Only HTTP 200 is accepted and any other code throws. The 15-second limit applies to
		// connecting only.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new Exception("获取数据来源信息失败!");

		InputStream is = conn.getInputStream();
		// The whole body is buffered before inflating. If the body is not valid zlib, decompress
		// returns the raw bytes, which are then decoded as UTF-8 text.
		byte[] data = decompress(getBytes(is));
		is.close();
		conn.disconnect();
		String strData = new String(data, "UTF-8");
		return strData;
	}
	
	// ***************************************************************************
	// post http://  +  Zlib
	public static String postZlib(Context context, String url, String strData) throws Exception {
		String strPost = null;

		// Without an active network this returns null at once and sends no request.
		if (!networkAvailable(context))
			return strPost;

		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpPost httppost = new HttpPost(url);

			// The request body is the deflated bytes of strData in the platform default charset,
			// sent with an exact length of bgzip.length.
			byte[] bgzip = compress(strData.getBytes());
			InputStreamEntity reqEntity = new InputStreamEntity(
					new ByteArrayInputStream(bgzip),			
					bgzip.length);
			httppost.setEntity(reqEntity);

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity ety = response.getEntity();
			InputStream is = ety.getContent();
			byte[] data = decompress(getBytes(is));
			is.close();
			httpclient.getConnectionManager().shutdown();
			strPost = new String(data, "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strPost;
	}

	// ***************************************************************************
	public static byte[] compress(byte[] input) {
		byte[] buffer = input;
		Deflater compresser = new Deflater();
		compresser.reset();
		compresser.setInput(buffer);
		compresser.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
		try {
			byte[] buf = new byte[1024];
			while (!compresser.finished()) {
				int i = compresser.deflate(buf);
				bos.write(buf, 0, i);
			}
			buffer = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		compresser.end();

		return buffer;
	}

	// ***************************************************************************
	public static byte[] decompress(byte[] input) {
		byte[] buffer = input;
		Inflater decompresser = new Inflater();
		decompresser.reset();
		decompresser.setInput(buffer);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
		try {
			byte[] buf = new byte[1024];
			while (!decompresser.finished()) {
				int i = decompresser.inflate(buf);
				// A zero-byte result while more input or a dictionary is needed means the stream
				// is truncated or expects a preset dictionary. Throwing here stops the loop from
				// spinning forever, and the catch then returns the original input unchanged.
				if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
					throw new DataFormatException("incomplete zlib stream");
				bos.write(buf, 0, i);
			}
			buffer = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		decompresser.end();

		return buffer;
	}

	// ***************************************************************************
	public static byte[] getBytes(InputStream is) throws Exception {
		// Reads in 1024-byte chunks until the end of the stream and leaves the stream open, so
		// callers must close it.
		int len;
		byte[] data = new byte[1024];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		while ((len = is.read(data)) != -1) {
			bos.write(data, 0, len);
		}

		return bos.toByteArray();
	}

	// ***************************************************************************
	public static boolean networkAvailable(Context context) {
		// True only when an active network exists and reports itself available. Reading this needs
		// the ACCESS_NETWORK_STATE permission.
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();

		return (info != null && info.isAvailable());
	}
}
