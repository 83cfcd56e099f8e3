package com.zentarel.dental;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the plain classes that have none of their own.
 */
public class DentalAnywhereApplication extends Application {
	private static Context context;
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
	
	public static Context getAppContext() {
		return context;
	}
}
