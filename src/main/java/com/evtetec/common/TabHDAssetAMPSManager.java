/*
 * Keeps the "tabhd" content set in step with a server catalog through DMOAssetManager, following
 * the same initialize, catalog-callback and retry flow as the doof manager but starting no
 * downloads during the scan. The scan counts the assets that need downloading, tells the activity
 * they are available, saves the catalog and stores the scan time in the activity's preferences.
 * Downloads begin only when resumeDownloading is called. Start, progress, cancel and fail are
 * relayed to the activity, and when the count of outstanding downloads reaches zero the archive
 * description file is renamed, handed to the activity and deleted.
 */
package com.evtetec.common;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.dmo.ampslib.DMOAsset;
import com.dmo.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.dmo.ampslib.DMOAssetManager;
import com.dmo.ampslib.DMOAssetManagerDelegateProtocol;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class TabHDAssetAMPSManager implements DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol {

	private DMOAssetManager dam;
	private BaseActivity mBaseActivity;
	private String catalogFileName = "localAmpsCatalog.catalog";
	private boolean buildCatalog  = true;
	private int totalNumberOfDownloads;
	/**
	 * Preference key under which each successful scan stores its time in milliseconds.
	 */
	public static String AMPS_TIMESTAMP_LAST_UPDATED = "TAB_HD_AMPS_TIMESTAMP_LAST_UPDATED";
	/**
	 * Set true only by a scan that found at least one asset to fetch; never cleared in this class.
	 */
	public boolean  hasAssetsToDownload = false;
	private boolean ampsErrorFound = false;
	private boolean ampsOnProcessing = false;
	/**
	 * Stays "/" unless the BaseActivity constructor replaces it.
	 */
	public String docsDir  = "/";
	
	private String appName = "wheresmyperry-v2";
	private String locale = "ge";
	private String quality = "HQ";
	private String appVersion = "1.0";
	private String device = "android";
	private String screenSize = "0480x0800";
	
	private String TAG           = "WMP-TAB_HD-AMPS";
	/**
	 * Keeps the Content folder from being registered twice across retries.
	 */
	private boolean didFilePathSetup = false;
	int oldPercent = 0;
	
	/**
	 * Leaves mBaseActivity null, so every path that notifies the activity depends on the other
	 * constructor.
	 */
	public TabHDAssetAMPSManager() {}
  
    public TabHDAssetAMPSManager(BaseActivity baseActivity){
    	mBaseActivity = baseActivity;
    	docsDir = Environment.getExternalStorageDirectory() + "/Android/data/"+mBaseActivity.getPackageName()+"/amps/tabhd/";
    }
    
    public void requestAMPSDownloadAvailable(){
    	mBaseActivity.notifyAMPSAvailability(hasAssetsToDownload);
    }
    
    /**
     * Retries only after an attempt ended in error.
     */
    public void onResumeAMPS(){
    	if(ampsErrorFound){
    		Log.i("WMP", "initializeAMPS() TAB HD CALLED");
    		initializeAMPS();
    	}
    }
    
    public void onSuspendAMPS(){}
    

	public void initializeAMPS(){		
		 try{
			 Log.i("WMM", "ampsOnProcessing: "+ampsOnProcessing);
			 Log.i("WMM", "ampsErrorFound: "+ampsErrorFound);
			 
			 // ampsOnProcessing blocks a second manager while a catalog fetch is pending. When the
			 // network is unreachable or the fetch fails it is cleared and ampsErrorFound is set, so
			 // onResumeAMPS retries.
			 if(!ampsOnProcessing){
				ampsOnProcessing = true;
				ampsErrorFound = false;
			
			   	// A new manager per attempt: wifi-only off, staging server off, one concurrent
			   	// download.
			   	dam = new DMOAssetManager(docsDir, appName, locale, quality,appVersion, device, screenSize);
				dam.setNetworkUseWifiOnly(false);
				dam.useStagingServer(false);
				dam.setMaxConcurrentDownloads(1);
				
				if(!didFilePathSetup){
					mBaseActivity.notifyAddFilePathToFileManager(docsDir + "Content");
					didFilePathSetup = true;
				}
				
				try{
					// A successful restore means the server catalog is not built from scratch; an
					// unreadable file sets buildCatalog to true.
					dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);
					buildCatalog = false;
				}catch(IOException e){
					e.printStackTrace();
					buildCatalog = true;
				}
			
				
				Log.i(this.getClass().getSimpleName(), "Network Reachable: "+dam.isNetworkReachable( mBaseActivity.getApplicationContext() ) );

				// The result arrives through the delegate callbacks; ampsOnProcessing stays true
				// until one of them runs.
				if(dam.isNetworkReachable(mBaseActivity.getApplicationContext())){
					dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, this);
				} else {
					ampsOnProcessing = false;
					ampsErrorFound = true;
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
			ampsOnProcessing = false;
			ampsErrorFound = true;
		}
		
	}

	/**
	 * Example: of three server assets, one is current and downloaded, one newer on the server and
	 * one not local; the missing one is added to the local catalog, the count ends at 2, and
	 * availability is reported as true.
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
		// Cleared before the loop, so initializeAMPS may run again during the scan.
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
				
					// Download when the server is newer or the local copy is not yet downloaded.
					downloadAssets = dam.serverHasNewerVersionForAssetNamed(serverFetchedAsset.getAssetName()) || !localFetchedAsset.isDownloaded();
					
				} else {
					// We should have an easy 'set' method on the AssetManager
					dam.getCurrentLocalAssetCatalog().put(serverFetchedAsset.getAssetName(), serverFetchedAsset);
					Log.d(TAG,"[No local asset found]  assetName: "+serverFetchedAsset.getAssetName()+" fileName: "+serverFetchedAsset.getFileName()+" version: "+serverFetchedAsset.getAssetVersion()+" ADDED!!");
					downloadAssets = true;
				}
				
				if (downloadAssets) {
					
					totalNumberOfDownloads ++;
					Log.d(TAG, "Kick off downloading: "+ serverFetchedAsset.getAssetName());
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// Saved after the loop so entries added for new assets persist; an IOException here or
		// from getServerAssetCatalog skips availability and timestamp.
		dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
		buildCatalog = false;
		
		// any asset in the catalog needing a download counts, not only the last one
		if(totalNumberOfDownloads > 0){
			hasAssetsToDownload = true;
			requestAMPSDownloadAvailable();
		}
		
		
		// Mode 0 is Context.MODE_PRIVATE, giving preferences private to this activity; commit
		// writes synchronously.
		SharedPreferences settings = mBaseActivity.getPreferences(0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(AMPS_TIMESTAMP_LAST_UPDATED, System.currentTimeMillis());
		editor.commit();
		
		
		} catch (IOException e) {
			
			Log.e("", "Cannot save to: "+docsDir + catalogFileName);
		}
	}
	
	/**
	 * Starts the library on the pending assets with this object as delegate; dam is null until
	 * initializeAMPS has run.
	 */
	public void resumeDownloading(){
		dam.resumeDownloadingAssets(this);
	}

	@Override
	public void assetManagerServerListDidFailWithError(Throwable error) {
		System.out.println("Serverlist finished failed.");
		// A failed fetch marks the error so onResumeAMPS retries.
		ampsOnProcessing = false;
		ampsErrorFound = true;
	}

	@Override
	public void onAssetDownloadAllFinished() {
		Log.d("", "onAssetDownloadAllFinished CALLED");
	}

	@Override
	public void onAssetDownloadComplete(String userInfo) {
		Log.d("", "onAssetDownloadComplete CALLED: "+userInfo);
		try {
			// Saved after each completion so the downloaded state survives a restart.
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
		} catch (IOException e) {
			Log.e("", "Cannot save to: "+docsDir + catalogFileName);
		}
		// Cancel and fail callbacks count down too, so the last download to complete reaches zero.
		totalNumberOfDownloads--;
		// Example: count 2, one completion leaves 1, the next leaves 0 and triggers the handling
		// below.
		if(totalNumberOfDownloads == 0){
			
			mBaseActivity.notifyAMPSDownloadFinished();
			// The name uses the userInfo of the final completion, e.g. "pack1" gives
			// archive_desc-pack1.xml.
			File fSrc = new File(docsDir, "archive_desc.xml");
			File fDest = new File( docsDir, "archive_desc-"+userInfo+".xml");
			
			try {
				fSrc.renameTo(fDest);
				mBaseActivity.notifyLoadArchiveDescription( docsDir+"/Content", fDest.getAbsolutePath());
				
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The renamed file is deleted in finally, so notifyLoadArchiveDescription must
				// finish reading it before it returns.
				fDest.delete();
			}
			
		}
	}

	@Override
	public void onAssetDownloadCancelled(String userInfo) {
		Log.d("", "onAssetDownloadCancelled CALLED: "+userInfo);
		// Reports finished on each cancellation, even while other downloads remain.
		totalNumberOfDownloads--;
		mBaseActivity.notifyAMPSDownloadFinished();
	}

	@Override
	public void onAssetDownloadStarted(String userInfo) {
		Log.d("", "onAssetDownloadStarted CALLED: "+userInfo);
		// Sent for every download that starts, not just the first.
		mBaseActivity.notifyAMPSDownloadHasBegun();
	}

	@Override
	public void onAssetDownloadFailed(String userInfo, Exception e) {
		Log.d("", "onAssetDownloadFailed CALLED: "+userInfo+", Error: "+e.toString());
		totalNumberOfDownloads--;
		mBaseActivity.notifyAMPSDownloadFinished();
		
	}

	@Override
	public void onAssetDownloadProgressUpdate(String userInfo, float downloadCompleted) {
	}

	@Override
	public void onAssetDownloadTotalProgressUpdate(float downloadCompleted) {
		// Example: 37.8 truncates to 37 (odd, skipped); 38.2 gives 38, which is passed on as
		// 0.382.
		int newPercent = (int)downloadCompleted;
		
		if(newPercent != oldPercent  && newPercent % 2 == 0 ){
			Log.d("", "onAssetDownloadTotalProgressUpdate CALLED:  percentDownloaded: "+downloadCompleted+ " %");
			oldPercent = newPercent;
			mBaseActivity.notifyAMPSDownloadProgress(downloadCompleted/100);
		}
		
	}

}
