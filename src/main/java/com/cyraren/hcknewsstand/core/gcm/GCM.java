/*
 * Registers the device with Google Cloud Messaging on a background thread. It caches the returned
 * id, together with the app's version code, in the private "gcm" shared preferences. isRegistered
 * accepts the cached id only while that stored version matches the installed one, so an app
 * upgrade makes callers register again.
 */
package com.cyraren.hcknewsstand.core.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cyraren.hcknewsstand.core.Engine;

public class GCM {

	/**
	 * Example: a stored appVersion of 3 with an installed versionCode of 4 gives false, even when
	 * an id is cached.
	 */
	public static boolean isRegistered( Context context ){
		SharedPreferences prefs = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		String id = prefs.getString("registrationId", "");
		int appVersion = prefs.getInt("appVersion", 0);
		int currentVersion = getAppVersion(context);
		
		return appVersion == currentVersion && !id.isEmpty();
	}
	
	public static String getRegistrationId ( Context context ){
		SharedPreferences prefs = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		return prefs.getString("registrationId", "");
	}
	
	public static void registerDevice( final Context context , final GCMListener listener ){
		class RegisterTask extends Thread{	
			@Override
		    public void run() {
		        try {
		        	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		        	String regid = gcm.register(Engine.GOOGLEPLAY_CONSOLE_PROJECTID);
		        	
		        	SharedPreferences prefs = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		        	SharedPreferences.Editor editor = prefs.edit();
		        	editor.putString("registrationId", regid);
		        	editor.putInt("appVersion", getAppVersion(context));
		        	// commit writes synchronously, so both values are stored before the listener
		        	// runs.
		        	editor.commit();
		        	
		        	// The listener runs on the worker thread, not on the thread that called
		        	// registerDevice.
		        	listener.OnRegistered(regid);
		        	
		        } catch (Exception ex) {
		           // Any failure is only printed, and the listener is then never called.
		           ex.printStackTrace();
		        }
		    }
		}
		
		new RegisterTask().start();
	}
	
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Falls back to version 1 when the package can't be found.
	        return 1;
	    }
	}
}
