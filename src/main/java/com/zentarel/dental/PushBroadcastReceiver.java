package com.zentarel.dental;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("PushBroadcastReceiver","PushBroadcastReceiver OnReceive");

		// The push message itself is handled by GcmIntentService, which gets the received intent.
		context.startService(intent.setClass(context, GcmIntentService.class));
		// Only ordered broadcasts carry this result code back to the sender.
		setResultCode(android.app.Activity.RESULT_OK);
	}
}
