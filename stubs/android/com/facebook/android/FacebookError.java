// Stands for com.facebook.android.FacebookError of the old Facebook Android SDK.
// A plain stand-in: an error type for listeners; the stand-in never raises it.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
