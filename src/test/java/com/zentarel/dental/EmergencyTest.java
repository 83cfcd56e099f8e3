package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.items.AccountItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import stubserver.PracticeServer;

/** Emergency report and photo consult, from the home menu to the practice's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmergencyTest {

	@Test
	public void emergencyReportFromHomeMenuReachesThePractice() throws Exception {
		AppRun.register("demo", "eve@demo.test");
		MobileDentist home = AppRun.start(MobileDentist.class, new Intent());
		tapMenu(home, "Pain Center");
		EmergencyTeeth teeth = (EmergencyTeeth) AppRun.next(home);

		// Going on with no tooth touched must be refused.
		teeth.findViewById(R.id.nextScreen).performClick();
		assertRefused(teeth);
		// Teeth 3 and 14 come back in the body as "3, 14", in the order they were touched.
		touchTooth(teeth, 3);
		touchTooth(teeth, 14);
		teeth.findViewById(R.id.nextScreen).performClick();
		EmergencySelectType type = (EmergencySelectType) AppRun.next(teeth);

		// Going on with no pain type ticked must be refused as well.
		type.findViewById(R.id.btnPainType).performClick();
		assertRefused(type);
		painBox(type, "Swelling").performClick();
		painBox(type, "Toothache").performClick();
		type.findViewById(R.id.btnPainType).performClick();
		EmergencyScale scale = (EmergencyScale) AppRun.next(type);

		// Picking 7 on the scale is reported as "7 out of 10".
		scale.findViewById(R.id.tv_scale_7).performClick();
		scale.findViewById(R.id.btnIntensity).performClick();
		EmergencyDescriptions descriptions = (EmergencyDescriptions) AppRun.next(scale);
		descriptions.findViewById(R.id.btnSend).performClick();
		TakePhoto photo = (TakePhoto) AppRun.next(descriptions);
		// pickPicture returns the preview screen after Submit, and the comments screen is started
		// from it.
		EmergencyComments comments = (EmergencyComments) AppRun.next(pickPicture(photo));

		((EditText) comments.findViewById(R.id.inpComments)).setText("Hurts when I chew");
		comments.findViewById(R.id.btnComments).performClick();
		// Sending asks for confirmation; only the positive button goes on to the processing
		// screen.
		assertEquals("Send your answers to Dr. Demo?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// First the processing screen, then the results screen it opens.
		Activity results = AppRun.next(AppRun.next(comments));
		assertTrue(results instanceof EmergencyResults);

		JSONObject mail = lastMail();
		String body = mail.getString("Data");
		assertEquals("emergency@demo-dental.test", mail.getString("ToEmail"));
		assertTrue(body, body.contains("Teeth: 3, 14\n"));
		assertTrue(body, body.contains("Pain types: Swelling, Toothache\n"));
		assertTrue(body, body.contains("Pain level: 7 out of 10"));
		assertTrue(body, body.contains("Comments: Hurts when I chew"));
		assertPhoto(mail);
	}

	@Test
	public void photoConsultFromHomeMenuReachesThePractice() throws Exception {
		AppRun.register("demo", "eve@demo.test");
		MobileDentist home = AppRun.start(MobileDentist.class, new Intent());
		// Turning the camera feature on is expected to hide the no-picture button on this path.
		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		tapMenu(home, "Photo Consult");
		TakePhoto photo = (TakePhoto) AppRun.next(home);
		assertEquals(View.GONE, photo.findViewById(R.id.btnNoPic).getVisibility());
		// A camera picture that the media store refuses leaves this screen up, to try again.
		Robolectric.buildContentProvider(FullStore.class).create(MediaStore.AUTHORITY);
		photo.findViewById(R.id.btnTakePic).performClick();
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		// Writes the file the camera would have left, so the result handler has a picture to save.
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "tmpPhoto.jpg"))) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A camera result with RESULT_OK and no data intent. After the refusal no screen is
		// started, so another picture can be tried.
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
		assertNull(shadowOf(photo).peekNextStartedActivityForResult());
		EmergencyComments comments = (EmergencyComments) AppRun.next(pickPicture(photo));

		((EditText) comments.findViewById(R.id.inpComments)).setText("Is this gum spot normal?");
		comments.findViewById(R.id.btnComments).performClick();
		Activity results = AppRun.next(AppRun.next(comments));
		// The call text stays empty for a photo consult.
		assertEquals("", ((TextView) results.findViewById(R.id.callText)).getText().toString());

		JSONObject mail = lastMail();
		String body = mail.getString("Data");
		assertTrue(mail.getString("Subject"), mail.getString("Subject").startsWith("Photo Consultation"));
		assertTrue(body, body.contains("Comments: Is this gum spot normal?"));
		// A photo consult carries no teeth line.
		assertFalse(body, body.contains("Teeth:"));
		assertPhoto(mail);
	}

	/** Leaving the chart for the next step and coming back keeps its bitmaps and its choice. */
	@Test
	public void chartKeepsItsTeethWhenTheUserComesBack() throws Exception {
		AccountItem main = AppRun.register("demo", "eve@demo.test");
		ActivityController<EmergencyTeeth> chart = Robolectric.buildActivity(EmergencyTeeth.class,
				new Intent().putExtra("accountID", main.getID())).setup();
		EmergencyTeeth teeth = chart.get();
		touchTooth(teeth, 8);
		// Stops and restarts the same instance without recreating it, as going to the next step
		// and coming back does.
		chart.pause().stop().restart().start().resume();
		AppRun.idle();

		View root = teeth.getWindow().getDecorView();
		// Draws the whole window into a throwaway bitmap, so the chart's bitmaps must still be
		// usable after the restart.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		touchTooth(teeth, 9);
		// Alpha 180 marks a selected tooth; both the tooth picked before the restart and the one
		// picked after it show as selected.
		assertEquals(180, tooth(teeth, 8).getImageAlpha());
		assertEquals(180, tooth(teeth, 9).getImageAlpha());
	}

	/** A child account gets the 20-tooth chart; its teeth are reported as letters, and a report without a photo keeps its pain level. */
	@Test
	public void childChartHasTwentyLetteredTeeth() throws Exception {
		AccountItem main = AppRun.register("demo", "kid@demo.test");
		// Tooth 25 is stored from the 32-tooth chart before the account is a child's.
		EmergencyTeeth adult = AppRun.start(EmergencyTeeth.class, new Intent().putExtra("accountID", main.getID()));
		touchTooth(adult, 25);
		adult.findViewById(R.id.nextScreen).performClick();
		AppRun.next(adult);
		AccountDB adb = new AccountDB(RuntimeEnvironment.getApplication());
		adb.open();
		// Rewrites the same account id with different details; the chart built after this is the
		// smaller one.
		adb.updateAccount(new AccountItem(main.getID(), "Kim", main.getEmail(), "5551234", "demo", true, true, 2, 0, "Kim", "Lee", "", 0, 1, 1));
		adb.close();
		EmergencyTeeth teeth = AppRun.start(EmergencyTeeth.class, new Intent().putExtra("accountID", main.getID()));
		// 21 children, with tooth n at child index n, so index 0 is not a tooth and teeth 1 to 20
		// fill the rest.
		assertEquals(21, ((FrameLayout) teeth.findViewById(R.id.teethHolder)).getChildCount());
		// Teeth 1 and 20 are reported as A and T, and the stored tooth 25 does not appear.
		touchTooth(teeth, 1);
		touchTooth(teeth, 20);
		teeth.findViewById(R.id.nextScreen).performClick();
		EmergencySelectType type = (EmergencySelectType) AppRun.next(teeth);
		painBox(type, "Broken tooth").performClick();
		type.findViewById(R.id.btnPainType).performClick();
		EmergencyScale scale = (EmergencyScale) AppRun.next(type);
		scale.findViewById(R.id.tv_scale_3).performClick();
		scale.findViewById(R.id.btnIntensity).performClick();
		Activity descriptions = AppRun.next(scale);
		descriptions.findViewById(R.id.btnSend).performClick();
		Activity photo = AppRun.next(descriptions);
		// Skipping the picture gives a mail with no Attachment field, while the pain level is
		// still reported.
		photo.findViewById(R.id.btnNoPic).performClick();
		Activity comments = AppRun.next(photo);
		comments.findViewById(R.id.btnComments).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppRun.next(AppRun.next(comments)) instanceof EmergencyResults);

		JSONObject mail = lastMail();
		String body = mail.getString("Data");
		assertTrue(body, body.contains("Teeth: A, T\n"));
		assertTrue(body, body.contains("Pain types: Broken tooth\n"));
		assertTrue(body, body.contains("Pain level: 3 out of 10"));
		assertFalse(mail.has("Attachment"));
	}

	/** A chart opened for a family member is drawn again for that member when it is recreated (turned), also when that happened while the member list was open. */
	@Test
	public void memberChartIsDrawnAgainWhenRecreated() throws Exception {
		AccountItem main = AppRun.register("demo", "eve@demo.test");
		AccountDB adb = new AccountDB(RuntimeEnvironment.getApplication());
		adb.open();
		int kim = adb.updateAccount(new AccountItem(0, "Kim", "kim@demo.test", "5551234", "demo", true, true, 2, 0, "Kim", "Lee", "", 0, 1, 1));
		adb.close();
		// Runs twice: recreating after the member result has arrived, then recreating while the
		// member list is still open and the result comes later.
		for (boolean listOpen : new boolean[] { false, true }) {
			ActivityController<EmergencyTeeth> chart = Robolectric.buildActivity(EmergencyTeeth.class,
					new Intent().putExtra("accountID", main.getID()).putExtra("selectMember", true)).setup();
			// With selectMember set, the chart first starts MemberSelect.
			assertEquals(MemberSelect.class.getName(), shadowOf(chart.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
			if (listOpen)
				chart.recreate();
			// The member's id is passed as the result code for the MemberSelect request code.
			shadowOf(chart.get()).callOnActivityResult(MemberSelect.MEMBER_SELECT_RESULT, kim, null);
			if (!listOpen)
				chart.recreate();
			// After the member is known, the recreated chart does not ask for a member again.
			assertNull(shadowOf(chart.get()).getNextStartedActivityForResult());
			// 21 children means the 20-tooth chart is drawn for the chosen member.
			assertEquals(21, ((FrameLayout) chart.get().findViewById(R.id.teethHolder)).getChildCount());
		}
	}

	/** Ticked pain types stay ticked when the screen is opened again, until a report is sent. */
	@Test
	public void painTypesAreKeptAcrossScreensUntilSent() throws Exception {
		AccountItem main = AppRun.register("demo", "eve@demo.test");
		Intent open = new Intent().putExtra("accountID", main.getID());
		EmergencySelectType type = AppRun.start(EmergencySelectType.class, open);
		painBox(type, "Toothache").performClick();
		painBox(type, "Broken tooth").performClick();
		// A second tap unticks Broken tooth, so only Toothache should be kept.
		painBox(type, "Broken tooth").performClick();

		// A new instance of the screen shows the kept ticks.
		type = AppRun.start(EmergencySelectType.class, open);
		assertTrue(painBox(type, "Toothache").isChecked());
		assertFalse(painBox(type, "Broken tooth").isChecked());
		type.findViewById(R.id.btnPainType).performClick();
		assertTrue(AppRun.next(type) instanceof EmergencyScale);

		AppRun.resetSettings();
		// Sends the report straight through EmergencyService. After that, a newly opened screen
		// starts with nothing ticked.
		new EmergencyService().go(new Intent(open).putExtra("contentID", 4));
		assertTrue(lastMail().getString("Data").contains("Pain types: Toothache\n"));
		type = AppRun.start(EmergencySelectType.class, open);
		assertFalse(painBox(type, "Toothache").isChecked());
	}

	// --- helpers ---

	private static void assertRefused(Activity screen) {
		// The refusal shows as the latest alert dialog while no screen is started; its positive
		// button then dismisses it.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static JSONObject lastMail() {
		List<JSONObject> outbox = PracticeServer.start().outbox();
		// Takes the newest mail; an empty outbox fails with an index error.
		return outbox.get(outbox.size() - 1);
	}

	private static void assertPhoto(JSONObject mail) throws Exception {
		// Uploads are keyed by the mail's Attachment value.
		byte[] stored = PracticeServer.start().uploads().get(mail.getString("Attachment"));
		assertNotNull(mail.getString("Attachment"), stored);
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the stored upload is a JPEG.
		assertEquals((byte) 0xFF, stored[0]);
		assertEquals((byte) 0xD8, stored[1]);
	}

	/** Taps the home menu entry with this title; screens started before (home's data update) are set aside. */
	static void tapMenu(Activity home, String title) {
		// Empties the queue of screens home started on its own, so AppRun.next afterwards returns
		// the tapped screen.
		while (shadowOf(home).getNextStartedActivityForResult() != null)
			;
		// AppRun.tap climbs from the title's TextView to the first ancestor with a click listener.
		AppRun.tap(home.findViewById(R.id.main_menu_layout), title);
	}

	private static CheckBox painBox(Activity type, String name) {
		// Idles first so the pain type list has built its rows before the search.
		AppRun.idle();
		CheckBox box = (CheckBox) AppRun.find(type.findViewById(R.id.painTypeList), name);
		assertNotNull(name, box);
		return box;
	}

	private static ImageView tooth(EmergencyTeeth teeth, int n) {
		// Tooth n is the FrameLayout child at index n.
		return (ImageView) ((FrameLayout) teeth.findViewById(R.id.teethHolder)).getChildAt(n);
	}

	/** Touches the chart at a pixel of tooth n, mapped to the view as the chart's touch listener maps it back. */
	private static void touchTooth(EmergencyTeeth teeth, int n) throws Exception {
		AppRun.idle();
		View chart = teeth.findViewById(R.id.select_teeth);
		// An up event at the origin is sent before the real touch.
		touch(chart, MotionEvent.ACTION_UP, 0, 0);
		Bitmap bmp = ((BitmapDrawable) tooth(teeth, n).getDrawable()).getBitmap();
		// Sums the coordinates of every non-transparent pixel. A fully transparent bitmap leaves
		// count at 0, and the division below then throws ArithmeticException.
		long sx = 0, sy = 0, count = 0;
		for (int y = 0; y < bmp.getHeight(); y++)
			for (int x = 0; x < bmp.getWidth(); x++)
				if (bmp.getPixel(x, y) != Color.TRANSPARENT) {
					sx += x;
					sy += y;
					count++;
				}
		// Example: opaque pixels only at x 10 and 12 on row 5 give tx 11 and ty 5.
		int tx = (int) (sx / count), ty = (int) (sy / count);
		// The centroid of a curved shape can fall outside it, so the pixel there must be opaque.
		assertTrue("tooth " + n + " centre is on the tooth", bmp.getPixel(tx, ty) != Color.TRANSPARENT);
		float w = field(teeth, "scaledWidth"), h = field(teeth, "scaledHeight"), offset = field(teeth, "offset");
		// Uses the pixel's centre (+0.5), shifted by offset in x only, then scaled from bitmap
		// pixels to the chart's scaled size. Example: tx 20, offset 0, w 128 and a 64-pixel-wide
		// bitmap give x = 20.5 × 2 = 41.
		touch(chart, MotionEvent.ACTION_DOWN, (tx + offset + 0.5f) * w / bmp.getWidth(), (ty + 0.5f) * h / bmp.getHeight());
		touch(chart, MotionEvent.ACTION_UP, 0, 0);
		assertEquals("tooth " + n + " selected", 180, tooth(teeth, n).getImageAlpha());
	}

	private static float field(Object o, String name) throws Exception {
		// Always reads from EmergencyTeeth's own declared fields, whatever class o is, and widens
		// any Number to float.
		Field f = EmergencyTeeth.class.getDeclaredField(name);
		f.setAccessible(true);
		return ((Number) f.get(o)).floatValue();
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same uptime, and the meta state is 0. The event is
		// recycled after dispatch.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Picks a JPEG from the gallery, as the gallery answers TakePhoto's request 3; returns the preview's next screen's parent. */
	private static Activity pickPicture(TakePhoto photo) throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mouth.jpg");
		// A 64×48 solid red-toned bitmap is saved as a JPEG in the cache directory, so the upload
		// begins with the JPEG marker.
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(200, 60, 60));
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The static path is how the provider instance, which Robolectric creates, finds the file.
		Gallery.path = picture.getAbsolutePath();
		// Registered under gallery.test, the authority of the URI returned at 940.
		Robolectric.buildContentProvider(Gallery.class).create("gallery.test");

		photo.findViewById(R.id.btnChoosePic).performClick();
		Intent chooser = shadowOf(photo).getNextStartedActivityForResult().intent;
		// The choose button wraps its request in a chooser, and the result is delivered to that
		// chooser intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(photo).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
		TakePhotoPreview preview = (TakePhotoPreview) AppRun.next(photo);
		// The preview must have decoded the picked file into its image view.
		assertNotNull(((ImageView) preview.findViewById(R.id.imagePreview)).getDrawable());
		preview.findViewById(R.id.btnSubmitPic).performClick();
		return preview;
	}

	/** The gallery's MediaStore row for the picked picture. */
	public static class Gallery extends ContentProvider {
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Any query returns one row with a single _data column holding the path, whatever the
			// URI, projection or selection.
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * Inserts are not stored; FullStore overrides this.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A media store that takes the row but not the picture, so MediaStore.insertImage gives null. */
	public static class FullStore extends Gallery {
		public Uri insert(Uri uri, ContentValues values) {
			// Returns a row URI ending in /1 for any insert, without storing the values.
			return Uri.withAppendedPath(uri, "1");
		}

		public Bundle call(String method, String arg, Bundle extras) {
			// Answers every provider call with the same media URI under EXTRA_STREAM, whatever the
			// method.
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return scanned;
		}
	}
}
