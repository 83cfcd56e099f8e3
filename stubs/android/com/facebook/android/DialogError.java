// Stands for com.facebook.android.DialogError of the old Facebook Android SDK.
// A plain stand-in: an error type for dialog listeners; the stand-in never raises it.
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
