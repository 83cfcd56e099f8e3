/*
 * Goes through every stored aligner and, for each one that AlignerSettings.alignerIsValid accepts,
 * cancels its timer and sets it again.
 */
package com.zentarel.dental;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentarel.dental.data.AlignerDB;
import com.zentarel.dental.items.AlignerItem;

import java.util.ArrayList;

public class AlignerBootAlarm extends BroadcastReceiver {
	private final String tag = AlignerBootAlarm.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// re-arm timers of all valid aligners
		AlignerDB adb = new AlignerDB(context);
		adb.open();
		ArrayList<AlignerItem> items = adb.selectAllAligners();
		for (int i=0; i<items.size(); i++) {
			if (AlignerSettings.alignerIsValid(items.get(i)).equals("")) {
				AlignerSettings.cancelAlignerTimer(context, items.get(i));
				AlignerSettings.setAlignerTimer(context, items.get(i));
			}
		}
		// The database stays open for the whole loop and is closed only after every timer has been
		// set.
		adb.close();
	}

}
