/*
 * Shows a tooth chart on which the user taps or drags to mark painful teeth, then saves the marked
 * tooth numbers through PainDB and opens EmergencySelectType. Each tooth is an ImageView stacked
 * in the teethHolder FrameLayout above the background chart at child 0, so child i matches index
 * i-1 of the teeth and touched arrays. The teeth array holds each tooth's alpha, 180 when marked
 * and 0 when not, and serves as both the drawn state and the saved selection. renderTeeth needs
 * myAccount already set, because the account's age type picks a 32- or 20-tooth chart; it runs
 * from onCreate or once MemberSelect returns a member.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.PainDB;
import com.zentarel.dental.intents.MainActivity;

import java.util.ArrayList;

public class EmergencyTeeth extends MainActivity {
	
	public static final String tag = EmergencyTeeth.class.getSimpleName();
	
	/**
	 * actual* are the background bitmap's pixel size, set in renderTeeth; scaled* are its drawn
	 * size, worked out on the first touch while either is still zero.
	 */
	private float actualWidth, actualHeight, scaledWidth, scaledHeight;
	/**
	 * Subtracted from the mapped x coordinate to skip the chart's left margin, in bitmap pixels.
	 */
	private int offset = 0;
	private float density = 1f;
	
	/**
	 * Starts at 32 permanent teeth; renderTeeth lowers it to 20 and reallocates both arrays for
	 * any age type other than 1.
	 */
	public int NUM_TEETH = 32;
	
	/**
	 * touched[k] records that the current stroke reached tooth k+1.
	 */
	private boolean touched[] = new boolean[NUM_TEETH];
	private int teeth[] = new int[NUM_TEETH];
	private boolean touching = false;
	/**
	 * Stays -1 between strokes; the first tooth a stroke hits sets it to 1 (mark) or 2 (unmark)
	 * for the rest of that stroke.
	 */
	private int touchMode = -1;
	
	/**
	 * Decides whether onDestroy recycles the tooth bitmaps. It is false while MemberSelect is open
	 * and set back to true once an account comes back.
	 */
	private boolean doCleanup = true; 
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The account ID and the alpha array let onRestoreInstanceState rebuild the member and
		// unsaved marks; "cleanup" records whether MemberSelect was still pending.
		outState.putInt("accountID", myAccount.getID());
		outState.putInt("stateChanged", 1);
		
		outState.putIntArray("teeth", this.teeth);
		outState.putBoolean("cleanup", doCleanup);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		// Overwrites the marks that onCreate loaded from PainDB with the alphas held at save time.
		teeth = inState.getIntArray("teeth");
		
		FrameLayout layout = (FrameLayout)findViewById(R.id.teethHolder);
		
		// Starts at child 1 so that the background at child 0 is skipped. The chart has no teeth
		// yet while MemberSelect is still open; renderTeeth draws them when a member comes back.
		for (int i = 1; i < layout.getChildCount(); ++i) {
			ImageView img = (ImageView)layout.getChildAt(i);
			img.setAlpha(teeth[i - 1]);
		}
		
		// Reloads the account from its saved ID and refreshes the account count kept by the base
		// class.
		int accountID = inState.getInt("accountID");
		AccountDB adb = new AccountDB(this);
		adb.open();
		myAccount = adb.getAccount(accountID);
		accounts = adb.count();

		adb.close();
		
		doCleanup = inState.getBoolean("cleanup");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// doCleanup is false while MemberSelect is pending, so the bitmaps are kept then;
		// otherwise every tooth bitmap is recycled.
		if (doCleanup)
			cleanupImages();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(tag, "onResume");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		

		// A non-negative result code is the chosen account's ID; a negative one means no member
		// was picked, so the chart closes.
		if (requestCode == MemberSelect.MEMBER_SELECT_RESULT) {
			if (resultCode > -1) {
				refreshAccount(resultCode);
				
				renderTeeth();
				
				doCleanup = true;
			} else {
				finish();
			}
			
		} 
		else if (resultCode == App.FINISH_RESULT) {
			// FINISH_RESULT from a later screen closes this one too, recycling the bitmaps first.
			cleanupImages();
			finish();
		} 
		else if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT)
		{
			// Passes MAIN_MENU_RESULT on to the screen that opened this one, so each screen in the
			// chain closes.
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setLayoutResource(R.layout.emergency_select_teeth_screen);
		super.onCreate(savedInstanceState);
		
		this.setActionBarTitle(R.string.title_select_teeth);
		
		trackPage(MobileDentist.currentPath + "/PainCenter/Teeth");
		
		
		// Account 0 is used when the intent carries no ID.
		int accountID = this.getIntent().getIntExtra("accountID", 0);
		// A recreated chart is drawn again for the member it showed.
		if (savedInstanceState != null)
			accountID = savedInstanceState.getInt("accountID");
		refreshAccount(accountID);
		
		String ns = this.getApplicationContext().getPackageName();
		
		FrameLayout layout = (FrameLayout)findViewById(R.id.teethHolder);
		ImageView img = (ImageView)layout.findViewById(R.id.select_teeth);
		
		// Only the background image listens; the tooth overlays added later have no listener of
		// their own.
		img.setOnTouchListener(touchListener);
		
		Button btn = (Button)findViewById(R.id.nextScreen);
		btn.setOnClickListener(continueListener);
		
		boolean selectMem = this.getIntent().getBooleanExtra("selectMember", false);
		
		// The chart waits for MemberSelect because the account's age type decides which chart and
		// tooth count to draw. A recreated chart asks no member again: it is drawn at once, or,
		// while the MemberSelect it opened is still open ("cleanup" saved false), when that answers.
		if (selectMem && savedInstanceState == null) {
			// Keeps the bitmaps if this activity is destroyed while MemberSelect is open.
			doCleanup = false;
			
			Intent i = new Intent();
			i.setClassName(ns, ns + "." + MemberSelect.class.getSimpleName());
			i.putExtra("accountID", myAccount.getID());
			startActivityForResult(i, MemberSelect.MEMBER_SELECT_RESULT);
		} else if (savedInstanceState == null || savedInstanceState.getBoolean("cleanup")) {
			renderTeeth();
		}
	}
	
	public void renderTeeth()
	{
		Log.d(tag, "AGE TYPE: " + myAccount.getAgeType());
		
		// Age type 1 keeps the 32-tooth permanent chart; every other value switches to the
		// 20-tooth primary chart.
		if (myAccount.getAgeType() != 1) { 
			//Primary Teeth // Baby teeth
			NUM_TEETH = 20;
			touched = new boolean[NUM_TEETH];
			teeth = new int[NUM_TEETH];
		}
		
		
		//Load the previous information and color the items
		PainDB pdb = new PainDB(this);
		pdb.open();
		// 1-based tooth numbers saved by the last continue press.
		ArrayList<Integer> selected = pdb.getSelectedTeeth();
		pdb.close();
		
		// E.g. stored teeth 3 and 25 on a 20-tooth chart: teeth[2] becomes 180 and 25 is skipped.
		for(int i = 0; i < selected.size(); i++) {
			// Stored tooth numbers are 1-based. Teeth above NUM_TEETH, kept from a 32-tooth chart,
			// are not on a 20-tooth chart.
			if (selected.get(i) <= NUM_TEETH)
				teeth[selected.get(i) - 1] = 180;
		}
		
		String ns = this.getApplicationContext().getPackageName();
		
		ImageView imgBG = (ImageView)findViewById(R.id.select_teeth);
		
		if (myAccount.getAgeType() != 1)
		{
			// The size read below then comes from this primary chart image.
			imgBG.setImageDrawable(getResources().getDrawable(R.drawable.pedo_bg));
		}
		
		BitmapDrawable bmp = (BitmapDrawable)imgBG.getDrawable();
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Touches are mapped into this pixel space and each tooth bitmap is bounded to it, so
		// tooth images must be at least this size for getPixel in the touch listener to stay in
		// range.
		actualWidth = bmp.getBitmap().getWidth();
		actualHeight = bmp.getBitmap().getHeight();
		
		// Scales the 80dp and 20dp margins used when mapping touches.
		density = metrics.density;
		
		
		FrameLayout layout = (FrameLayout)findViewById(R.id.teethHolder);
		// Adds children 1 to NUM_TEETH in order, so child i shows tooth_i or pedo_i with alpha
		// teeth[i-1].
		for (int i = 1; i < NUM_TEETH + 1; ++i)
		{
			ImageView iview = new ImageView(this);
			
			int rid;
			if (myAccount.getAgeType() == 1)
				rid = this.getResources().getIdentifier("drawable/tooth_" + i, null, ns);
			else
				rid = this.getResources().getIdentifier("drawable/pedo_" + i, null, ns);
			
			BitmapDrawable bmpItem = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), rid));
			bmpItem.setBounds(0, 0, (int)actualWidth, (int)actualHeight);
			iview.setImageDrawable(bmpItem);
			// setAlpha takes 0 to 255: 0 hides an unmarked tooth and 180 shows a marked one partly
			// see-through.
			iview.setAlpha(teeth[i - 1]);
			iview.setScaleType(ScaleType.FIT_CENTER);
			
			iview.setTag(Integer.valueOf(i));
			
			layout.addView(iview);
		
			touched[i-1] = false;
		}
	}
	
/**CLICK LISTENERS**/
	public final OnClickListener continueListener = new OnClickListener(){

		public void onClick(View v) {
			
			// Replaces the stored selection: clearTeeth empties it, then each tooth with nonzero
			// alpha is inserted by its 1-based number, e.g. teeth[4] = 180 stores tooth 5.
			int teethSelected = 0;

			PainDB db = new PainDB(getApplicationContext());
			db.open();
			db.clearTeeth();
			
			for(int i = 0; i < teeth.length; i++) {
				if (teeth[i] > 0) {
					//Add the selected teeth into the database for later use
					teethSelected += 1;
					db.insertTooth(i+1);
				}
			}
			db.close();			
			
			// With nothing marked the cleared table stays empty and the user is asked to select
			// teeth.
			if (teethSelected == 0){
				showAlert("Please select the teeth that are causing problems.");
			}
			else {
				String ns = getApplicationContext().getPackageName();
				
				Intent i = new Intent();
				i.setClassName(ns, EmergencySelectType.class.getName());
				i.putExtra("accountID", myAccount.getID());
				
				// MAIN_MENU_CODE lets onActivityResult recognise a MAIN_MENU_RESULT coming back
				// from the next screen.
				startActivityForResult(i, App.MAIN_MENU_CODE);
			}
		}
	};
	
	
	public final OnTouchListener touchListener = new OnTouchListener() {
		private final String tag = "touchListener";
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			Log.d(tag, "onTouchListener");
			
			// Worked out on the first touch, when the view has been laid out and has a size. The
			// chart is taken to fill the view's height, minus 80dp of width, with a 20dp margin;
			// when the view is shorter than the bitmap, the width is scaled by the same ratio and
			// the margin recomputed. E.g. a 400x600 bitmap in a 480x300 view gives ratio 0.5,
			// scaledWidth 200 and offset (480-200)*0.5 = 140.
			if (scaledWidth == 0 || scaledHeight == 0)
			{
				ImageView tmpImg = (ImageView)findViewById(R.id.select_teeth);

				scaledWidth = tmpImg.getWidth() - (80f * density);
				scaledHeight = tmpImg.getHeight();
				offset = (int)(20 * density);
				
				if (scaledHeight < actualHeight)
				{
					float ratio = scaledHeight / actualHeight;
					scaledWidth = (int)(actualWidth * ratio);
					
					offset = (int)((tmpImg.getWidth() - scaledWidth) * ratio);
				}

			}
			
			
			// Ends a stroke: touched flags of teeth left unmarked are cleared and touchMode
			// resets, so the next stroke chooses mark or unmark afresh.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				touching = false;
				
				for(int i = 0; i < touched.length; ++i) {
					if (touched[i]) {
						if (teeth[i] == 0) { 
							touched[i] = false;
						} else if (teeth[i] == 180) {
							touching = true;
						}
					} 
				}
				
				touchMode = -1;
				
				if (touching) {
					touching = false;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
			{
				FrameLayout layout = (FrameLayout)findViewById(R.id.teethHolder);
				
				// Maps view pixels into bitmap pixels; e.g. with scaledWidth 200, actualWidth 400
				// and offset 140, x = 150 gives 300 - 140 = 160.
				int tx = (int)((event.getX() / scaledWidth) * actualWidth) - offset;
				int ty = (int)((event.getY() / scaledHeight) * actualHeight);
				
				// Touches outside the bitmap still return true, so the view keeps receiving the
				// stroke's MOVE and UP events.
				if (tx > 0 && tx < actualWidth && ty > 0 && ty < actualHeight)
				{
					for (int i = 1; i < layout.getChildCount(); ++i)
					{
						ImageView img = (ImageView)layout.getChildAt(i);
						
						BitmapDrawable bmp = (BitmapDrawable)img.getDrawable();
						
						// A tooth is hit where its own bitmap is not transparent; overlapping
						// teeth can all be hit by one event.
						if (bmp.getBitmap().getPixel(tx, ty) != Color.TRANSPARENT)
						{
							touching = true;
							
							// The first tooth hit decides the mode: a drag starting on a marked
							// tooth unmarks every tooth it crosses, one starting on an unmarked
							// tooth marks them.
							if (touchMode < 0)
							{
								if (teeth[i-1] > 0)
									touchMode = 2;
								else
									touchMode = 1;
							}
							
							touched[i-1] = true;
							
							if (touchMode == 1)
								teeth[i-1] = 180;
							else if (touchMode == 2)
								teeth[i-1] = 0;
							
							img.setAlpha(teeth[i-1]);
							
							
						}
					}
					
					return true;
				}
				else
				{
					return true;
				}


				
			} else {
				// Other actions, such as CANCEL, are not consumed.
				return false;
			}
			
			return false;
		}
		
	};


    
    /**
     * Recycles the bitmap of every tooth overlay from child 1 on, leaving the background's bitmap
     * alone; a recycled bitmap cannot be drawn again, so these views must not be shown afterwards.
     */
    public void cleanupImages()
    {
    	Log.d(tag, "cleaning images");
    	FrameLayout layout = (FrameLayout)findViewById(R.id.teethHolder);
    	
    	
    	for (int i = 1; i < layout.getChildCount(); ++i)
    	{ 
    		ImageView img = (ImageView)layout.getChildAt(i);
    		BitmapDrawable bmp = (BitmapDrawable)img.getDrawable();
    		
    		bmp.getBitmap().recycle();
    	}

        Log.d(tag, "images cleaned");
        System.gc();
    }
}
