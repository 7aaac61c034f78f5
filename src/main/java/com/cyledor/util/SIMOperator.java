/*
 * Maps the SIM operator code reported by TelephonyManager to the integer code that PurchaseList
 * uses to pick a purchase view and to pay.
 */
package com.cyledor.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 
 * 获得SIM信息
 * 
 */
public class SIMOperator implements Configuration {
	private static final String OPERATOR_CHINANET = "46003";
	private static final String OPERATOR_CMCC1 = "46000";
	private static final String OPERATOR_CMCC2 = "46002";
	private static final String OPERATOR_UNICOM = "46001";

	public static int getSIMOperator(Context context) {
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// 获取sim卡的运营商
		String operator = tel.getSimOperator();
		int payment = 0;
		// A null or empty code gives -1. The code 46001 gives 3, 46000 or 46002 give 1, 46003
		// gives 2, and any other code gives -2, so 0 is never returned.
		if (operator != null && !operator.equals("")) {
			if (operator.equals(OPERATOR_UNICOM)) {
				payment = 3;
			} else if (operator.equals(OPERATOR_CMCC1) || operator.equals(OPERATOR_CMCC2)) {
				payment = 1;
			} else if (operator.equals(OPERATOR_CHINANET)) {
				payment = 2;
			} else {
				// unknown operator
				payment = -2;
			}
		} else {
			// no SIM card
			payment = -1;
		}

		return payment;
	}
}
