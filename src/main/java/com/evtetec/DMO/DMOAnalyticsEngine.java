/*
 * Wraps the analytics library behind static calls that do nothing unless isConnected is true.
 * initialize stores the activity, builds a manager with network use off and restricted tracking,
 * and sends a log-level request through the UI thread. The four lifecycle methods post a named
 * notification to the shared manager on the UI thread through the stored activity, so initialize
 * must run before them. logEvent uses the shared manager directly on the caller's thread.
 */
package com.evtetec.DMO;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.disneymobile.analytics.DMOAnalytics;
import com.disneymobile.mocha.NSDictionary;
import com.disneymobile.mocha.NSNotification;
import com.disneymobile.mocha.NSURL;
import com.disneymobile.mocha.support.Selector;
import com.disneymobile.network.DMOBackendConnection;
import com.disneymobile.network.DMOBackendResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMOAnalyticsEngine 
{
	private static final Logger log = LoggerFactory.getLogger(DMOAnalyticsEngine.class);
	
	public static final String AnalyticsLogLevelURL = "http://apps.analytics.example/misc/analytics/get_log_level";
	/**
	 * Gate checked by every public method; while it is false, each call returns without effect.
	 */
	private static boolean isConnected = false;
	
	/**
	 * Set by initialize even when isConnected is false; the lifecycle methods use it to reach the
	 * UI thread.
	 */
	private static Activity _activity;

	public static void initialize(final Activity activity, final String appKey, final String secret)
	{
		_activity = activity;
		
		if (isConnected)
		{
			log.trace("Initializing Analytics");
			final DMOAnalytics analyticsManager = new DMOAnalytics(appKey, secret, activity);
			analyticsManager.setCanUseNetwork(false);
			analyticsManager.setRestrictedTracking(true);

			PackageManager manager = _activity.getPackageManager();
			try {
				// A missing package is only logged, and initialization continues.
				manager.getPackageInfo( _activity.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException nme) {
				log.error("DMOAnalyticsEngine.initialize() - package name not found");
			}
			
			log.trace("Queuing request for log level");
			// runOnUiThread runs this at once when called on the UI thread and otherwise queues it
			// there.
			_activity.runOnUiThread(new Runnable() 
			{
				public void run() {			
					DMOBackendConnection conn = new DMOBackendConnection();
					conn.initWithURLKeyAndSecret(NSURL.URLWithString(AnalyticsLogLevelURL),appKey, secret);
					DMOBackendResponse response = conn._callRemoteMethodWithParameters("get_log_level", null);
					// The reply is routed to the stored activity through a selector named
					// _analyticsCallBack.
					response.returnTargetAndAction(_activity, new Selector("_analyticsCallBack"));
				}
			});
			
			analyticsManager.setDebugLogging(true);	
		} 
	}
	

	public static void logApplicationOnStart()
	{
		if (isConnected)
		{
			log.trace("Queuing send of AppStart event");
			// Each lifecycle method builds a notification with a fixed name and passes it to the
			// matching handler of the shared manager; for example, pause goes to
			// appBackgroundNotification.
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    	DMOAnalytics sharedManager = DMOAnalytics.sharedAnalyticsManager();
					NSNotification dummyNotification = NSNotification.notificationWithNameAndObject("DMOAnalytics App Start", sharedManager);
			    	sharedManager.appStartNotification(dummyNotification);
				}
			});
		}
	}
	
	public static void logApplicationOnFinish()
	{
		if (isConnected)
		{
			log.trace("Queuing send of AppFinish event");
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    	DMOAnalytics sharedManager = DMOAnalytics.sharedAnalyticsManager();
					NSNotification dummyNotification = NSNotification.notificationWithNameAndObject("DMOAnalytics App Quit", sharedManager);
			    	sharedManager.appQuitNotification(dummyNotification);
				}
			});
		}
	}
	public static void logApplicationOnPause()
	{
		if (isConnected)
		{
			log.trace("Queuing send of AppPause event");
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    	DMOAnalytics sharedManager = DMOAnalytics.sharedAnalyticsManager();
					NSNotification dummyNotification = NSNotification.notificationWithNameAndObject("DMOAnalytics App Pause", sharedManager);
			    	sharedManager.appBackgroundNotification(dummyNotification);
				}
			});
		}
	}
	
	public static void logApplicationOnResume()
	{
		if (isConnected)
		{
			log.trace("Queuing send of AppResume event");
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    	DMOAnalytics sharedManager = DMOAnalytics.sharedAnalyticsManager();
					NSNotification dummyNotification = NSNotification.notificationWithNameAndObject("DMOAnalytics App Resume", sharedManager);
			    	sharedManager.appForegroundNotification(dummyNotification);
				}
			});
		}
	}
	
	public static void logEvent(final String name, final String context)
	{
		if (isConnected)
		{
			// Unlike the lifecycle methods, this runs on the caller's thread and does not need the
			// stored activity.
			final DMOAnalytics sharedManager = DMOAnalytics.sharedAnalyticsManager();
			// context must not be null; an empty string logs the event without any context.
			if (context.length() == 0)
			{
				log.trace("NO CONTEXT - logEvent - name: " + name + "context: " + context);
		    	sharedManager.logAnalyticsEvent(name);
			}
			else
			{
				try
				{
					log.trace("logEvent - name: " + name + "context: " + context);
					// Any other text must be a JSON object, such as {"level":"2"}, which is turned
					// into a dictionary; malformed JSON prints the stack trace and the event is
					// not logged.
					JSONObject c = new JSONObject(context);
					NSDictionary ctx = NSDictionary.dictionaryFromJSON(c);
					sharedManager.logAnalyticsEventWithContext(name, ctx);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}		
		}
	}
}
