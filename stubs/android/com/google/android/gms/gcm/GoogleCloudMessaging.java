// Stands for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services (GCM).
// A plain stand-in: registration hands back a fixed local token and sends go nowhere.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

	// Context may be null (Setup passes a field it never sets); it is not needed.
	public static GoogleCloudMessaging getInstance(Context context) {
		return instance;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	/** Same senders, same token: "stub-token-" and the hex hash of the sender ids. */
	public String register(String... senderIds) throws IOException {
		StringBuilder senders = new StringBuilder();
		for (String s : senderIds) {
			senders.append(s).append(',');
		}
		return "stub-token-" + Integer.toHexString(senders.toString().hashCode());
	}

	public void send(String to, String msgId, Bundle data) throws IOException {
	}
}
