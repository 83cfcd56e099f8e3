package com.zentarel.dental;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zentarel.dental.configurations.AppHelper;
import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.items.AccountItem;

/**
 * The launcher entry. Until the main account has agreed to the terms the app opens Setup (the
 * first-run form); after that it opens the home screen. This screen then finishes, so back leaves
 * the app from there.
 */
public class SplashScreen extends Activity {
	private final String tag = SplashScreen.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AccountDB adb = new AccountDB(this);
		adb.open();
		AccountItem mainAccount = adb.getAccount();
		adb.close();
		
		Intent i;
		if (!mainAccount.getAgreement()) {
			i = new Intent(this, Setup.class);
		} else {
			i = new Intent(this, new AppHelper().getHomeClass());
		}
		Log.d(tag, "starting: " + i.getComponent().getClassName());
		
		startActivity(i);
		finish();
	}

}
