/*
 * Fetches a URL with Apache HttpClient and parses the UTF-8 body as a JSONObject. getJSON calls
 * getRequest, which builds a default client and returns the body through retrieveInputStream only
 * for HTTP 200.
 */
package com.veltevio.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class JSONUtil {

	public static JSONObject getJSON(String url) throws Exception{
		JSONObject json = new JSONObject(getRequest(url));
		return json;
	}
	
	public static String getRequest(String url) throws Exception {
		HttpParams params = new BasicHttpParams();
		HttpClient client = new DefaultHttpClient(params);
		return getRequest(url, client);
	}

	private static String getRequest(String url, HttpClient client) throws Exception{
		String result = null;
		HttpGet getMethod = new HttpGet(url);
		HttpResponse httpResponse = client.execute(getMethod);
		// Any other status leaves result null, and getJSON passes that null straight to the
		// JSONObject constructor.
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			result = retrieveInputStream(httpResponse.getEntity());
		}
		return result;
	}

	private static String retrieveInputStream(HttpEntity httpEntity) throws Exception{
		StringBuffer stringBuffer = new StringBuffer();
		InputStreamReader inputStreamReader = new InputStreamReader(
				httpEntity.getContent(),
				"UTF-8");
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line = null;
		// Lines are rejoined with "\n". Each line, and the whole buffer read so far, is also
		// printed to standard output.
		while ((line = bufferedReader.readLine()) != null) {
			System.out.println("line "+line);
			stringBuffer.append(line + "\n");
			System.out.println(stringBuffer);
		}

		// Closing the buffered reader also closes the wrapped reader and the entity stream.
		try {
			inputStreamReader.close();
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stringBuffer.toString();
	}
}
