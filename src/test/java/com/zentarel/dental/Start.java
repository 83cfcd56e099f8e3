/*
 * Launches SplashScreen with a launcher intent and builds whichever activity its first started
 * intent names. It then prints the visible texts, depth-first, and renders the window's decor view
 * at 480×800 into a PNG. NATIVE graphics mode lets the drawing produce real pixels.
 */
package com.zentarel.dental;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.PracticeServer;

/**
 * The README's start command: does the host's part and no more. It starts the practice-server
 * stand-in, launches the launcher activity as Android's launcher would, opens the screen that it
 * starts, prints that screen's visible texts and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		PracticeServer.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.zentarel.dental", SplashScreen.class.getName());
		Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The next screen's class is taken from the started intent, so the test does not depend on
		// which screen the splash opens.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();

		System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
		View root = screen.getWindow().getDecorView();
		print(root);

		// The decor view is measured and laid out at a fixed 480×800, so it has a size to draw at.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The target directory must already exist, or opening the stream fails.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png");
	}

	private static void print(View v) {
		// An INVISIBLE or GONE view hides its whole subtree from the printout.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// EditText is tested first because it is also a TextView; its hint and text are printed
		// even when both are empty, while plain TextViews print only when non-empty.
		if (v instanceof EditText)
			System.out.println("  [" + ((EditText) v).getHint() + "] " + ((EditText) v).getText());
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
