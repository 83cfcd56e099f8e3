/*
 * Handles incoming cloud push messages on a background worker thread. Send-error and
 * deleted-message events only raise a notification. A regular message waits about 25 seconds, then
 * drops test messages for users who are not test users. Otherwise it stores the message in InfoDB,
 * either as a push message or as a quick fill record with its version in UpdateDB. It then
 * broadcasts the four extras and posts a notification that opens the home activity on top of its
 * parent stack.
 */
package com.zentarel.dental;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zentarel.dental.configurations.AppHelper;
import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.data.UpdateDB;
import com.zentarel.dental.items.AccountItem;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    /**
     * Every call to notify uses this one id, so a new notification replaces the one still shown
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    /**
     * The log tag comes from SplashScreen's simple name, so this service logs under that name.
     */
    public static final String tag = SplashScreen.class.getSimpleName();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            // The send-error and deleted types only surface the bundle's text in a notification
            // and store nothing.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // This loop represents the service doing some work.
                for (int i = 0; i < 5; i++) {
                    // This loop sleeps five times for five seconds each, about 25 seconds on the
                    // worker thread, before any extras are read; an interrupt is swallowed and the
                    // loop carries on.
                    Log.i(tag, "Working... " + (i + 1)
                            + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
                Log.i(tag, "Completed work @ " + SystemClock.elapsedRealtime());
                // The payload is read as four string extras: "message", "id", "time" and "type".
                String pushMessage = extras.getString("message");
                String pushID = extras.getString("id");
                String pushTime = extras.getString("time");
                String pushType = extras.getString("type");
                Log.d(tag, "Push Bundle: ID:" + pushID + " Message:" + pushMessage + " Time:" + pushTime + " Type:" + pushType);
                // The local broadcast repeats the same four values under pushNotification* keys;
                // it is built here but only sent after the database writes below succeed.
                Intent i = new Intent("PushNotificationItem");
                i.putExtra("pushNotificationMessage", pushMessage);
                i.putExtra("pushNotificationId", pushID);
                i.putExtra("pushNotificationTime", pushTime);
                i.putExtra("pushNotificationType", pushType);
                //if it's a test message and this isn't a test user, just return.
                if (isTestMessage(pushMessage) && !isTestUser()) return;
                // The receipt time, in epoch milliseconds, is stored with the record rather than
                // the pushed "time" value.
                Date curDate = new Date();
                Log.d(tag, "Push Message In GCMIntentService: ID:" + pushID + " Message:" + pushMessage + " Time:" + pushTime + " Type:" + pushType);
                InfoDB idb = new InfoDB(getApplicationContext());
                idb.open();
                // Type "1" is stored as a push message; every other type is treated as a quick
                // fill update. The id must parse as an int, or handling stops here.
                if (pushType.equals("1")) {
                    idb.updateOrAddPushMessage(Integer.parseInt(pushID), pushMessage, curDate.getTime());
                } else {
                    // For a quick fill the pushed time acts as the version, so a time of "42"
                    // becomes {"quickfill":"42"} and is written to UpdateDB before the quick fill
                    // record itself.
                    JSONObject quickFillVersions = new JSONObject();
                    try {
                        quickFillVersions.put("quickfill", pushTime);
                    } catch (Exception ex) {
                        Log.d(tag, "error: " + ex.getMessage());
                    }
                    UpdateDB udb = new UpdateDB(getApplicationContext());
                    udb.open();
                    udb.updateVersions(quickFillVersions);
                    udb.close();
                    idb.updateOrAddQuickFill(Integer.parseInt(pushID), pushMessage, curDate.getTime());
                }
                idb.close();
                // The home screen refreshes on this broadcast, so it goes out once the message is stored.
                sendBroadcast(i);
                // Post notification of received message.
                Log.i(tag, "Received Bundle: " + extras.toString());
                // The notification text is the raw pushed message.
                sendNotification(pushMessage);
            }
        }
    }

    private void sendNotification(String msg) {

        // The target is whatever home activity class AppHelper reports; the same class also seeds
        // the back stack below.
        Intent intentMsg = new Intent(DentalAnywhereApplication.getAppContext(), new AppHelper().getHomeClass());
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent.getActivity(this, 0, intentMsg, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(DentalAnywhereApplication.getAppContext())
                        .setSmallIcon(R.drawable.ic_stat_tooth)
                        .setColor(DentalAnywhereApplication.getAppContext().getResources().getColor(R.color.notification_bg))
                        .setContentTitle(getResources().getString(R.string.notification_title))
                        .setContentText(msg);

        // The stack builder adds the home activity's declared parents, so pressing back from the
        // opened screen walks through them. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // pending intent and replaces its extras each time.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(DentalAnywhereApplication.getAppContext());
        stackBuilder.addParentStack(new AppHelper().getHomeClass());
        stackBuilder.addNextIntent(intentMsg);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) DentalAnywhereApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
// mId allows you to update the notification later on.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * The match is case-sensitive: "TEST run" counts, "test run" does not. A null message throws
     * here.
     */
    private boolean isTestMessage(String message) {
        return message.contains("TEST");
    }

    /**
     * Both names are lowercased in the default locale and searched for "test" anywhere, so
     * "Contestant" also matches. Any exception, such as a missing account or name, falls through
     * to false, and the test message is then dropped.
     */
    private boolean isTestUser() {
        try {
            AccountItem account = getUserAccount();
            if (account.getFirstName().toLowerCase(Locale.getDefault()).contains("test") || account.getLastName().toLowerCase(Locale.getDefault()).contains("test"))
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens AccountDB and returns whatever single account it holds, which may be null.
     */
    private AccountItem getUserAccount() {
        AccountDB adb = new AccountDB(getApplicationContext());
        adb.open();
        AccountItem account = adb.getAccount();
        return account;
    }
}
