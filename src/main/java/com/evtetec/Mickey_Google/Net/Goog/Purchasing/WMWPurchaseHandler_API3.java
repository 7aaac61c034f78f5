/*
 * Runs purchases through IabHelper on the version-3 in-app billing service and reports the results
 * to the host BaseActivity. The constructor creates the helper and starts its setup, which runs
 * asynchronously. requestPurchase launches the purchase flow, and mPurchaseFinishedListener
 * receives its result. requestRestore queries the inventory, and mGotInventoryListener reports
 * success when that inventory holds mSku. Both listeners read mSku and isRestoreRequest as the
 * latest request left them, so every notification names the last requested SKU rather than the SKU
 * the store returned.
 */
package com.evtetec.Mickey_Google.Net.Goog.Purchasing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.evtetec.GameApp.App.GlobalInfo.Constants;
import com.evtetec.GameApp.Net.IAPurchases.I_GlobalPurchaseHandler;
import com.evtetec.Mickey_Google.Net.Goog.Purchasing.util.IabHelper;
import com.evtetec.Mickey_Google.Net.Goog.Purchasing.util.IabResult;
import com.evtetec.Mickey_Google.Net.Goog.Purchasing.util.Inventory;
import com.evtetec.Mickey_Google.Net.Goog.Purchasing.util.Purchase;
import com.evtetec.common.BaseActivity;

public class WMWPurchaseHandler_API3 implements I_GlobalPurchaseHandler {

	public static final String INITIALIZED = "Google_IAP_Initialized_3";

	private static final String TAG = "WMW-G-IAP";

	private enum Managed {
		MANAGED, UNMANAGED
	}

	/**
	 * Holds one catalog item: its SKU, a name and whether it is managed.
	 */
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
	
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	/**
	 * Only entry 0 is read, for mItemName; mSku starts from its own literal.
	 */
	private static final CatalogEntry[] CATALOG = new CatalogEntry[] { 
		new CatalogEntry(Constants.GOOGLE_IAP_CRANKY_SKU, "", Managed.MANAGED)
	};

	private String mPayloadContents = null;

	private String mItemName = CATALOG[0].name;
	private String mSku = "com.evtetec.wmmickey.goo.2207589.unlock1";
	private boolean mIsSupported = true;

	/**
	 * Set to true by requestRestore and to false by requestPurchase, and passed to
	 * notifyPurchaseSuccess by both listeners.
	 */
	private boolean isRestoreRequest = false;
	private boolean willSendNotification = false; 
	
	private Activity mActivity;
	IabHelper mHelper;
	IInAppBillingService mService;

	/**
	 * Keeps mService in step with the binding: it is set from the binder on connect and set to
	 * null on disconnect.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
	
	// Callback for when an inventory query is finished
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    // A failed query is only logged, and the host hears nothing. After a successful query,
	    // success is reported only when the inventory holds a purchase for mSku that passes
	    // verification; if there is none, nothing is reported.
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        Log.d(TAG, "Query inventory finished.");
	        if (result.isFailure()) {
	            complain("Failed to query inventory: " + result);
	            return;
	        }

	        Log.d(TAG, "Query inventory was successful.");
	        
	        Purchase premiumPurchase = inventory.getPurchase(mSku);
	        boolean mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
	        
	        if(mIsPremium){
	        	((BaseActivity)mActivity).notifyPurchaseSuccess(mSku, isRestoreRequest);
	        }
	        
	        Log.d(TAG, "Initial inventory query finished;");
	    }
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    // Failure, failed verification and a SKU other than mSku each report failure for mSku.
	    // Only a matching SKU reports success, flagged with the current isRestoreRequest.
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    {
	        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
	        if (result.isFailure()) {
	            complain("Error purchasing: " + result);
	            ((BaseActivity)mActivity).notifyPurchaseFailed(mSku);
	            return;
	        }
	        if (!verifyDeveloperPayload(purchase)) {
	            complain("Error purchasing. Authenticity verification failed.");
	            ((BaseActivity)mActivity).notifyPurchaseFailed(mSku);
	            return;
	        }

	        if (purchase.getSku().equals(mSku)) {
	            Log.d(TAG, "Purchase successful: " + mSku);
	            ((BaseActivity)mActivity).notifyPurchaseSuccess(mSku, isRestoreRequest);
	            
	            
	        } else {
	        	((BaseActivity)mActivity).notifyPurchaseFailed(mSku);
	        }

	    }
	};

	/**
	 * Reports failure for the SKU mSku holds when the runnable runs.
	 */
	private Runnable timerNotify = new Runnable()	{
		public void run() 	{
			Log.i("WMP", "timerNotify notifyPurchaseFailed: " + mSku);
			
			((BaseActivity)mActivity).notifyPurchaseFailed(mSku);
		}
	};

	/**
	 * The handler argument is not used; the activity is kept for the purchase flow and for
	 * notifications.
	 */
	public WMWPurchaseHandler_API3(Activity activity, Handler handler) {
		
		mActivity = activity;
		
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAglCaTNtbaVS5/vG/ppB3bbsxqsBZYX07CpgAOPsOch7K51wx9PoFc/agaRRiKexdRny65xMww0w7ee6rVvyOwBgYEcZvIVL4lAaf9InSnMyiOTcBpJFN06N53FSvK4QMRdKVs24T1HpNkwDBXHVQmd4vJ7anVSNOlKkLIVOyPQfKy7cI0EYlzMrlcG3pPEfCf3QUhsa7oH2vJgC3FBTNMMGlXwkqgsnJSQhyhb0PZh9A0KgkHp2xEqGaU80pt6xAAvakvV+WHKKrJrffDiAsNfm6P68vre9NuUzhMpPdpfXcT4o6NHLcEgHAXZGdvR5tawjN5XfF+dexBEWlJbc3zQIDAQAB";
	 
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
 
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
 
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // setupFinished receives the result later. A setup failure only goes to complain, and the
        // host is not notified.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
           public void onIabSetupFinished(IabResult result) {
               Log.d(TAG, "Setup finished.");
 
               if (!result.isSuccess()) {
                   complain("Problem setting up in-app billing: " + result);
                   mIsSupported = true;
                   return;
               }
               
               Log.d(TAG, "Setup successful. Querying purchase.");
           }
        });
	}

	public void enabled()
	{
	}
  
	public void disabled()
	{
	}
	
	public void cleanup()
	{
	}
	
	
	/** Accepts every purchase; the developer payload is read but not checked. */
	boolean verifyDeveloperPayload(Purchase p) {
	    String payload = p.getDeveloperPayload();

	    return true;
	}
	
	/**
	 * Logs at error level with a fixed prefix; it does not notify the host.
	 */
	void complain(String message){
      Log.e(TAG, "**** IAP Error: " + message);
	}
	
	public void requestPurchase(String itemID){
		enabled();
		
		// Assigned before the support check, so later listener notices name this SKU even if the
		// request is refused.
		mSku = itemID;
		
		if (!mIsSupported) {
			((BaseActivity)mActivity).notifyIAPAvailability(mIsSupported);
			Log.i(TAG, "IAP is not supported");
			return;
		}

		isRestoreRequest = false;
		Log.d(TAG, "buying: " + mItemName + " sku: " + mSku);
		
		// The purchase goes out with an empty developer payload, and verifyDeveloperPayload does
		// not check it.
		String payload = "";
        mHelper.launchPurchaseFlow(mActivity, mSku, RC_REQUEST, 
                mPurchaseFinishedListener, payload);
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
		// The result arrives in mGotInventoryListener, which reports it as a restore because
		// isRestoreRequest was set just above.
		mHelper.queryInventoryAsync(mGotInventoryListener);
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
		// Any item-info request launches a purchase flow for itemID; itemName is only logged.
		requestPurchase(itemID);

	}

	
	public void GPH_RequestPurchase( String itemID )
	{
		requestPurchase(itemID);
	}
	
	public void GPH_RequestAvailability()
	{
	}

	public void GPH_RequestPurchaseUpdate()
	{
		// A purchase update is handled as a restore, which is an inventory query.
		requestRestore();
	}
	
	public void GPH_RequestIAPProductInfo( String itemID, String itemName )
	{
		Log.i("WMM", "GPH_RequestIAPProductInfo - itemID: " + itemID + ", itemName: " + itemName);
		
		requestItemInfo(itemID, itemName);
	}

	public void GPH_Activate_appResume()
	{
		// Each resume runs an inventory query, so an owned mSku is reported again as a restore.
		requestRestore();
	}

	public void GPH_Suspend_appPause()
	{
	}
}
