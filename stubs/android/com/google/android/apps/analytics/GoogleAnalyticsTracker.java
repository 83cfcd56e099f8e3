// Stands for com.google.android.apps.analytics.GoogleAnalyticsTracker of the old Google Analytics SDK.
// A plain stand-in: every call is a no-op; nothing is recorded or sent.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, Context context) {
	}

	public void trackPageView(String pageUrl) {
	}

	public boolean dispatch() {
		return false;
	}

	public void stopSession() {
	}
}
