package com.cyledor.util;

import android.os.SystemClock;

/**
 * Drops a tap that follows the last accepted one by less than INTERVAL.
 */
public class ButtonClickCheck {
	private static final long INTERVAL = 500;
	private static long lastClickTime;

	public static boolean isFastDoubleClick() {
		long time = SystemClock.elapsedRealtime();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
