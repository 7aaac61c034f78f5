package com.cyledor.util;

/**
 * Handed in by the game that opens PurchaseList: goPay with the chosen pay type, or notPay.
 */
public interface IPurchaseListCallBack {
	void goPay(String itemID, int payType);

	void notPay(String itemID);
}
