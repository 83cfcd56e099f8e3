/*
 * Gives MobileDentist as the home class and keeps the application context from
 * DentalAnywhereApplication.
 */
package com.zentarel.dental.configurations;

import android.content.Context;

import com.zentarel.dental.DentalAnywhereApplication;
import com.zentarel.dental.MobileDentist;

public class AppHelper {
	private Context ctx= DentalAnywhereApplication.getAppContext();
	
	public Class getHomeClass(){
			return MobileDentist.class;
	}
}
