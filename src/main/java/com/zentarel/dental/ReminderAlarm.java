package com.zentarel.dental;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.zentarel.dental.configurations.AppHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Shows the recall (check-up) reminder that AccountEdit.setReminderTimer schedules, then arms the
 * next one. The extra "recallReminderInterval" holds the interval in months.
 */
public class ReminderAlarm extends BroadcastReceiver {
	private final String tag = ReminderAlarm.class.getSimpleName();
	
	/**
	 * 1 is taken by push messages (GcmIntentService) and 91 by aligner reminders (AlignerAlarm).
	 */
	private static final int NOTIFY_ID = 92;
	
	private static final String RECALL_REMINDER_FILE = "reminders.txt";

	@Override
	public void onReceive(Context context, Intent intent) {
		String interval = intent.getStringExtra("recallReminderInterval");
		Log.d(tag, "recall reminder, interval: " + interval);
		
		Context appCtx = DentalAnywhereApplication.getAppContext();
		
		String notifTitle = appCtx.getResources().getString(R.string.reminder_notification_title);
		String display = appCtx.getResources().getString(R.string.reminder_notification_text);
		
		// The home screen opens without toIntent: MobileDentist reads toIntent as an aligner
		// reminder and expects aligner data with it.
		Intent nIntent = new Intent(appCtx, new AppHelper().getHomeClass());
		
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(appCtx)
				.setSmallIcon(R.drawable.ic_stat_tooth)
				.setContentTitle(notifTitle)
				.setColor(appCtx.getResources().getColor(R.color.notification_bg))
				.setContentText(display)
				.setAutoCancel(true);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(appCtx);
		stackBuilder.addParentStack(new AppHelper().getHomeClass());
		stackBuilder.addNextIntent(nIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		
		NotificationManager mNotificationManager =
				(NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
		
		rearm(appCtx, interval);
	}
	
	/**
	 * Stores "<interval>,<now>" in reminders.txt, as AccountEdit does on save, and schedules the
	 * next reminder from now. Nothing is armed when the stored or given interval is "0" (none).
	 */
	private void rearm(Context ctx, String interval) {
		if (interval == null || interval.equals("") || interval.equals("0")) {
			return;
		}
		
		try {
			File reminderDir = ctx.getDir("reminder", Context.MODE_PRIVATE);
			File reminderFile = new File(reminderDir.getAbsolutePath() + "/" + RECALL_REMINDER_FILE);
			
			// The user may have switched the reminder off since this alarm was set.
			if (reminderFile.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(reminderFile));
				String line = br.readLine();
				br.close();
				if (line != null && line.split(",")[0].equals("0")) {
					return;
				}
			}
			
			String now = String.valueOf(System.currentTimeMillis());
			BufferedWriter bw = new BufferedWriter(new FileWriter(reminderFile));
			bw.write(interval + "," + now);
			bw.close();
			
			AccountEdit.setReminderTimer(ctx, interval, now);
			Log.d(tag, "next reminder set");
		} catch (Exception e) {
			Log.e(tag, "rearm: " + e.getMessage());
		}
	}

}
