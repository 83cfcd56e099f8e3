// Stands for com.facebook.android.Facebook of the old Facebook Android SDK.
// A plain stand-in: sign-in succeeds at once (and is not asked while the session is valid) and posts are kept in memory; nothing goes over the network.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Facebook {

	/** Test hook: when true, authorize() calls the listener's onCancel instead of signing in. */
	public static volatile boolean cancelSignIn = false;

	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final List<Bundle> posts = Collections.synchronizedList(new ArrayList<Bundle>());

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** Every request made so far, oldest first; tests may clear it. */
	public static List<Bundle> posts() {
		return posts;
	}

	/** A still-valid session completes at once with its token; otherwise the user signs in (or cancels). */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (!isSessionValid()) {
			if (cancelSignIn) {
				listener.onCancel();
				return;
			}
			setAccessToken("stub-access-token");
			setAccessExpires(System.currentTimeMillis() + DAY);
		}
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", Long.toString(DAY / 1000));
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		int id;
		synchronized (posts) {
			posts.add(new Bundle(parameters));
			id = posts.size();
		}
		return "{\"id\":\"stub_" + id + "\"}";
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
