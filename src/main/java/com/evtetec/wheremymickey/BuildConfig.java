package com.evtetec.wheremymickey;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
