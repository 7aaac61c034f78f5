package com.cyledor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Shows the text of each message made by makeMessage as a Toast.
 */
public class HandlerUtilForToast extends Handler {
	private Context context;

	public HandlerUtilForToast(Context context) {
		super(context.getMainLooper());
		this.context = context;
	}

	public static Message makeMessage(String text) {
		Message msg = new Message();
		msg.obj = text;
		return msg;
	}

	@Override
	public void handleMessage(Message msg) {
		Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
	}
}
