/*
 * Lazily created singleton over one private SharedPreferences file that stores a config version
 * and a cmcc MM purchase status as ints. Only the Context from the first call is kept, and later
 * calls ignore their argument.
 */
package com.cyledor.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceInfoUtil implements Configuration
{

	private static PreferenceInfoUtil sInstance = null;

	public static final String CONFIG_VERSION = "config_version";
	public static final String CMCC_MM_PURCHASE_STATUE = "cmcc_mm_purchase_statue";

	private static Context mContext = null;
	private static SharedPreferences sp = null;

	public static PreferenceInfoUtil sharePreferenceInfoUtil(Context context)
	{
		if (sInstance == null)
		{
			mContext = context;
			sInstance = new PreferenceInfoUtil();
			sp = mContext.getSharedPreferences("SL2923GLXLAKJG2",
							Context.MODE_PRIVATE);
		}
		return sInstance;
	}

	public void saveConfigruationVersion(int version)
	{
		// commit() writes synchronously before returning.
		sp.edit().putInt(CONFIG_VERSION, version).commit();
	}

	public int getConfigruationVersion()
	{
		// Returns 0 when no version was ever saved.
		return sp.getInt(CONFIG_VERSION, 0);
	}
	
	public void setCmccMMPurchase(int cmcc_mm_purchase_statue){
		sp.edit().putInt(CMCC_MM_PURCHASE_STATUE, cmcc_mm_purchase_statue)
				.commit();
	}
	
	public int getCmccMMPurchase(){
		// Returns 5 when no status was ever stored.
		return sp.getInt(CMCC_MM_PURCHASE_STATUE, 5);
	}

}
