/*
 * Drives a native game renderer from the GLSurfaceView callbacks and adds screen capture and
 * external-storage helpers. Surface creation and size changes go to different native entry points
 * depending on whether a renderer has run before in the process, tracked by static flags. For a
 * capture, a caller sets the shared willCapture flag under a lock on the context; the next
 * onDrawFrame draws, then reads the framebuffer through savePixels, which publishes a bitmap in
 * the static mSavedBitmap and writes a PNG to external storage. Callers waiting on a capture watch
 * mSavedBitmap and the error flag.
 */
package com.evtetec.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.evtetec.GameApp.Activities.Info.AppPackageInfo;
import com.evtetec.GameApp.Activities.Info.StorageLocations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMWRenderer implements GLSurfaceView.Renderer {

	
	protected boolean _useExternalStorage = true;
	
	private static boolean _alreadyStarted = false;
	private static boolean _rendererInicialised = false;
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Static and volatile so that a request made on a UI thread is seen by the rendering thread on
	 * its next frame.
	 */
	private static volatile boolean willCapture=false;
	private Context _context;
	private int width;
	private int height;
    public static volatile Bitmap mSavedBitmap;
    /**
     * Set when a capture cannot finish, which ends the wait in getBitmapScreenCaptured.
     */
    private volatile boolean error=false;
	

	

	
	
	
	public WMWRenderer(Context contextAc) {
		this._context = contextAc;
	}

    @Override
    public void onDrawFrame(GL10 gl) {
        rendererDrawFrame();
        // The capture runs after the native draw, so it reads the frame just rendered.
        if(willCapture){
        	synchronized(_context){
        		willCapture=false;
        	}
        	
        	// Calling run() directly executes savePixels here on the rendering thread, where the
        	// GL context is current.
        	new ScreenCaptureThread(gl).run();
        	
        }
    }
    
    /**
     * This method blocks until save pixels is complete
     * 
     */
    
    public Bitmap getBitmapScreenCaptured(){
    	// Clears the previous bitmap before raising the flag, so the loop below can only end on
    	// the new capture or on an error.
    	synchronized(_context){
    		if(mSavedBitmap!=null){
    			mSavedBitmap.recycle();
    			mSavedBitmap=null;
    		}
    		error=false;
    		willCapture=true;
    	}
    	
    	// Spins until the next frame on the rendering thread sets mSavedBitmap or error; calling
    	// this on the rendering thread itself would never return, since that frame could not run.
    	while(mSavedBitmap==null && !error){
    		//waiting;
    	}
    	return mSavedBitmap;
    }
    
   /**
    * Notifies to the thread that a screen should be captured.
    */
    public void screenCaptured(){
    	// Same request as getBitmapScreenCaptured but returns at once; the bitmap appears in
    	// mSavedBitmap after a later frame.
    	synchronized(_context){
    		if(mSavedBitmap!=null){
    			mSavedBitmap.recycle();
    			mSavedBitmap=null;
    		}
    		error=false;
    		willCapture=true;
    	}
    }

	private void savePixels(int x, int y, int w, int h, GL10 gl){
		if(gl==null){
			error=true;
			return;
		}
    	
        synchronized(this){
        	if(mSavedBitmap!=null){
        		mSavedBitmap.recycle();
        		mSavedBitmap=null;
        	}
        }
        try{
        	// For example 480x320 gives 153600 pixels and a 614400-byte buffer, four bytes per
        	// RGBA pixel.
        	int size = w*h;
        	ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
        	bb.order(ByteOrder.nativeOrder());
        	gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
        	int[] pixelsBuffer = new int[size];
        	bb.asIntBuffer().get(pixelsBuffer);


        	// GL rows are bottom-up, so fill the bitmap starting from the last row
        	Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        	// Offset w*(h-1) starts at the last GL row and stride -w steps back one row per bitmap
        	// row; for 480x320 the offset is 153120.
        	bitmap.setPixels(pixelsBuffer, w*(h-1), -w, 0, 0, w, h);

        	short[] pixels = new short[size];
        	int pixel;
        	ShortBuffer sb = ShortBuffer.wrap(pixels);
        	sb.position(0);
        	bitmap.copyPixelsToBuffer(sb);
  			
		    

	        // swap the red and blue channels
	        for (int i = 0; i < size; ++i) {
                pixel = pixels[i];
	            // Moves the 5-bit field at bits 0-4 to bits 11-15 and back, keeping the 6 green
	            // bits; 0xF800 becomes 0x001F. Masking before the shift drops the sign extension
	            // of the short.
	            pixels[i] = (short)((pixel&0x001f)<<11|(pixel&0x07e0)|(pixel&0xf800)>>11);
	        } 

	        // copyPixelsToBuffer advanced the position, so it is reset before copying the swapped
	        // pixels back.
	        sb.rewind();
        	bitmap.copyPixelsFromBuffer(sb);
        	
        	// Published before the file write, so a waiting caller can return even if saving
        	// fails.
        	mSavedBitmap=bitmap;

               try {
       			
                       String filePath = Environment.getExternalStorageDirectory().getPath();
                       File sdRoot=new File(filePath);
                       if(!sdRoot.exists()){
                      // The bitmap is already published, but error is still raised here.
                      error=true;
                           return;
                       }
                       File savPic = new File(filePath + "/screenshot.png");
                       if (savPic.exists()) savPic.delete(); // always create a new picture
                      log.trace("**screenshot SAVED at "+filePath + "/screenshot.png");
                       FileOutputStream out = new FileOutputStream(filePath + "/screenshot.png");
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                       out.flush();
                       out.close();
       	            
                   } catch (Exception e) {
                       // Write failures are only printed; error stays false and the bitmap stays
                       // available.
                       e.printStackTrace();
                   }

        	
        }catch(Exception ex){
        	error=true;
        	ex.printStackTrace();
        }
    	
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	// The static flag means only the first surface change in the process calls
    	// rendererResized; all later ones call notifyScreenResized. The stored size is what a
    	// capture reads.
    	if(_rendererInicialised==false){
	        	_rendererInicialised=true;
	        	rendererResized(width, height);
	                this.width=width;
	                this.height=height;
	        } else {
	        	notifyScreenResized(width, height);
                this.width=width;
                this.height=height;
	        }
    	
    }
    
    public static boolean isStorageAvailable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
    
    public static long getFreeSpaceSize() {
		long freeSpaceSize = 0;
		if (isStorageAvailable()) {
			File root = Environment.getExternalStorageDirectory();
			if (null != root) {
				StatFs stat = new StatFs(root.getPath());
				// Both factors are widened before multiplying; 2,000,000 blocks of 4096 bytes is
				// 8,192,000,000, beyond the int range. Returns 0 when storage is not mounted.
				freeSpaceSize = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize(); // Free size, in bytes
			}
		}
		
		return freeSpaceSize;
	}

	/**
	 * @return path of root data directly, 
	 * If external storage does not exists, it returns "". 
	 */
	public static String getRootPath() {
		if (!isStorageAvailable()) {
		    return "";
		}
		
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * @param packageName application's package name which share file system
	 * @return the internal data path; .db files found in the external
	 * 		   package files directory are moved there first.
	 */
	@Deprecated
	public String getAppDataPath(String packageName) {
	    String filePath =  Environment.getExternalStorageDirectory().getPath();
	    filePath += "/Android/data/"+packageName+"/files";
	    
	    String internalFilePath = _context.getFilesDir().toString()+"/data/";
	    
	    File  internalFile = new File(internalFilePath);
	    // When the internal data directory already holds files, they are only logged and no
	    // migration takes place.
	    if (internalFile.exists() && internalFile.listFiles().length > 0 ) {
	    	File[] listOfFiles = internalFile.listFiles();
	   	    log.trace("***internalFiles exist: "+ internalFilePath + " count: "+ internalFile.listFiles().length);
	   	    for (int i = 0; i < listOfFiles.length; ++ i) {
	   	    	 	        String fullName = listOfFiles[i].getAbsolutePath();
	   	    	 	        String fileName = listOfFiles[i].getName();
	   	    	 	        	   	    	 	     	    	 	        
	   	    	 	    log.trace("***internalfile exists: "+ fullName);
	   	    }
	   	    
	   	    return internalFilePath;
	    } else {
	    	try {
				log.trace("***filePath: "+ filePath);
				File srcDir = new File(filePath);
				// listFiles returns null for a missing directory; the exists check below keeps it
				// from being dereferenced in that case.
				File[] listOfFiles = srcDir.listFiles();
				
				if (srcDir.exists()) {
					log.trace("***Dir exists: "+ filePath);
		    	 	
		    	 	if (listOfFiles.length > 0) {
		    	 		for (int i = 0; i < listOfFiles.length; ++ i) {
		    	 	        String fullName = listOfFiles[i].getAbsolutePath();
		    	 	        String fileName = listOfFiles[i].getName();
		    	 	        	   	    	 	     	    	 	        
		    	 	        // A plain substring test, so names such as "save.db-journal" are moved
		    	 	        // too.
		    	 	        if (fileName.contains(".db")) {	
		    	 		        File intFilePath = new File(internalFilePath);
		    	 		        
		    	 		         boolean isExist = true;
		    	 		        if(!intFilePath.exists()) {
		    	 		            isExist = intFilePath.mkdirs();
		    	 		        }
		    	 		        
		    	 		        if(isExist) {
		    	 		            // The source is deleted only after a complete copy, so a
		    	 		            // failed copy leaves the external file in place.
		    	 		            if (copyfile(_context, fullName, internalFilePath + fileName))
		    	 		                listOfFiles[i].delete();
		    	 		        }
		    	 	        }
		    	 		}	    	 	
		    	 	} else {
		    	 		log.trace("***no file exists");
		    	 	}
				} else {
					log.trace("***no dir exists");
				}
				
			} catch (Exception ex) {
				// Any failure during migration still returns the internal path.
				ex.printStackTrace();
			}
	    }
	    
	    return internalFilePath;
	}

	private boolean copyfile(Context context, String srFile, String dtFile){
          _context.getApplicationContext();
	    boolean flag= false;
	    try{
	      File f1 = new File(srFile);
	      File f2 = new File(dtFile);
	      InputStream in = new FileInputStream(f1);

	      OutputStream out = new FileOutputStream(f2);
	      byte[] buf = new byte[1024];
	      int len;
	      // Copies in 1024-byte chunks until read returns -1 at end of stream.
	      while ((len = in.read(buf)) > 0){
	        out.write(buf, 0, len);
	      }
	      in.close();
	      out.close();
	       log.trace("***file copied: "+ dtFile);
              // true only after both streams close; any file or I/O exception yields false.
              return true;
	    }
	    catch(FileNotFoundException ex){
	      ex.printStackTrace();
	    }
	    catch(IOException e){
	      e.printStackTrace();
	    }

	    return flag;

	  }

	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		 log.trace("Surface Created!!!");
		
		 // Static, so any surface creation after the first in the process reloads native context
		 // data instead of initialising again.
		 if (_alreadyStarted) {
		        // The context must be a WMWActivity; its resume flag decides whether the loading
		        // screen is skipped and is cleared once used.
		        boolean doNotshowLoadingScreen =  ((WMWActivity)_context).resumedFromBurstly;
                 Log.i("WMM", "doNotshowLoadingScreen: "+doNotshowLoadingScreen);
		        
		        rendererReloadContextData(doNotshowLoadingScreen);
                 ((WMWActivity)_context).resumedFromBurstly=false;
		 } else {
	        _alreadyStarted=true;
	       
	        // First start only: paths and the SKU string come from the package info and are passed
	        // to native initialisation.
	        AppPackageInfo appPkgInfo = AppPackageInfo.GetPkgInfo();
	        
	        StorageLocations storageLocations = appPkgInfo.GetStorageLocationInfo();
	        String packagePath = storageLocations.AppDataPath_PackageFilename();
	        String dataPath = storageLocations.AppDataPath_PrivateDir();
	        
	        String skuString = appPkgInfo.GetSkuIdAsString();
	        rendererInit(packagePath, dataPath, _context, skuString);
		 }
	}

    private native void rendererReloadContextData(boolean doNotshowLoadingScreen);
        
    private native void notifyScreenResized(int width,int height);
    private native void rendererResized(int width, int height);
    public native void rendererTouchBegan(int touchsCount, float[] xs, float[] ys, int[] touchTypes);

    public native void rendererTouchEnded(int touchsCount, float[] xs, float[] ys, int[] touchTypes); 
    public native void rendererTouchMoved(int touchsCount, float[] xs, float[] ys, float[] prevXs, float[] prevYs, int[] touchTypes);

    private native void rendererDrawFrame();
    
    private native void rendererInit(String packagePath, String dataPath, Context context, String paramIdiom);
    
    /**
     * Holds the GL handle for one capture; its run uses the width and height stored by the last
     * onSurfaceChanged.
     */
    class ScreenCaptureThread extends Thread{
		private GL10 gl; 
		public ScreenCaptureThread(GL10 gl) {
			super();
			this.gl=gl;
		}
		
		
	
		@Override
		public void run() {
			savePixels(0, 0, width, height, gl);
		}
    	
    }

    
    

}
