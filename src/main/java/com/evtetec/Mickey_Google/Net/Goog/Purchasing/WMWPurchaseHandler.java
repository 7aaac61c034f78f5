/*
 * Connects the older in-app billing classes (BillingService, ResponseHandler, PurchaseObserver) to
 * the host BaseActivity's notify methods. The constructor binds a BillingService to the activity,
 * registers with ResponseHandler and asks whether billing is supported. The answer arrives in
 * onBillingSupported, which starts a restore unless the INITIALIZED preference is already true. A
 * purchase goes out through requestPurchase, and its reply arrives in onRequestPurchaseResponse,
 * where the first generic failure starts a restore and a later one is reported. The flags
 * isRestoreRequest and systemError are shared by the request methods and the callbacks, and they
 * decide how a PURCHASED state is reported.
 */
package com.evtetec.Mickey_Google.Net.Goog.Purchasing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.evtetec.GameApp.App.GlobalInfo.Constants;
import com.evtetec.GameApp.Net.IAPurchases.I_GlobalPurchaseHandler;
import com.evtetec.Mickey_Google.Net.Goog.Purchasing.BillingService.RequestPurchase;
import com.evtetec.Mickey_Google.Net.Goog.Purchasing.BillingService.RestoreTransactions;
import com.evtetec.Mickey_Google.Net.Goog.Purchasing.Consts.PurchaseState;
import com.evtetec.Mickey_Google.Net.Goog.Purchasing.Consts.ResponseCode;
import com.evtetec.common.BaseActivity;

public class WMWPurchaseHandler extends PurchaseObserver implements I_GlobalPurchaseHandler {
	
	/**
	 * Key in the activity's private preferences. A restore answered with RESULT_OK sets it to
	 * true, and a purchase response that counts as failed sets it back to false.
	 */
	public static final String INITIALIZED = "Google_IAP_Initialized_2";

	private static final String TAG = "WMW-G-IAP";

	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	private enum Managed {
		MANAGED, UNMANAGED
	}

	private static class CatalogEntry {
		public String sku;
		public String name;
		public Managed managed;

		public CatalogEntry(String sku, String name, Managed managed) {
			this.sku = sku;
			this.name = name;
			this.managed = managed;
		}
	}

	/**
	 * Only entry 0 is read, to seed mItemName and mSku; each requestPurchase overwrites mSku.
	 */
	private static final CatalogEntry[] CATALOG = new CatalogEntry[] { 
		new CatalogEntry(Constants.GOOGLE_IAP_CRANKY_SKU, "", Managed.MANAGED)
	};

	private String mPayloadContents = null;

	private BillingService mBillingService;

	private String mItemName = CATALOG[0].name;
	private String mSku = CATALOG[0].sku;
	private boolean mIsSupported = true;

	/**
	 * Set to true by requestItemData and requestRestore and to false by requestPurchase. It is
	 * passed to notifyPurchaseSuccess so the host can tell restored items from new ones.
	 */
	private boolean isRestoreRequest = false;
	private boolean willSendNotification = false; 
	
	/**
	 * Set by the first generic purchase failure. While it is set, a PURCHASED state is reported as
	 * a new purchase, even though the restore that failure started has set isRestoreRequest to
	 * true.
	 */
	private boolean systemError = false;
	private Activity mActivity;
	
	public WMWPurchaseHandler(Activity activity, Handler handler) {
		super(activity, handler);
		mActivity = activity;
		
		mBillingService = new BillingService();
		// The context is set before checkBillingSupported, and registration also happens first;
		// onBillingSupported receives the answer to that check.
		mBillingService.setContext(activity);
		ResponseHandler.register(this);

		mBillingService.checkBillingSupported();
	}
	
	/**
	 * Every request method calls this first, so the handler is registered again before any
	 * request.
	 */
	public void enabled()
	{
	    ResponseHandler.register(this);
	}
  
	public void disabled()
	{
	}
	
	public void cleanup()
	{
		mBillingService.unbind();
	}

	@Override
	public void onBillingSupported(boolean supported) {
		Log.i(TAG, "supported: " + supported);

		if (supported) {
			mIsSupported = true;
			willSendNotification = true;
			
			SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
			boolean isRestored = prefs.getBoolean(INITIALIZED, false);
			
			if(isRestored == false){
				systemError = false;
				willSendNotification = false;
				requestRestore();
			}
		} else {
			mIsSupported = true;
		}
			((BaseActivity)mActivity).notifyIAPAvailability(supported);
	}

	@Override
	public void onPurchaseStateChange(PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload) {
		Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " "
				+ purchaseState);

		if (developerPayload != null) {
			Log.i(TAG, "developerPayload: " + developerPayload);
		}

		// Only PURCHASED reaches the host; other states are only logged.
		if (purchaseState == PurchaseState.PURCHASED) {
			if(systemError == true){
				isRestoreRequest = false;
			}
			((BaseActivity)mActivity).notifyPurchaseSuccess(itemId, isRestoreRequest);
		}
	}

	@Override
	public void onRequestPurchaseResponse(RequestPurchase request,
			ResponseCode responseCode) {
		boolean failed = false;
		Log.d(TAG, request.mProductId + ": " + responseCode);
		if (responseCode == ResponseCode.RESULT_OK) {
			Log.i(TAG, "purchase was successfully sent to server");
			
			((BaseActivity)mActivity).notifyPurchaseSuccess(request.mProductId, isRestoreRequest);
		} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
			Log.i(TAG, "user cancelled purchase");
			
			((BaseActivity)mActivity).notifyPurchaseCancelled(request.mProductId);
		} else if (responseCode == ResponseCode.RESULT_ITEM_UNAVAILABLE || 
			responseCode == ResponseCode.RESULT_BILLING_UNAVAILABLE || 
			responseCode == ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
			
			Log.i(TAG, "purchase unavailable");
			
			failed = true;
			((BaseActivity)mActivity).notifyPurchaseFailed(request.mProductId);
		} else {
			Log.i(TAG, "purchase failed");
			
			// First failure triggers a restore; later failures are reported
			if(systemError == false){
				systemError = true;
				willSendNotification = false;
				requestRestore();
			} else {
				((BaseActivity)mActivity).notifyPurchaseFailed(request.mProductId);
			}
			failed = true;
		}
		
		// Every failed branch clears INITIALIZED, so a later billing-supported callback will
		// restore again; commit writes the change synchronously.
		if(failed){
			SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(INITIALIZED, false);
			editor.commit();
		}
	}

	@Override
	public void onRestoreTransactionsResponse(RestoreTransactions request,
			ResponseCode responseCode) {
		if (responseCode == ResponseCode.RESULT_OK) {
			Log.d(TAG, "completed RestoreTransactions request");
			// Update the shared preferences so that we don't perform
			// a RestoreTransactions again.
			SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(INITIALIZED, true);
			editor.commit();
		} else {
			Log.d(TAG, "RestoreTransactions error: " + responseCode);
			((BaseActivity)mActivity).notifyPurchaseFailed(mSku);
		}
		// Runs after both success and error, so a finished restore always turns notifications back
		// on.
		willSendNotification = true;
	}

	/**
	 * Sends no request: it only marks later purchase states as restores and logs the current item.
	 */
	public void requestItemData() {
		enabled();
		
		if (!mIsSupported) {
			((BaseActivity)mActivity).notifyIAPAvailability(mIsSupported);
			Log.i(TAG, "IAP is not supported");
			return;
		}

		isRestoreRequest = true;
		Log.d(TAG, "item data: " + mItemName + " sku: " + mSku);
	}
	
	public void requestPurchase(String itemID){
		enabled();
		
		// Assigned before the support check, so even a refused request changes the SKU that later
		// failure notices name.
		mSku = itemID;
		
		if (!mIsSupported) {
			((BaseActivity)mActivity).notifyIAPAvailability(mIsSupported);
			Log.i(TAG, "IAP is not supported");
			return;
		}

		// Clearing systemError lets the first failure of this new purchase start a restore again.
		systemError = false;
		isRestoreRequest = false;
		Log.d(TAG, "buying: " + mItemName + " sku: " + mSku);
		mBillingService.requestPurchase(mSku, mPayloadContents);
	}

	public void requestRestore(){
		enabled();
		
		if (!mIsSupported) {
			((BaseActivity)mActivity).notifyIAPAvailability(mIsSupported);
			Log.i(TAG, "IAP is not supported");
			return;
		}

		isRestoreRequest = true;
		Log.d(TAG, "restoring...");
		mBillingService.restoreTransactions();
	}	
	
	public void requestItemInfo(String itemID, String itemName)
	{
		enabled();
		
		if (!mIsSupported) {
			((BaseActivity)mActivity).notifyProductInfoFailed(itemID);
			Log.i(TAG, "IAP is not supported");
			return;
		}
		
		Log.d(TAG, "requesting item info: " + itemName);
		// Only these two names, matched case-insensitively, start a purchase; for example
		// "CrankyPack01" calls requestPurchase(itemID). Any other name gets empty product info.
		if(itemName.equalsIgnoreCase("crankypack01") || itemName.equalsIgnoreCase("mysteryduck01")){
			requestPurchase(itemID);
		} else {
			((BaseActivity)mActivity).notifyProductInfo(itemID, "", "");
		}
	}
	

	/**
	 * Reports failure for whatever SKU mSku holds when the runnable runs.
	 */
	private Runnable timerNotify = new Runnable()	{
		public void run() 	{
			Log.i("WMP", "timerNotify notifyPurchaseFailed: " + mSku);
			
			((BaseActivity)mActivity).notifyPurchaseFailed(mSku);
		}
	};

	
	/**
	 * The GPH_ methods forward to the request methods above; a purchase update becomes a restore,
	 * and the remaining GPH_ methods do nothing.
	 */
	public void GPH_RequestPurchase( String itemID )
	{
		requestPurchase(itemID);
	}
	
	public void GPH_RequestAvailability()
	{
	}

	public void GPH_RequestPurchaseUpdate()
	{
		requestRestore();
	}
	
	public void GPH_RequestIAPProductInfo( String itemID, String itemName )
	{
		Log.i("WMM", "GPH_RequestIAPProductInfo - itemID: " + itemID + ", itemName: " + itemName);
		
		requestItemInfo(itemID, itemName);
	}

	public void GPH_Activate_appResume()
	{
	}

	public void GPH_Suspend_appPause()
	{
	}
}
