/*
 * Keeps the "doof" set of downloadable content under external storage in step with a server
 * catalog through DMOAssetManager, and reports availability, progress, completion and failure to
 * the owning BaseActivity. initializeAMPS builds a manager, restores the saved local catalog and,
 * if the network is reachable, requests the server catalog with this object as delegate. The
 * library answers through assetManagerServerListDidFinishLoading or
 * assetManagerServerListDidFailWithError. On success each server asset is compared with the local
 * catalog, a download is started for each new, newer or undownloaded asset, and the catalog is
 * saved. The download callbacks count completions down to zero to signal the end, while
 * ampsOnProcessing and ampsErrorFound guard against overlapping runs and drive retries from
 * onResumeAMPS.
 */
package com.evtetec.common;

import android.os.Environment;
import android.util.Log;

import com.dmo.ampslib.DMOAsset;
import com.dmo.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.dmo.ampslib.DMOAssetManager;
import com.dmo.ampslib.DMOAssetManagerDelegateProtocol;

import java.io.IOException;
import java.util.List;

public class DoofAssetAMPSManager implements DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol {

	/**
	 * Replaced on every initializeAMPS attempt; all callbacks read this field, so they act on the
	 * latest manager.
	 */
	private DMOAssetManager dam;
	private BaseActivity mBaseActivity;
	/**
	 * Resolved against docsDir; read at start, rewritten after the server scan and after each
	 * completed download.
	 */
	private String catalogFileName = "localAmpsCatalog.catalog";
	/**
	 * Passed to the catalog request; true when no saved catalog could be restored.
	 */
	private boolean buildCatalog  = true;
	/**
	 * Number of downloads started in the latest scan; onAssetDownloadComplete counts it down.
	 */
	private int totalNumberOfDownloads;
	/**
	 * Set once any download is started and never cleared in this class.
	 */
	private boolean  hasAssetsToDownload = false;
	private boolean ampsErrorFound = false;
	private boolean ampsOnProcessing = false;
	/**
	 * Stays "/" unless the BaseActivity constructor replaces it.
	 */
	public String docsDir  = "/";
	
	/**
	 * These six values, in this order, are the DMOAssetManager constructor arguments that select
	 * which catalog is fetched.
	 */
	private String appName = "wheresmyperry-doofiap";
	private String locale = "ge";
	private String quality = "HQ";
	private String appVersion = "1.0";
	private String device = "android";
	private String screenSize = "0480x0800";
	
	private String TAG           = "WMP-DOOF-AMPS";
	private String AMPS_TIMESTAMP_LAST_UPDATED = "AMPS_TIMESTAMP_LAST_UPDATED";
	/**
	 * Keeps the Content folder from being registered twice when initializeAMPS is retried.
	 */
	private boolean didFilePathSetup = false;
	/**
	 * Last whole percent passed on, so repeated updates within the same percent are dropped.
	 */
	int oldPercent = 0;
	
	/**
	 * Leaves mBaseActivity null and docsDir at "/", so every path that notifies the activity
	 * depends on the other constructor.
	 */
	public DoofAssetAMPSManager() {}
  
    public DoofAssetAMPSManager(BaseActivity baseActivity){
    	mBaseActivity = baseActivity;
    	docsDir = Environment.getExternalStorageDirectory() + "/Android/data/"+mBaseActivity.getPackageName()+"/amps/doof/";
    }
    
    public void requestAMPSDownloadAvailable(){
    	mBaseActivity.notifyAMPSAvailability(hasAssetsToDownload);
    }
    
    /**
     * Retries only after an attempt ended in error; a pending or successful run is left alone.
     */
    public void onResumeAMPS(){
    	if(ampsErrorFound){
    		Log.i("WMP", "initializeAMPS DOOF CALLED");
    		initializeAMPS();
    	}
    }
    
    public void onSuspendAMPS(){}
    

	public void initializeAMPS(){		
		 try{
			 Log.i("WMP", "ampsOnProcessing: "+ampsOnProcessing);
			 Log.i("WMP", "ampsErrorFound: "+ampsErrorFound);
			 // ampsOnProcessing blocks a second manager while a catalog fetch is pending. It is
			 // cleared when the server list arrives. When the network is unreachable, the fetch
			 // fails or an exception is caught, ampsErrorFound is set too, so onResumeAMPS retries.
			 if(!ampsOnProcessing){
				ampsOnProcessing = true;
				ampsErrorFound = false;
				
			   	// A new manager per attempt: wifi-only off, staging server off, one concurrent
			   	// download.
			   	dam = new DMOAssetManager(docsDir,appName, locale, quality,appVersion, device, screenSize);
				dam.setNetworkUseWifiOnly(false);
				dam.useStagingServer(false);
				dam.setMaxConcurrentDownloads(1);
				
				if(!didFilePathSetup){
					mBaseActivity.notifyAddFilePathToFileManager(docsDir + "Content");
					didFilePathSetup = true;
				}
				
				try{
					// A successful restore means a local catalog exists, so the server catalog is
					// not built from scratch; an unreadable file sets buildCatalog to true.
					dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);
					buildCatalog = false;
				}catch(IOException e){
					e.printStackTrace();
					buildCatalog = true;
				}
			
				
				Log.i(this.getClass().getSimpleName(), "Network Reachable: "+dam.isNetworkReachable( mBaseActivity.getApplicationContext() ) );

				// The result arrives through the delegate callbacks, and ampsOnProcessing stays
				// true until one of them runs.
				if(dam.isNetworkReachable(mBaseActivity.getApplicationContext())){
					dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, this);
				} else {
					ampsOnProcessing = false;
					ampsErrorFound = true;
				}
				
			}
		}catch(Exception e){
			// Any runtime failure becomes an error state that onResumeAMPS retries.
			e.printStackTrace();
			ampsOnProcessing = false;
			ampsErrorFound = true;
		}
		
	}

	/**
	 * Example: server lists A (local, same version, downloaded), B (newer on server) and C (not
	 * local); C is added to the local catalog, B and C start downloading and the count ends at 2.
	 */
	@Override
	public void assetManagerServerListDidFinishLoading() {
		Log.i("", "Serverlist finished loading.");
		
		// Reset so the count covers only this scan.
		totalNumberOfDownloads = 0;
		List<DMOAsset> serverAssetCat;
		try {
			serverAssetCat = dam.getServerAssetCatalog();
		
		
		Log.d("","sever catalog size: "+serverAssetCat.size());
		Log.d(TAG,"sever catalog size: "+serverAssetCat.size());
		boolean downloadAssets = false;
		// Cleared before the loop, so a new initializeAMPS can run while downloads are still
		// going.
		ampsOnProcessing = false;
		for (int i =0; i<serverAssetCat.size(); i++) {
			DMOAsset serverFetchedAsset = serverAssetCat.get(i);
			// Each asset has its own try, so one failing entry does not stop the rest.
			try{
				Log.d(TAG, "[server asset] assetNAme: "+serverFetchedAsset.getAssetName()+" fileName: "+serverFetchedAsset.getFileName()+" isArchive: "+serverFetchedAsset.isArchive());
				DMOAsset localFetchedAsset = (DMOAsset) dam.getCurrentLocalAssetCatalog().get(serverFetchedAsset.getAssetName());
				if (localFetchedAsset != null){
					
					Log.i(TAG,"localAsset version: "+localFetchedAsset.getAssetVersion());
					Log.i(TAG,"serverAsset version: "+serverFetchedAsset.getAssetVersion());
					
					if (dam.serverHasNewerVersionForAssetNamed(serverFetchedAsset.getAssetName()))
						Log.d(TAG, "serverHasNewerVersionForAssetNamed");
					if (!localFetchedAsset.isDownloaded())
						Log.d(TAG, "!isDownloaded");
					Log.i(TAG,"localAsset: " + localFetchedAsset.getFileName() + " isDownloaded: " + localFetchedAsset.isDownloaded() );
				
					// Recomputed for every asset found locally; it is the only input to the
					// download decision below.
					downloadAssets = dam.serverHasNewerVersionForAssetNamed(serverFetchedAsset.getAssetName()) || !localFetchedAsset.isDownloaded();
					
				} else {
					// We should have an easy 'set' method on the AssetManager
					dam.getCurrentLocalAssetCatalog().put(serverFetchedAsset.getAssetName(), serverFetchedAsset);
					Log.d(TAG,"[No local asset found]  assetName: "+serverFetchedAsset.getAssetName()+" fileName: "+serverFetchedAsset.getFileName()+" version: "+serverFetchedAsset.getAssetVersion()+" ADDED!!");
					downloadAssets = true;
				}
				
				if (downloadAssets) {
					hasAssetsToDownload = true;
					totalNumberOfDownloads ++;
					dam.resumeDownloadingAssets(serverFetchedAsset, this);;
					Log.d(TAG, "Kick off downloading: "+ serverFetchedAsset.getAssetName());
				}
				
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// Saved after the loop so entries added for new assets persist; an IOException from this
		// or from getServerAssetCatalog skips to the log and leaves buildCatalog unchanged.
		dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
		buildCatalog = false;
		} catch (IOException e) {
			
			Log.e("", "Cannot save to: "+docsDir + catalogFileName);
		}
	}

	@Override
	public void assetManagerServerListDidFailWithError(Throwable error) {
		System.out.println("Serverlist finished failed.");
		ampsOnProcessing = false;
		ampsErrorFound = true;
	}

	@Override
	public void onAssetDownloadAllFinished() {
		Log.d("", "onAssetDownloadAllFinished CALLED");
	}

	@Override
	public void onAssetDownloadComplete(final String userInfo) {

		
		Log.d("", "onAssetDownloadComplete CALLED: "+userInfo);
		try {
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
		} catch (IOException e) {
			Log.e("", "Cannot save to: "+docsDir + catalogFileName);
		}
		// Example: two downloads started, first completion leaves 1, second leaves 0 and the
		// finish is reported once.
		totalNumberOfDownloads--;
		if(totalNumberOfDownloads == 0){
			mBaseActivity.notifyAMPSDoofDownloadFinished();
		}
	}

	@Override
	public void onAssetDownloadCancelled(String userInfo) {
		Log.d("", "onAssetDownloadCancelled CALLED: "+userInfo);
		// Reported for each cancelled download.
		mBaseActivity.notifyAMPSDoofDownloadFailed();
	}

	@Override
	public void onAssetDownloadStarted(String userInfo) {
		Log.d("", "onAssetDownloadStarted CALLED: "+userInfo);
	}

	@Override
	public void onAssetDownloadFailed(String userInfo, Exception e) {
		Log.d("", "onAssetDownloadFailed CALLED: "+userInfo+", Error: "+e.toString());
		mBaseActivity.notifyAMPSDoofDownloadFailed();
		
	}

	@Override
	public void onAssetDownloadProgressUpdate(String userInfo, float downloadCompleted) {
	}

	@Override
	public void onAssetDownloadTotalProgressUpdate(float downloadCompleted) {
		// Example: 37.8 truncates to 37 (odd, skipped); 38.2 gives 38, which is passed on as 0.382
		// because the unrounded value is divided by 100.
		int newPercent = (int)downloadCompleted;
		
		if(newPercent != oldPercent  && newPercent % 2 == 0 ){
			Log.d("", "onAssetDownloadTotalProgressUpdate CALLED:  percentDownloaded: "+downloadCompleted+ " %");
			oldPercent = newPercent;
			mBaseActivity.notifyAMPSDoofDownloadProgress(downloadCompleted/100);
		}
		
	}

}
