/*
 * Drives a DMOAssetManager that keeps a local catalog of level assets in step with a server
 * catalog, stored under the app's external-storage folder, and reports results to a BaseActivity.
 * initializeAMPS builds the manager, restores the saved catalog and, when the network is
 * reachable, requests the server catalog. The manager then calls
 * assetManagerServerListDidFinishLoading, which compares each server asset with its local entry,
 * starts the needed downloads and reports assets already present. setDownloadedAssetFolderMapping
 * repeats that comparison without downloading, and the download callbacks save the catalog and
 * forward results to the activity, all through the shared dam, so one setup method must run first.
 */
package com.evtetec.common;

import android.os.Environment;
import android.util.Log;

import com.dmo.ampslib.DMOAsset;
import com.dmo.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.dmo.ampslib.DMOAssetManager;
import com.dmo.ampslib.DMOAssetManagerDelegateProtocol;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class LevelOfWeekAssetManager implements DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol  {
    
    /**
     * Replaced by each call to initializeAMPS or setDownloadedAssetFolderMapping; every callback
     * reads it, so it must be set before any callback arrives.
     */
    private DMOAssetManager dam;
    private String catalogFileName = "localLOTWAmpsCatalog.catalog";
    /**
     * True when no saved catalog could be restored; it is passed as the build flag of the server
     * catalog request.
     */
    private boolean buildCatalog = true;
    /**
     * Set when any asset needs downloading; read by requestAMPSDownloadAvailable and never reset
     * to false.
     */
    private boolean hasAssetsToDownload = false;
    
    /**
     * Stays "/" with the no-arg constructor. Every path below is built by plain concatenation, so
     * docsDir must end with a slash.
     */
    private String docsDir = ("/");
    /**
     * These values go to the DMOAssetManager constructor in this order, after docsDir.
     */
    private String appName = "wmm-lotw-domestic";
    private String locale = "ge";
    private String quality = "HQ";
    private String appVersion = "1.0";
    private String device = "iphone";
    private String screenSize = "0640x0960";
    private String kUserInfoDMOAssetNameKey = "dmoasset_name";
    private String TAG = "WMM-LOW-AMPS";
    private String AMPS_TIMESTAMP_LAST_UPDATED = "LOTW_AMPS_TIMESTAMP_LAST_UPDATED";

    private BaseActivity mBaseActivity;

    public LevelOfWeekAssetManager(){}

    public LevelOfWeekAssetManager(BaseActivity baseActivity) {
    	mBaseActivity = baseActivity;
    	// For a package com.a.b this ends in "/Android/data/com.a.b/amps/lotw/", and the catalog
    	// file then lies at that path plus "localLOTWAmpsCatalog.catalog".
    	docsDir = Environment.getExternalStorageDirectory() + "/Android/data/" + mBaseActivity.getPackageName() + "/amps/lotw/";
	}
    
    /**
     * Ensures the activity is told the Content folder path only once per instance, even though
     * both setup methods check it.
     */
    private boolean didFilePathSetup = false;
    
    /**
     * Last whole percent that was logged by onAssetDownloadTotalProgressUpdate.
     */
    int oldPercent = 0;
    
    /**
     * Attempts to delete the docs directory and the saved catalog file, each only if it exists;
     * exceptions are printed, not thrown.
     */
    public void reset() {
    	try {
			File f = new File(docsDir);
			if (f.exists()) {
				f.delete();
			} 
			File f1 = new File(docsDir + catalogFileName);
			if (f1.exists()) f1.delete();
			 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    public void requestAMPSDownloadAvailable() {
    	// Reports whether the last server comparison found anything to download; this is false if
    	// no comparison has run.
    	mBaseActivity.notifyAMPSAvailability(hasAssetsToDownload);
    }   
    
    public void initializeAMPS() {
    	if (!didFilePathSetup) {
    		mBaseActivity.notifyLoWAMPSInitFileSystem(docsDir + "Content");
        	didFilePathSetup = true;
        }
    	
        try {
			// A new manager on each call, so any catalog state held by the previous dam is
			// dropped.
			dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion, device, screenSize);
            
            // Downloads may use any network and go to the production server rather than staging.
            dam.setNetworkUseWifiOnly(false);
            dam.useStagingServer(false);
            
            // Number of downloads that can happen at the same time.
            dam.setMaxConcurrentDownloads(1);
            
            // Get the current state of the local catalog from disk.
            try {
            	// A missing or unreadable saved catalog throws IOException, which sets
            	// buildCatalog so the server request builds the catalog.
            	dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);
            	buildCatalog = false;
            } catch (IOException e) {
            	e.printStackTrace();
            	buildCatalog = true;
            }

            Log.i(this.getClass().getSimpleName(), "Network Reachable: " + dam.isNetworkReachable(mBaseActivity.getApplicationContext()));
            
            // When the network is unreachable nothing is requested from the server here, so no
            // availability or finished notice follows from this call.
            if(dam.isNetworkReachable(mBaseActivity.getApplicationContext()))
    	       {
            	 dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, this);
    	       }	
 		}
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    

	/**
	 * Runs once the server catalog has loaded. An asset is downloaded when the server has a newer
	 * version, when its local entry is not yet downloaded, or when it has no local entry;
	 * otherwise it is reported as finished. Each asset has its own try, so one bad entry does not
	 * stop the loop.
	 */
	public void assetManagerServerListDidFinishLoading(){
		Log.i("", "Serverlist finished loading.");
		
		try{
			List<DMOAsset> serverCatalog = dam.getServerAssetCatalog();
			Log.d("", "sever catalog size: " + serverCatalog.size());
			Log.d(TAG, "sever catalog size: " + serverCatalog.size());
            
			for (int i=0 ; i<serverCatalog.size() ; i++) {
				DMOAsset serverAsset = serverCatalog.get(i);
				try{
					Log.d(TAG, "[server asset] assetNAme: " + serverAsset.getAssetName() + " fileName: " + serverAsset.getFileName()+ " isArchive: "+ serverAsset.isArchive());
					// The local catalog is keyed by asset name.
					DMOAsset localAsset = (DMOAsset) dam.getCurrentLocalAssetCatalog().get(serverAsset.getAssetName());
					
					boolean needToDownload;
                    
					if (localAsset != null) {
						Log.i(TAG, "localAsset version: " + localAsset.getAssetVersion());
						Log.i(TAG, "serverAsset version: " + serverAsset.getAssetVersion());
						
						if (dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName())) {
							Log.d(TAG, "serverHasNewerVersionForAssetNamed");
						}
						if (!localAsset.isDownloaded()) {
							Log.d(TAG, "!isDownloaded");
						}
						
						Log.i(TAG, "localAsset: " + localAsset.getFileName() + " isDownloaded: " + localAsset.isDownloaded());
						
						if (dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName())) {
							needToDownload = true;
						} else {
							if (localAsset.isDownloaded()){
								needToDownload = false;
							}else{
								needToDownload = true;
							}
						}
					} else {
						needToDownload = true;
						// New asset!
						dam.getCurrentLocalAssetCatalog().put(serverAsset.getAssetName(), serverAsset);
						Log.d(TAG, "[No local asset found]  assetName: "+serverAsset.getAssetName()+ " fileName: "+serverAsset.getFileName() + " version: "+ serverAsset.getAssetVersion()+ " ADDED!!");
					}
					if (needToDownload) {
						hasAssetsToDownload = true;
						// This object is passed as the download delegate, so the onAssetDownload
						// callbacks below receive its progress and result.
						dam.resumeDownloadingAssets(serverAsset, this);
						Log.d(TAG, "Kick off downloading: " + serverAsset.getAssetName());
					}else{
						if (localAsset != null) {
							String fname = "";
			                // The name passed on is the part after a single "_", without its
			                // extension; for example "lotw_level12.zip" gives "level12". Other
			                // shapes leave fname empty, and a second part with no dot throws,
			                // which the per-asset catch absorbs.
			                String arr[] = localAsset.getFileName().split("_");
			                if(arr.length == 2) {
			                	fname = arr[1].substring(0, arr[1].lastIndexOf('.'));
			                }
				            mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, fname, true);
						}
					}
                    
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Save the catalog to disk so next time we can just read it from a file.
            dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
            buildCatalog = false;
        } catch (IOException e) {
        	Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName );
        }
	}
	
	/**
	 * Restores the saved catalog into a new manager and reruns the same per-asset comparison
	 * against its server catalog, but only reports assets that need no download. It starts no
	 * downloads, leaves hasAssetsToDownload alone and does not save the catalog. Any failure,
	 * including a missing saved catalog, is logged with the same save message.
	 */
	public void setDownloadedAssetFolderMapping(){
		if (!didFilePathSetup) {
    		mBaseActivity.notifyLoWAMPSInitFileSystem(docsDir + "Content");
        	didFilePathSetup = true;
        }
    	
		try {
			dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion, device, screenSize);
			dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);
			
			List<DMOAsset> serverCatalog = dam.getServerAssetCatalog();
			Log.d("", "sever catalog size: " + serverCatalog.size());
			Log.d(TAG, "sever catalog size: " + serverCatalog.size());
            
			for (int i=0 ; i<serverCatalog.size() ; i++) {
				DMOAsset serverAsset = serverCatalog.get(i);
				try{
					Log.d(TAG, "[server asset] assetNAme: " + serverAsset.getAssetName() + " fileName: " + serverAsset.getFileName()+ " isArchive: "+ serverAsset.isArchive());
					DMOAsset localAsset = (DMOAsset) dam.getCurrentLocalAssetCatalog().get(serverAsset.getAssetName());
					
					boolean needToDownload;
                    
					if (localAsset != null) {
						Log.i(TAG, "localAsset version: " + localAsset.getAssetVersion());
						Log.i(TAG, "serverAsset version: " + serverAsset.getAssetVersion());
						
						if (dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName())) {
							Log.d(TAG, "serverHasNewerVersionForAssetNamed");
						}
						if (!localAsset.isDownloaded()) {
							Log.d(TAG, "!isDownloaded");
						}
						
						Log.i(TAG, "localAsset: " + localAsset.getFileName() + " isDownloaded: " + localAsset.isDownloaded());
						
						if (dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName())) {
							needToDownload = true;
						} else {
							if (localAsset.isDownloaded()){
								needToDownload = false;
							}else{
								needToDownload = true;
							}
						}
					} else {
						needToDownload = true;
						// New asset!
						dam.getCurrentLocalAssetCatalog().put(serverAsset.getAssetName(), serverAsset);
						Log.d(TAG, "[No local asset found]  assetName: "+serverAsset.getAssetName()+ " fileName: "+serverAsset.getFileName() + " version: "+ serverAsset.getAssetVersion()+ " ADDED!!");
					}
					
					if (!needToDownload) {
						if (localAsset != null) {
							String fname = "";
			                String arr[] = localAsset.getFileName().split("_");
			                if(arr.length == 2) {
			                	fname = arr[1].substring(0, arr[1].lastIndexOf('.'));
			                }
				            mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, fname, true);
						}
					}
                    
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception e) {
        	Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName );
        }
	}
	
	/**
	 * A failed server catalog is only printed; the activity is not notified.
	 */
	public void assetManagerServerListDidFailWithError(Throwable th){
		System.out.println("Serverlist finished failed.");
	}
	
	public void onAssetDownloadAllFinished(){ //Download of all assets done
		Log.d(TAG, "onAssetDownloadAllFinished CALLED");
	}
	/**
	 * Saves the catalog before notifying, so the downloaded state persists even if the later steps
	 * fail. It then reports the asset's name part, split on "_" as in the catalog loop, to the
	 * activity; here no catch surrounds that split.
	 */
	public void onAssetDownloadComplete(String assetName){//Download of a single asset done
		
		Log.d(TAG, "onAssetDownloadComplete CALLED: " + assetName);

		//save the asset load status after each asset downloaded
		try {
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir+catalogFileName);
        } catch (IOException e) {
        	Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName );
        }

		DMOAsset localAsset = (DMOAsset) dam.getCurrentLocalAssetCatalog().get(assetName);
    	if (localAsset != null) {
            String fname = "";
            String arr[] = localAsset.getFileName().split("_");
            if(arr.length == 2) {
            	fname = arr[1].substring(0, arr[1].lastIndexOf('.'));
            }
            mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, fname, true);
    	}
	}
	public void onAssetDownloadCancelled(String userInfo){//Download task cancelled
		
		Log.d(TAG, "onAssetDownloadCancelled CALLED: " + userInfo);
		
		// Cancellation and failure both map to the same failure notice, and the asset info is not
		// passed on.
		mBaseActivity.notifyLoWAMPSDownloadFailed();
	}
	public void onAssetDownloadStarted(String userInfo){//Download task started
		Log.d("", "onAssetDownloadStarted CALLED: " + userInfo);
	}
	public void onAssetDownloadProgressUpdate(String userInfo, float percentDownloaded){//Download task progress
	}
	public void onAssetDownloadFailed(String userInfo, Exception ex){//Download task failed
		Log.d(TAG, "onAssetDownloadFailed CALLED: " + userInfo + ", Error: " + ex.toString());
		mBaseActivity.notifyLoWAMPSDownloadFailed();
	}
	public void onAssetDownloadTotalProgressUpdate(float percentDownloaded){
		// Log only on even whole-percent changes
		if ((int)percentDownloaded != oldPercent && ((int)percentDownloaded%2 == 0)) {
			Log.d(TAG, "onAssetDownloadTotalProgressUpdate CALLED:  percentDownloaded: "+ percentDownloaded+" %");
			oldPercent = (int)percentDownloaded;
		}
	}
}
