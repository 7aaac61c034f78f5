/*
 * Turns a parsed server reply into a NetworkResponse for the given command. The reply counts as
 * success only when ParseUtil.getObjectFromJSON finds a non-null "promotion" object; otherwise the
 * status is failure and errorCode is NET_ERROR_NULL. The whole input object is stored as
 * response1, not just the promotion part, and getResult returns it.
 */
package com.evtetec.data;

import android.util.Log;

import org.json.JSONObject;

public class IAPPromoParse {
	private boolean isError = false;
	private NetworkResponse resp = new NetworkResponse();
	private int resultStatus;

	public IAPPromoParse(JSONObject jObject, int command) {
		
		resp.cmd = command;
	
		JSONObject jResponse = null;

		// Get promotion
		jResponse = ParseUtil.getObjectFromJSON(jObject, "promotion");
		if (jResponse == null) {
			Log.e("WMM", "*failure**** ");
			resultStatus = NetworkController.NET_RES_FAILURE;
			resp.errorCode = NetworkController.NET_ERROR_NULL;
			isError = true;
		} else {
			Log.i("WMM", "*success****promotion ");
		}
		
		resultStatus = isError ? NetworkController.NET_RES_FAILURE : NetworkController.NET_RES_SUCCESS;
		Log.d("WMM", "resultStatus: " + resultStatus);
		resp.responseStatus = resultStatus;
		resp.response1 = jObject;

	}
	
	public NetworkResponse getResult() {
		return resp;
	}
}
