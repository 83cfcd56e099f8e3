package com.zentarel.dental;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.zentarel.dental.configurations.AppHelper;
import com.zentarel.dental.data.AlignerDB;
import com.zentarel.dental.items.AlignerItem;

import java.util.Calendar;

/**
 * Shows the aligner change reminder. The alarm's data string carries "<alignerID>-<alert number>",
 * e.g. "12-2" means aligner 12, second reminder.
 */
public class AlignerAlarm extends BroadcastReceiver {
	private final String tag = AlignerAlarm.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// data string holds "<alignerID>-<alert number>"
		String extras = intent.getDataString();
		if (extras == null || extras.equals("")) { return; }
		String[] extraData = extras.split("-");
		int alignerID = Integer.valueOf(extraData[0]);
		int alert = Integer.valueOf(extraData[1]);
		// IDs or alert numbers of zero or less are ignored, as are aligners no longer stored.
		if (alignerID <= 0 || alert <= 0) { return; }
		
		AlignerDB adb = new AlignerDB(context);
		adb.open();
		AlignerItem item = adb.selectAlignerWithID(alignerID);
		adb.close();
		if (item == null) { return; }

		Calendar cal = Calendar.getInstance();
		// nextChange is in seconds. The 1000L keeps the product a long, e.g. 1,500,000,000 × 1000
		// exceeds the int range.
		cal.setTimeInMillis(item.nextChange*1000L);
		String changeDate = Util.formatDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.DAY_OF_WEEK));
		
		String archText = "upper arch";
		if (item.arch == AlignerItem.ALIGNER_LOWER) {
			archText = "lower arch";
		}
		String display = "It is time to change your "+archText+" aligner. Would you like to do that now?";
		// Alert 1, or any number above 3, uses the first-reminder wording.
		if (alert == 2) {
			display = "Second reminder to change your "+archText+" aligner. Would you like to do that now?";
		} else if (alert == 3) {
			display = "Third reminder to change your "+archText+" aligner. Would you like to do that now?";
		}
		
		String notifTitle = "Change Aligner";
		String intentName = "AlignerChange";
		
		Log.d(tag, "current: "+item.currentAligner+", total: "+item.totalAligners);
		// Once the current aligner is the last one (e.g. current 20 of 20), this message replaces
		// every reminder wording and routes to AlignerFinish.
		if (item.currentAligner+1 > item.totalAligners) {
			notifTitle = "Aligner Timer Finished";
			display = "You have finished all of your aligners!";
			intentName = "AlignerFinish";
		}
		
		//	Creates an explicit intent for an Activity in your app
		Intent nIntent = new Intent(DentalAnywhereApplication.getAppContext(), new AppHelper().getHomeClass());
		// The same "<id>-<alert>" data is passed to the home screen together with the target named
		// in toIntent.
		nIntent.setData(Uri.parse(intent.getData().toString()));
		nIntent.putExtra("toIntent", intentName);
		
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(DentalAnywhereApplication.getAppContext())
	            .setSmallIcon(R.drawable.ic_stat_timer)
	            .setContentTitle(notifTitle)
	            .setColor(DentalAnywhereApplication.getAppContext().getResources().getColor(R.color.notification_bg))
	            .setContentText(display);

	    // The stack builder object will contain an artificial back stack for the
	    // started Activity.
	    // This ensures that navigating backward from the Activity leads out of
	    // your app to the Home screen.
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(DentalAnywhereApplication.getAppContext());
	    // Adds the back stack for the Intent (but not the Intent itself)
	    stackBuilder.addParentStack(new AppHelper().getHomeClass());
	    // Adds the Intent that starts the Activity to the top of the stack
	    stackBuilder.addNextIntent(nIntent);
	    // FLAG_UPDATE_CURRENT keeps a matching PendingIntent and replaces its extras with these.
	    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
	            PendingIntent.FLAG_UPDATE_CURRENT);
	    mBuilder.setContentIntent(resultPendingIntent);
	    NotificationManager mNotificationManager =
	        (NotificationManager) DentalAnywhereApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    // Fixed ID 91, so a newer aligner notification replaces any one still shown.
	    mNotificationManager.notify(App.NOTIFY_ID, mBuilder.build());
	}

}
