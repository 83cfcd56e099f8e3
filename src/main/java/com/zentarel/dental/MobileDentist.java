/*
 * Runs the app's home screen. It loads the client, account, info and menu tables into fields. It
 * then lays out the header image, up to three quick-access buttons, a stack of push notification
 * cards and a two-column menu grid, and routes each tap to another screen by the menu item's value
 * string. onCreate reads the launch intent, may start account processing or an aligner screen,
 * reschedules recall reminders from a private file and sets up rewards. onResume registers a
 * broadcast receiver and calls refresh, which rebuilds the data-driven views. Grid rows and
 * quick-access buttons dispatch through toMenu; views from getMenuItemLayout dispatch through
 * menu_id_map, menuItemClicked and the module methods.
 */
package com.zentarel.dental;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.AlignerDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.ContactDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.data.MenuDB;
import com.zentarel.dental.data.NameFilter;
import com.zentarel.dental.data.PainDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.AlignerItem;
import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.ContactItem;
import com.zentarel.dental.items.LocationItem;
import com.zentarel.dental.items.MenuItem;
import com.zentarel.dental.items.MenuItemCollection;
import com.zentarel.dental.items.MessageItem;
import com.zentarel.dental.items.RewardHandler;
import com.zentarel.dental.items.SpecialItem;
import com.zentarel.dental.items.VersionItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Home activity that also serves as the click listener for single menu views built by
 * getMenuItemLayout. Most state lives in the fields below, which refresh reloads and the click
 * paths read.
 */
public class MobileDentist extends MainActivity implements OnClickListener {
	public static final String tag = MobileDentist.class.getSimpleName();

	/**
	 * Becomes true the first time a specials list is opened through any path, so later launches
	 * pass doUpdate=false. Because it is static, the flag outlives a recreated activity within the
	 * same process.
	 */
	public static boolean specialsUpdated = false;
	/**
	 * Set to the client's name in refresh and used as the first segment of the page path tracked
	 * for a single doctor.
	 */
	public static String currentPath = "";

	/**
	 * Holds the same text that toMenu and the module methods write as a literal extra key.
	 */
	public static final String ActionBarTitleKey = "actionbar_title_key";

	/**
	 * Replaced by a new receiver on every onResume and unregistered in onPause, so each register
	 * must stay paired with one unregister.
	 */
	private BroadcastReceiver pushReceiver;

	/**
	 * Rows for the menu grid. getMenuItem binds two title views and two icon views per row, so
	 * each collection must hold at most two items. Its row index and column index are what
	 * toMenuOrtho reads back.
	 */
	private ArrayList<MenuItemCollection> appMenuOrtho;
	/**
	 * Bound to fastMenu1..3 in the order quick-access items appear in appMenu.
	 */
	private ImageButton qaButton1, qaButton2, qaButton3;
	private boolean refreshNotifications = true;
	private int logoFlag = 0;
	private int currentMenuID = -2;
	/**
	 * Set true when a MAIN_MENU_CODE result comes back. It is saved with instance state so that a
	 * recreated onCreate does not start AccountProcessing again.
	 */
	public boolean didUpdate = false;
	/**
	 * Chooses EmergencyTeeth (true) or EmergencySelectType (false) when the pain center is opened.
	 * refresh sets it from stored content.
	 */
	public boolean includeTeeth = true;
	private LinearLayout pushHolder;
	private AccountItem account;
    private VersionItem lastLocalUpdate;
	private ClientItem clientInfo;
	/**
	 * Flat menu list; quick-access button tags are offsets into it, so it must not change between
	 * refresh and a quick-access tap.
	 */
	private ArrayList<MenuItem> appMenu;
	/**
	 * Activity context used by listeners and inflaters that are created inside inner classes.
	 */
	private Context ctx = this;

    /**
     * Return values of getMenuCategoryForItem.
     */
    private final int CATEGORY_NONE = -1;
    private final int CATEGORY_CONTACT = 1;
    private final int CATEGORY_CARE = 2;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
    protected void onPause() {
        // Must balance the registerReceiver in onResume; Android throws IllegalArgumentException
        // when unregistering a receiver that is not registered.
        unregisterReceiver(pushReceiver);
        super.onPause();
    }

    @Override
	public void onResume() {
		super.onResume();
		// Any broadcast with this action rebuilds the screen from the databases, so new
		// notification cards appear while the screen is showing.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("PushNotificationItem");
		pushReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {
				refresh();
			}
		};
		
		// Registering before refresh means a broadcast that arrives during the rebuild triggers
		// one more refresh instead of being lost.
		this.registerReceiver(this.pushReceiver, intentFilter);
		refresh();
		// Rewards are refreshed after refresh so the points text reflects the account reloaded
		// there.
		refreshRewardsIndicator();
		showRewardSuccessIfNecessary();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	//Saves the state data when the configuration changes
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);

	    // Only these three values survive a configuration change; everything else is reloaded from
	    // the databases.
	    outState.putInt("currentMenuID", currentMenuID);
	    outState.putBoolean("didUpdate", didUpdate);
	    outState.putBoolean("includeTeeth", includeTeeth);
	}

	//Restores the state data saved in onSaveInstanceState and reloads the account and client
	@Override
	public void onRestoreInstanceState(Bundle inState) 
	{
	    super.onRestoreInstanceState(inState);

	    // Account and client are reloaded here, and onResume's refresh reloads them again before
	    // anything is shown.
	    includeTeeth = inState.getBoolean("includeTeeth");
	    AccountDB adb = new AccountDB(this);
		adb.open();
		account = adb.getAccount();
		adb.close();

		ClientDB cdb = new ClientDB(this);
		cdb.open();
		clientInfo = cdb.getClient();
		cdb.close();

	    currentMenuID = inState.getInt("currentMenuID");
	    didUpdate = inState.getBoolean("didUpdate");
	}

	/**
	 * Rebuilds every data-driven part of the screen. It loads the client first, because
	 * currentPath and the header layout depend on it, and then the account. It counts info rows to
	 * build the options list for the menu queries, then lays out the header and quick-access
	 * buttons. Next it deletes push and quickfill rows older than five days and draws one card per
	 * remaining message, and finally it rebuilds the grid. Calling it again replaces the cards and
	 * grid rows instead of adding to them.
	 */
	public void refresh()
	{
		ClientDB cdb = new ClientDB(this);
		cdb.open();
		clientInfo = cdb.getClient();
		cdb.close();

	    currentPath = clientInfo.name;

		AccountDB adb = new AccountDB(this);
		adb.open();
		account = adb.getAccount();
		adb.close();
		
		InfoDB idb = new InfoDB(this);
		idb.open();

		// Stored content under the key, with the resource string passed as the second argument.
		String txtIncludeTeeth = getContent(R.string.KEY_EMERGENCY_TEETH_INCLUDE, R.string.EMERGENCY_TEETH_INCLUDE);

		// Only the exact text "1" enables the teeth screen; any other text, including an empty
		// one, gives false.
		includeTeeth = txtIncludeTeeth.equals("1") ? true : false;
		// parseInt throws NumberFormatException when the stored text is not a whole number.
		int painType = Integer.parseInt(getContent(R.string.KEY_EMERGENCY_SEND_VALUE, R.string.EMERGENCY_SEND_VALUE));
		int totalDoctors = idb.countSpecials("doctor");
		int totalSocial = idb.countSpecials("social");
		int totalServices = idb.countTreatmentDescriptions();
		Log.d(tag, "total services: " +totalServices);

		// Collects the menu values whose backing content is absent. With painType 2, no doctor
		// rows, two social rows and no treatment descriptions, the list is ["doctors",
		// "services"]. The same list is passed to both MenuDB queries.
		ArrayList<String> options = new ArrayList<String>();
		if(painType == 0) {
			options.add("pain_center");
		}
		if(totalDoctors == 0) {
			options.add("doctors");
		}
		if(totalSocial == 0) {
			options.add("social");
		}
		if(totalServices == 0) {
			options.add("services");
		}

    	idb.close();

		MenuDB mdb = new MenuDB(this);
		mdb.open();
		// Both menus are loaded in one open/close of MenuDB: the flat list feeds quick access and
		// the collections feed the grid.
		appMenu = mdb.getMenuItemsWithOptions(options);
		appMenuOrtho = mdb.getOrthoMenuItemsWithOptions(options);
		mdb.close();

	    setupLogo();


	    Resources r = getResources();
	    DisplayMetrics metrics = r.getDisplayMetrics();
		// A non-empty home extension selects the full background-image layout. A blank one zeroes
		// the header and menu padding and hides the gradient and quick-access row.
		if(!clientInfo.getHomeExt().equals("")) {
			Log.d(tag, "getHomeExt not blank: " + clientInfo.getHomeExt());
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.headerImages);
			LinearLayout menuHolder = (LinearLayout) findViewById(R.id.menu_holder);
			pushHolder = (LinearLayout) findViewById(R.id.push_notification_section);
			// These dp and px conversions are only written to the log.
			float valueInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135, r.getDisplayMetrics());
			float valueInPixels2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, r.getDisplayMetrics());
			Log.d(tag, "DP to pixels: 370dp=" + valueInPixels + " 96=" + valueInPixels2);
			int valueInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 800, getResources().getDisplayMetrics());
			int valueInDp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 100, getResources().getDisplayMetrics());
			Log.d(tag, "valueInPixels: " + valueInPixels);
			Log.d(tag, "valueInDP: " + valueInDp);
			Log.d(tag, "valueInDp2: " + valueInDp2);
			// Keeps the window full screen each time the image layout is rebuilt.
			getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, R.layout.main);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			Log.d(tag, "Screen Width: " + screenWidth + " Screen Height: " + screenHeight);

			float whiteGradientToPX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, r.getDisplayMetrics());
			float logoHeaderToPX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, r.getDisplayMetrics());
			float quickAccessToPX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, r.getDisplayMetrics());
			float quickTitleToPX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());

			// The top padding pushes the menu below the visible image by subtracting four fixed
			// heights from the screen height. At density 2.0 the heights are 84+192+180+60 = 516
			// px, so on a 1920 px screen the padding is 1404 px. Each term is truncated to int
			// separately before summing.
			menuHolder.setPadding(0, screenHeight - ((int) whiteGradientToPX + (int) logoHeaderToPX + (int) quickAccessToPX + (int) quickTitleToPX) , 0, 0);

			ImageView mainBack = (ImageView) findViewById(R.id.main_background_image);

			// getHomeImage comes from the base activity.
			mainBack.setImageDrawable(getHomeImage());
		} else {
			Log.d(tag, "getHomeExt blank");
			RelativeLayout llImage = (RelativeLayout)findViewById(R.id.headerImages);
			LinearLayout menuHolder = (LinearLayout) findViewById(R.id.menu_holder);
			ImageView whiteGrad = (ImageView) findViewById(R.id.whiteGradient);
			LinearLayout quickAccessHolder = (LinearLayout) findViewById(R.id.fastMenuContainer);
			llImage.setPadding(0, 0, 0, 0);
			menuHolder.setPadding(0, 0, 0, 0);
			whiteGrad.setVisibility(View.GONE);
			quickAccessHolder.setVisibility(View.GONE);
		}

		// qaCount decides which of the three buttons takes the next quick-access item, and items
		// after the third are skipped. Each button's tag is 1500 plus the item's index in appMenu.
		// The item at index 4 is tagged 1504, and quickAccessListener subtracts 1500 to get back
		// to 4.
		int qaCount = 0;
		for (int i = 0; i < appMenu.size(); i++) {
			if(appMenu.get(i).getQuickAccess() == 1 && qaCount == 0) {
				LinearLayout ll = (LinearLayout)findViewById(R.id.fastMenuContainer);
				// This makes the container visible even when the blank-extension branch above hid
				// it; only the MyDDS check at the end of refresh hides it again.
				ll.setVisibility(View.VISIBLE);
				qaButton1 = (ImageButton)findViewById(R.id.fastMenu1);
				qaButton1.setTag(1500 + i);
				qaButton1.setOnClickListener(quickAccessListener);
				Log.d(tag, "QA MenuItem: " + appMenu.get(i).getName());
				quickAccessImages(i, appMenu.get(i), R.id.menuQuickAccessImage, R.id.menuQuickAccessTitle1);
				qaCount++;
			}else if(appMenu.get(i).getQuickAccess() == 1 && qaCount == 1) {
				qaButton2 = (ImageButton)findViewById(R.id.fastMenu2);
				qaButton2.setTag(1500 + i);
				qaButton2.setOnClickListener(quickAccessListener);
				Log.d(tag, "QA MenuItem: " + appMenu.get(i).getName());
				quickAccessImages(i, appMenu.get(i), R.id.menuQuickAccessImage2, R.id.menuQuickAccessTitle2);
				qaCount++;
			}else if(appMenu.get(i).getQuickAccess() == 1 && qaCount == 2) {
				qaButton3 = (ImageButton)findViewById(R.id.fastMenu3);
				qaButton3.setTag(1500 + i);
				qaButton3.setOnClickListener(quickAccessListener);
				Log.d(tag, "QA MenuItem: " + appMenu.get(i).getName());
				quickAccessImages(i, appMenu.get(i), R.id.menuQuickAccessImage3, R.id.menuQuickAccessTitle3);
				qaCount++;
			}
	    }

    	// Cutoff five days before now, in epoch milliseconds. Rows older than this are deleted
    	// before the cards are read, so no card for them is built.
    	Calendar fiveDate = Calendar.getInstance();
	    fiveDate.setTime(new Date());
	    fiveDate.add(Calendar.DAY_OF_YEAR, -5);
	    long fiveDays = fiveDate.getTime().getTime();
	    
	    // The formatted cutoff is only logged.
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    String dateString = formatter.format( new Date(fiveDays) );
	    Log.d(tag, "FiveDate: " + dateString);
	    
	    
	    InfoDB idb2 = new InfoDB(this);
	    idb2.open();
	    idb2.deleteOldPush(fiveDays);
	    idb2.deleteOldQuickfill(fiveDays);
	    ArrayList<MessageItem> pushMessages = idb2.getPushMessages();
	    idb2.close();
	    
	    pushHolder = (LinearLayout) findViewById(R.id.push_notification_section);
	    // Clearing first lets refresh run repeatedly, from onResume, broadcasts, deletes and
	    // activity results, without stacking duplicate cards.
	    pushHolder.removeAllViews();
	    Log.d(tag, "Notification Size: " + pushMessages.size());
	    // One RelativeLayout card per message: a message button, a close image button and a date
	    // line.
	    for(int i = 0; i < pushMessages.size(); i++) {
	    	RelativeLayout relLayout = new RelativeLayout(getApplicationContext());
	    	int screenWidth;

	    	WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			screenWidth = display.getWidth();

			// Default card colour; messages of pushType 1 get their own colour so they stand out
			// from the rest.
			int bgColor = Color.parseColor("#99000000");

			if(pushMessages.get(i).pushType == 1) {
				bgColor = Color.parseColor("#99009900");
			}

			Button msgButton = new Button(getApplicationContext());
			msgButton.setBackgroundColor(bgColor);
			msgButton.setTextColor(Color.WHITE);
			msgButton.setText(pushMessages.get(i).message);
			msgButton.setSingleLine(false);
			msgButton.setLines(3);
			msgButton.setMaxLines(3);
			// Ids 1, 2 and 3 only need to be unique inside each card, because the layout rules
			// below refer to them within that card.
			msgButton.setId(1);
			msgButton.setPadding(20, 10, 60, 10);
			msgButton.setGravity(Gravity.LEFT);

			ImageButton msgImageButton = new ImageButton(getApplicationContext());
			msgImageButton.setBackgroundColor(Color.parseColor("#00000000"));
			msgImageButton.setId(2);
			msgImageButton.setImageResource(R.drawable.push_close);
			msgImageButton.setPadding(0, -20, 0, 0);

			// 12-hour time with the AM/PM marker, e.g. "03:05PM". postTime is read as milliseconds.
			String pattern = "MM/dd/yyyy  hh:mma";
		    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
		    // postTime is taken as epoch milliseconds by the Date constructor.
		    String dateString2 = dateFormat.format( new Date(pushMessages.get(i).postTime) );
			
			TextView msgDate = new TextView(getApplicationContext());
			msgDate.setTextColor(Color.WHITE);
			msgDate.setId(3);
			msgDate.setGravity(Gravity.RIGHT);
			msgDate.setSingleLine(true);
			msgDate.setLines(1);
			msgDate.setMaxLines(1);
			msgDate.setEllipsize(TextUtils.TruncateAt.END);
			msgDate.setText(dateString2);
			msgDate.setTextSize(12);
			msgDate.setPadding(0, 0, 10, 0);
			// Sizes are scaled by density. At screen width 1080 and density 3.0 the message is
			// 1080x210 px, the close button 162x120 px (15 percent of the width) and the date row
			// 1080x60 px.
			RelativeLayout.LayoutParams relLayoutParamsButton = new RelativeLayout.LayoutParams(screenWidth, (int) (70 * metrics.density));
			relLayoutParamsButton.setMargins(20, 20, 10, 0);
			RelativeLayout.LayoutParams relLayoutParamsImageButton = new RelativeLayout.LayoutParams((int) (screenWidth * 0.15), (int) (40 * metrics.density));
			relLayoutParamsImageButton.setMargins(0, 20, 10, 0);
			relLayoutParamsImageButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, msgButton.getId());
			RelativeLayout.LayoutParams relLayoutParamsTextDate = new RelativeLayout.LayoutParams(screenWidth, (int) (20 * metrics.density));
			relLayoutParamsTextDate.setMargins(20, 15, 10, 0);
			// Places the date line under the close button, which is aligned to the card's right
			// edge.
			relLayoutParamsTextDate.addRule(RelativeLayout.BELOW, msgImageButton.getId());


		    Log.d(tag, "Push Type Listener: "
		    		+ " ID: " + pushMessages.get(i).messageID
		    		+ " Message:" + pushMessages.get(i).message
		    		+ " Type:" + pushMessages.get(i).pushType);
		    // Both branches add the same three views; only pushType 1 makes the message itself
		    // open the specials list.
		    if(pushMessages.get(i).pushType == 1) {
		    	msgButton.setOnClickListener(new PushSpecialListener(pushMessages.get(i).messageID));
		    	relLayout.addView(msgButton, relLayoutParamsButton);
		    	relLayout.addView(msgImageButton, relLayoutParamsImageButton);
		    	relLayout.addView(msgDate, relLayoutParamsTextDate);
		    }
		    else {
		    	relLayout.addView(msgButton, relLayoutParamsButton);
		    	relLayout.addView(msgImageButton, relLayoutParamsImageButton);
		    	relLayout.addView(msgDate, relLayoutParamsTextDate);
		    }
		    // The delete listener carries both id and type because the two types live in different
		    // tables.
		    msgImageButton.setOnClickListener(new PushDeleteListener(pushMessages.get(i).messageID, pushMessages.get(i).pushType));
		    
		    pushHolder.addView(relLayout);
	    }
	    
		Log.d(tag, "appMenuOrtho size: " + appMenuOrtho.size());
		setupMenu(appMenuOrtho);

		// The quick-access row is hidden when force_my_dds is set or the package name matches
		// PACKAGE_MY_DDS, overriding anything set earlier in refresh.
		if(getResources().getBoolean(R.bool.force_my_dds) || (getApplicationContext().getPackageName().equalsIgnoreCase(getResources().getString(R.string.PACKAGE_MY_DDS)))) {
			LinearLayout quickAccessHolder = (LinearLayout)findViewById(R.id.fastMenuContainer);
			quickAccessHolder.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setLayoutResource(R.layout.main);
		super.onCreate(savedInstanceState);

		doLogo = false;
		getSupportActionBar().hide();

		// Defaults to false; doUpdate then defaults to !isSetup, so a normal launch refreshes
		// account data unless the intent says otherwise.
		boolean isSetup = getIntent().getBooleanExtra("isSetup", false);

		AccountDB adb = new AccountDB(this);
		adb.open();
		account = adb.getAccount();
		adb.close();

		ClientDB cdb = new ClientDB(this);
		cdb.open();
		clientInfo = cdb.getClient();
		cdb.close();

		InfoDB idb = new InfoDB(this);
		idb.open();
		// Both settings are reset to 0 on every creation of the home screen.
		idb.setSetting("finished", 0);
		idb.setSetting("processing", 0);
		idb.close();

		String testEncrypt = "TESTencrypt";
		byte[] inputBytes = testEncrypt.getBytes();

		Log.d(tag, "Before Encryption: " + testEncrypt);
		final String key = "this is a key";
		byte[] keyBytes = key.getBytes();
		String ns = getApplicationContext().getPackageName();

		ImageView view = (ImageView) findViewById(R.id.logo);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.headerImages);
		LinearLayout menuHolder = (LinearLayout) findViewById(R.id.menu_holder);
		pushHolder = (LinearLayout) findViewById(R.id.push_notification_section);

		Resources r = getResources();
		float valueInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135, r.getDisplayMetrics());
		float valueInPixels2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, r.getDisplayMetrics());
		Log.d(tag, "DP to pixels: 370dp=" + valueInPixels + " 96=" + valueInPixels2);
		int valueInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 800, getResources().getDisplayMetrics());
		int valueInDp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 100, getResources().getDisplayMetrics());
		Log.d(tag, "valueInPixels: " + valueInPixels);
		Log.d(tag, "valueInDP: " + valueInDp);
		Log.d(tag, "valueInDp2: " + valueInDp2);
		getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, R.layout.main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		Log.d(tag, "Screen Width: " + screenWidth + " Screen Height: " + screenHeight);

		float whiteGradientToPX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, r.getDisplayMetrics());
		float logoHeaderToPX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, r.getDisplayMetrics());
		float quickAccessToPX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, r.getDisplayMetrics());
		float quickTitleToPX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());

		// Same padding rule as the image branch of refresh, applied once before the first refresh.
		menuHolder.setPadding(0, screenHeight - ((int) whiteGradientToPX + (int) logoHeaderToPX + (int) quickAccessToPX + (int) quickTitleToPX) , 0, 0);

		ImageView mainBack = (ImageView) findViewById(R.id.main_background_image);
		mainBack.setImageDrawable(getHomeImage());
		
	    // The result given to the caller when this activity finishes is App.FINISH_RESULT.
	    setResult(App.FINISH_RESULT);
	    setupLogo();
	    
	    boolean doUpdate = getIntent().getBooleanExtra("shouldUpdateData", !isSetup);

		// An aligner notification sends toIntent plus a data string whose text before the first
		// '-' is the aligner id. For "12-x" the id is 12. A missing data string or a non-numeric
		// first part throws here.
		if(getIntent().hasExtra("toIntent")) {
			String toIntent = getIntent().getStringExtra("toIntent");
			int alignerID = Integer.valueOf(getIntent().getDataString().split("-")[0]);

			AlignerDB aldb = new AlignerDB(this);
			aldb.open();
			AlignerItem item = aldb.selectAlignerWithID(alignerID);
			aldb.close();

			// When the aligner exists, the account update is skipped. AlignerChange opens while
			// another tray remains, for example current 5 of 6 (5 + 1 <= 6). At current 6 of 6, or
			// for any other toIntent value, AlignerFinish opens.
			if (item != null) {
				doUpdate = false;
				Log.d(tag, "to intent: " + toIntent);

				if (toIntent.equals("AlignerChange")) {
					if (item.currentAligner + 1 <= item.totalAligners) {
						Intent intent = new Intent();
						intent.setClassName(AlignerChange.class.getPackage().getName(), AlignerChange.class.getName());
						intent.putExtra("alignerCurrent", alignerID);
						intent.putExtra("accountID", account.getID());
						startActivityForResult(intent, App.MAIN_MENU_CODE);
					} else {
						Intent intent = new Intent();
						intent.setClassName(AlignerFinish.class.getPackage().getName(), AlignerFinish.class.getName());
						intent.putExtra("alignerCurrent", alignerID);
						intent.putExtra("accountID", account.getID());
						startActivityForResult(intent, App.MAIN_MENU_CODE);
					}
				} else {
					Intent intent = new Intent();
					intent.setClassName(AlignerFinish.class.getPackage().getName(), AlignerFinish.class.getName());
					intent.putExtra("alignerCurrent", alignerID);
					intent.putExtra("accountID", account.getID());
					startActivityForResult(intent, App.MAIN_MENU_CODE);
				}
			}
		}
		// A value saved before recreation wins over the field's default, so the update below is
		// not repeated.
		if(savedInstanceState != null && savedInstanceState.containsKey("didUpdate")) {
			didUpdate = savedInstanceState.getBoolean("didUpdate");
		}
	    Log.d(tag, "didUpdate: " + didUpdate);
    	// The result of AccountProcessing arrives in onActivityResult under MAIN_MENU_CODE, which
    	// sets didUpdate and refreshes again.
    	if(doUpdate && !didUpdate) {
    		final Intent i = new Intent();
			i.setClassName(getApplicationContext().getPackageName(), AccountProcessing.class.getName());
			i.putExtra("accountID",  account.getID());
			if(clientInfo != null) {
				i.putExtra("clientID", clientInfo.getClientID());
			}
			startActivityForResult(i, App.MAIN_MENU_CODE);
    	}
	    
	    // Builds the screen right away; onResume calls refresh again once the activity resumes.
	    refresh();
	    
		LinearLayout layout1 = (LinearLayout)findViewById(R.id.main_menu_layout);
		Log.d(tag, "appMenuOrtho size: " + appMenuOrtho.size());

		//Recall reminder tracking: create the default reminder or reschedule the saved ones
		File reminderDir = getDir("reminder", Context.MODE_PRIVATE);
		File reminderFile = new File(reminderDir.getAbsolutePath()+"/reminders.txt");
		// The first run writes "4,<now in ms>" and schedules that reminder. Later runs read each
		// "type,time" line: type "0" cancels the reminder timer, and any other type reschedules
		// with both fields. Such a line must have a second field after the comma.
		if(!reminderFile.exists()) {
			try {
				Calendar reminderCalendar = Calendar.getInstance();
				reminderCalendar.setTimeInMillis(System.currentTimeMillis());
				reminderFile.createNewFile();
				FileWriter fw;
				fw = new FileWriter(reminderFile);

				BufferedWriter bw = new BufferedWriter(fw);
				bw.write("4" + "," + String.valueOf(reminderCalendar.getTimeInMillis()));
				bw.close();
				AccountEdit.setReminderTimer(getApplicationContext(), "4", String.valueOf(reminderCalendar.getTimeInMillis()));
				Log.d(tag, "Reminder Set");
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			File readFile = new File(reminderDir.getAbsolutePath()+"/reminders.txt");
			try {

				BufferedReader br = new BufferedReader(new FileReader(readFile));
				String sCurrentLine;
				while ((sCurrentLine = br.readLine()) != null) {
					String[] sCurrentLineSplit = sCurrentLine.split(",");
					if(sCurrentLineSplit[0].equals("0")) {
						Log.d(tag, "onCancel Recall Reminder: " + sCurrentLine);
						AccountEdit.cancelReminderTimer(getApplicationContext());
					}
					else {
						Log.d(tag, "onSave Recall Reminder: " + sCurrentLine);
						AccountEdit.setReminderTimer(getApplicationContext(), sCurrentLineSplit[0], sCurrentLineSplit[1]);
						Log.d(tag, "Reminder Set");
					}
				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Rewards are set up once here; onResume only updates the points text afterwards.
		setupRewards();
	}



	/**
	 * Clears the grid and adds one row view per collection. The loop index is passed along because
	 * the row's click tags carry it back to toMenuOrtho.
	 */
	private void setupMenu(ArrayList<MenuItemCollection> menuItems) {
		boolean isMyDDS = getApplicationContext().getPackageName().equalsIgnoreCase(getResources().getString(R.string.PACKAGE_MY_DDS));
		LinearLayout ll_menu = (LinearLayout)findViewById(R.id.main_menu_layout);
		ll_menu.removeAllViews();

		for(int i = 0; i < menuItems.size(); i++) {
			LinearLayout ll_menu1 = (LinearLayout)findViewById(R.id.main_menu_layout);
			ll_menu1.addView(getMenuItem(i, menuItems));
		}
	}

	/**
	 * Reads the current account fresh from the database instead of using the cached field.
	 */
	private AccountItem getUserAccount() {
		AccountDB adb = new AccountDB(getApplicationContext());
		adb.open();
		AccountItem account = adb.getAccount();
		adb.close();
		return account;
	}

	/**
	 * Sorts a menu value into contact or care groups: "refer" gives CATEGORY_CONTACT, "planner"
	 * gives CATEGORY_CARE, and "map" gives CATEGORY_NONE. Matching is exact and case-sensitive.
	 */
	private int getMenuCategoryForItem(MenuItem menuItem) {
		ArrayList<String> contact_values = new ArrayList<String>();
		ArrayList<String> care_values = new ArrayList<String>();

		String[] contact_strings = {"refer", "contact", "website", "social", "specials"};
		String[] care_strings = {"planner", "services", "aligner", "photo", "education", "request_apt", "pain_center"};

		contact_values.addAll(Arrays.asList(contact_strings));
		care_values.addAll(Arrays.asList(care_strings));

		String value = menuItem.getValue();
		Log.d(tag, "Menu Item Value: " + value);
		Log.d(tag, "Menu Item ID: " + menuItem.getMenuID());

		if(contact_values.contains(value)){
			return CATEGORY_CONTACT;
		}else if(care_values.contains(value)){
			return CATEGORY_CARE;
		}else{
			return CATEGORY_NONE;
		}
	}

	/**
	 * Returns early when rewards are disabled, leaving the indicator as the layout defines it.
	 * Otherwise it shows the points and wires the indicator's click handler, which re-reads client
	 * and account at tap time.
	 */
	private void setupRewards() {
		RewardHandler rh = new RewardHandler(this);
		if(!rh.isEnabled()) {
			return;
		}
		rh.setAccount(getUserAccount().getEmail());

		RelativeLayout rl_rewards = (RelativeLayout) findViewById(R.id.rl_rewards_home);
		rl_rewards.setVisibility(View.VISIBLE);

		TextView tv_points = (TextView) findViewById(R.id.tv_reward_points_home);
		tv_points.setText(rh.getPoints() + "");

		LinearLayout ll_rewards = (LinearLayout) findViewById(R.id.ll_rewards_home);
		ll_rewards.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("", "rewards indicator clicked");
				ClientDB cdb = new ClientDB(getApplicationContext());
				cdb.open();
				ClientItem client = cdb.getClient();
				cdb.close();

				AccountDB adb = new AccountDB(getApplicationContext());
				adb.open();
				AccountItem mainAccount = adb.getAccount();
				int accounts = adb.count();
				adb.close();

				// No agreement shows the no-account alert with the dentist's name filled in. More
				// than one account asks RewardsActivity to let the user pick a member.
				if(!mainAccount.getAgreement()) {
					String txtNoAccount = MobileDentist.this.getContent(R.string.KEY_WARNING_NO_ACCOUNT, R.string.WARNING_NO_ACCOUNT);
					txtNoAccount = txtNoAccount.replace("{dentist_name}", client.getDisplayName());
					MobileDentist.this.showAlert(txtNoAccount);
				} else if(accounts > 1){
					Intent i = new Intent(ctx, RewardsActivity.class);
					i.putExtra("selectMember", true);
					MobileDentist.this.startActivity(i);
				} else {
					Intent i = new Intent(ctx, RewardsActivity.class);
					MobileDentist.this.startActivity(i);
				}
			}
		});
	}

	@SuppressLint("NewApi")
    private void animateToNext() {
		Integer version = Integer.valueOf(Build.VERSION.SDK_INT);
		// Only SDK levels above LOLLIPOP get the shared-element transition; on older levels
		// nothing is started.
		if(version > Build.VERSION_CODES.LOLLIPOP){
			Intent intent = new Intent(ctx, RewardsActivity.class);
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        } // else no anim
	}

	private void showSuccessScreen() {
		Intent i = new Intent(ctx, RewardSuccessActivity.class);
		// Always reports a fixed 100 points.
		i.putExtra("points_earned", 100);
		startActivity(i);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	/**
	 * Updates only the points text; setupRewards must already have made the indicator visible.
	 */
	private void refreshRewardsIndicator() {
		RewardHandler rh = new RewardHandler(this);
		if (!rh.isEnabled()) {
			return;
		}
		rh.setAccount(getUserAccount().getEmail());

		TextView tv_points = (TextView) findViewById(R.id.tv_reward_points_home);
		tv_points.setText(rh.getPoints() + "");
	}

	/**
	 * checks if the success screen should be shown and shows it if so.
	 * @return always true.
	 */
	private boolean showRewardSuccessIfNecessary() {
		// Unlike the other reward methods, this one does not check isEnabled first.
		RewardHandler rh = new RewardHandler(this);
		rh.setAccount(getUserAccount().getEmail());
		if (rh.getShowSignupAward()) {
			// The flag is cleared before the points are checked, so the welcome screen is offered
			// at most once even when the balance is 0.
			rh.setShowSignupAward(false);

			int points = rh.getPoints();
			if (points > 0) {
				Intent i = new Intent(this, RewardSuccessActivity.class);
				i.putExtra("points_earned", points);
				i.putExtra("title", getResources().getString(R.string.welcome_points_title));
				i.putExtra("subtitle", getResources().getString(R.string.welcome_points_subtitle));
				startActivity(i);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		}
		return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any result for MAIN_MENU_CODE, including a cancel, marks the update as done and rebuilds
    	// the screen.
    	if(requestCode == App.MAIN_MENU_CODE) {
			didUpdate = true;
			Log.d(tag, "didUpdate:" + didUpdate);
			refresh();
    	}
    	else if(requestCode == App.SELECT_LOCATION_CODE && resultCode > 0) {
    		ClientDB cdb = new ClientDB(this);
    		cdb.open();
    		LocationItem item = cdb.getLocation(resultCode);
    		cdb.close();

    		String company = item.getName();
    		String address = item.getAddress();
    		String city = item.getCity();
    		String state = item.getState();
    		String zip = item.getZip();

    		// The geo URI queries name, address, city, state and zip joined by '+', in the form
    		// geo:0,0?q=<name>+<address>+<city>+<state>+<zip>&z=15.
    		Uri mapUri = Uri.parse("geo:0,0?q=" + company +
    				"+" + address +
					"+" + city +
					"+" + state +
					"+" + zip + "&z=15");
    		Intent i = new Intent(Intent.ACTION_VIEW, mapUri);
    		startActivity(i);
    	}
    }

	/**
	 * Click handler for pushType 1 cards; the id it holds is the push message id, passed on as
	 * FROM_SPECIAL_PUSH_NOTIFICATION_ID.
	 */
	public class PushSpecialListener implements OnClickListener {
        int menuID;

        public PushSpecialListener(int menuID) {

            this.menuID = menuID;

        }
        @Override
        public void onClick(View v) {
            Log.d(tag, "Push Special Button Clicked");
        	InfoDB idb = new InfoDB(getApplicationContext());
        	idb.open();
        	idb.close();

            Intent intent = new Intent();
            String ns = getApplicationContext().getPackageName();
            String intentName = "SpecialList";

			// Uses the same table, file and folder extras as the specials menu, plus two flags
			// telling SpecialList it came from a notification.
			intent.setClassName(ns, ns +"."+ intentName);
			intent.putExtra("tableName", "special");
			intent.putExtra("fileName", "special_mo_");
			intent.putExtra("folderName", "specials");
			intent.putExtra("clientID", clientInfo.getClientID());
			intent.putExtra("doUpdate", !specialsUpdated);
			intent.putExtra("version", new String[]{"special"});
			intent.putExtra("orderByPriority", true);
			intent.putExtra("FROM_SPECIAL_PUSH_NOTIFICATION", true);
			intent.putExtra("FROM_SPECIAL_PUSH_NOTIFICATION_ID", menuID);

            // Set before the start, so later openings of specials skip the update.
            specialsUpdated = true;
			startActivity(intent);
        }
    }

    /**
     * Close-button handler; the pushType it holds picks which InfoDB table loses the row.
     */
    public class PushDeleteListener implements OnClickListener {
        int pushID;
        int pushType;

        public PushDeleteListener(int pushID, int pushType) {

            this.pushID = pushID;
            this.pushType = pushType;
            
        }
        @Override
        public void onClick(View v) {
        	Log.d(tag, "Push Delete Button Clicked");
        	InfoDB idb = new InfoDB(getApplicationContext());
        	idb.open();
        	if(pushType == 1) {
        		Log.d(tag, "Deleted Push Special ID: " + pushID);
        		idb.deletePushSpecial(pushID);
        	}
        	else {
        		Log.d(tag, "Deleted Quick FIll ID: " + pushID);
        		idb.deleteQuickFill(pushID);
        	}
        	idb.close();
        	// refresh redraws the card stack from the database, so the deleted card disappears.
        	refresh();
        }
    }

    /**
     * Finds the quick-access icon. It first looks for a downloaded file in the private "menu"
     * folder whose name matches the item value, taking the first match. Otherwise it uses a
     * bundled drawable named value_typeID, falling back to the bare value. For "links" the menu id
     * is appended first, so menu 7 searches "links_7", then drawable "links_7_<type>", then
     * "links_7".
     */
    public void quickAccessImages(int index, MenuItem mi, int qaID, int qaTitleID) {
	    File cDir = getApplicationContext().getDir("menu", Context.MODE_PRIVATE);
	    String fileName = mi.getValue();
	    if(fileName.equals("links")){
	    	fileName = fileName + "_" + mi.getMenuID();
	    	Log.d(tag, "ListFileName1: " + fileName);
	    }
	    Log.d(tag, "ListFileName2: " + fileName);
	    NameFilter filter = new NameFilter(fileName);
	    File[] files = cDir.listFiles(filter);

	    ImageView icon = (ImageView) findViewById(qaID);
	    Log.d(tag, "FilesLength: " + files.length);
	    if(files.length > 0) {

	    	BitmapDrawable drbl = new BitmapDrawable(getApplicationContext().getResources(), files[0].getAbsolutePath());

	    	Log.d(tag, "drblAbsolute: " + files[0].getAbsolutePath());
	    	icon.setImageDrawable(drbl);
	    }
	    else {
	    	// The type defaults to the general client type here, whereas the grid icons default to
	    	// the ortho type.
	    	int typeID = ClientItem.CLIENT_TYPE_GENERAL;
	    	if(clientInfo != null) {
	    		typeID = clientInfo.getTypeID();
	    	}

	    	int defaultRid =   getApplicationContext().getResources().getIdentifier(fileName, "drawable",  getApplicationContext().getPackageName());
	    	int typeRid =   getApplicationContext().getResources().getIdentifier(fileName + "_" + typeID, "drawable",  getApplicationContext().getPackageName());

	    	if(typeRid > 0) {
	    		Log.d(tag, "typeRid:" + typeRid);
	    		icon.setImageResource(typeRid);
	    	}
	    	else {
	    		Log.d(tag, "defaultRid:" + defaultRid);
	    		icon.setImageResource(defaultRid);
	    	}
	    }

	    TextView quickAccessTitle = (TextView)findViewById(qaTitleID);
	    // An empty quick title falls back to the item's full name.
	    if(mi.getQuickTitle().equals("")) {
	    	quickAccessTitle.setText(mi.getName());
	    }
	    else {
	    	quickAccessTitle.setText(mi.getQuickTitle());
	    }

	}

    public void setupLogo() {
    	ImageView img = (ImageView) findViewById(R.id.logo);
	    // getLogo comes from the base activity.
	    Drawable logo = getLogo();

	    img.setImageDrawable(logo);
    }

    /**
     * Dispatches a grid or quick-access item by its value. "map" and "website" start external
     * views directly. Every other value sets intentName, and a non-empty intentName becomes the
     * class ns + "." + intentName. That intent is started at the end with accountID, selectMember
     * when there is more than one account, and value-specific extras. Callers pass a non-null
     * item; only the map test checks for null.
     */
    public void toMenu(MenuItem mi) {
			String ns = getApplicationContext().getPackageName();

			ClientDB cdb = new ClientDB(getApplicationContext());
			cdb.open();
			ClientItem client = cdb.getClient();
			cdb.close();
			AccountDB adb = new AccountDB(getApplicationContext());
			adb.open();
			AccountItem mainAccount = adb.getAccount();
			int accounts = adb.count();
			adb.close();
			Log.d(tag, "agree: " + mainAccount.getAgreement());
			String webStyle = getString(R.string.WEB_HEADING) + getString(R.string.WEB_SUBHEADING) +  getString(R.string.WEB_CONTENT);
			int currentAligner = 0;
			int nextAligner = 0;
			boolean doChange = false;
			if (mi != null && mi.getValue().equals("map")) {
				cdb = new ClientDB(getApplicationContext());
				cdb.open();
				ArrayList<LocationItem> locations = cdb.getLocations();
				cdb.close();
				Log.d(tag, "locations: " + locations.size());
				// With zero or one location the map shows the client's own address. A single
				// stored location replaces every field of it.
				if(locations.size() <= 1) {
					String company = clientInfo.getCompanyName();
					String address = clientInfo.getAddress();
					String city = clientInfo.getCity();
					String state = clientInfo.getState();
					String zip = clientInfo.getZip();

					if(locations.size() == 1) {
						company = locations.get(0).getName();
						address = locations.get(0).getAddress();
						city = locations.get(0).getCity();
						state = locations.get(0).getState();
						zip = locations.get(0).getZip();
					}

					Uri mapUri = Uri.parse("geo:0,0?q=" + company +
							"+" + address +
							"+" + city +
							"+" + state +
							"+" + zip + "&z=15");
					Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
					startActivity(intent);
				}
				else {
					// With several locations the user picks one; onActivityResult then opens the
					// map for the returned location id.
					final Intent li = new Intent();
					li.setClassName(getApplicationContext().getPackageName(), SelectLocation.class.getName());
					li.putExtra("titleDisplay", getApplicationContext().getString(R.string.SELECT_DIRECTION_TITLE));
					startActivityForResult(li, App.SELECT_LOCATION_CODE);
				}
			}
			else if(mi.getValue().equals("website")) {
				if(clientInfo.getWebsite() != null && !clientInfo.getWebsite().equals("")) {
					Uri webUri = Uri.parse(clientInfo.getWebsite());
					Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
					startActivity(intent);
				}
				else {
					// A null or empty website shows this alert instead.
					showAlert("Could not open website.");
				}

			} else {
				Intent intent = new Intent();
				String intentName = "";
				// Built up front because several branches share it; each of those branches shows
				// it and leaves intentName empty when the main account has no agreement, so
				// nothing starts.
				String txtNoAccount = getContent(R.string.KEY_WARNING_NO_ACCOUNT, R.string.WARNING_NO_ACCOUNT);
				txtNoAccount = txtNoAccount.replace("{dentist_name}", client.getDisplayName());
				if(mi.getValue().equals("pain_center")) {
					PainDB pdb = new PainDB(getApplicationContext());
					pdb.open();
					// Clears the teeth table first, so each emergency flow starts with no teeth
					// selected.
					pdb.clearTeeth();
					pdb.close();
					Log.d(tag, "include teeth: " + includeTeeth);
					intentName = includeTeeth ? "EmergencyTeeth" : "EmergencySelectType";
				}
				else if(mi.getValue().equals("request_apt")) {
					if(!mainAccount.getAgreement())
						showAlert(txtNoAccount);
					else
						intentName = "ChoiceScreen";
				}
				else if(mi.getValue().equals("awards")) {
					if(!mainAccount.getAgreement())
						showAlert(txtNoAccount);
					else
						intentName = "RewardsActivity";
				}
				else if(mi.getValue().equals("planner")) {
					intentName = "Treatments";
				}
				else if(mi.getValue().equals("my_account")) {
					intentName = "AccountEdit";
				}
				else if(mi.getValue().equals("contact")) {
					ContactDB ctdb = new ContactDB(getApplicationContext());
					ctdb.open();
					ArrayList<ContactItem> contacts = ctdb.getContacts();
					ctdb.close();
					Log.d(tag, "locations: " + contacts.size());
					// Exactly one contact opens a WebContent page built here, with call and email
					// buttons, started for a result so the screen refreshes on return. Zero or
					// several contacts open the Contact list.
					if(contacts.size() == 1) {
						ContactItem contact = contacts.get(0);

						String style = "<style>body{font-size:16px;font-family:Arial;color:#000000;padding:10px;line-height:22px;} h3{padding-bottom:5px;margin-bottom:0px;color:#1462b5;} .imageHolder{display:block;width:290px;text-align:center;} img{max-width:290px;max-height:200px;} div{font-weight:bold;font-size:14px;}</style>";

						File cDir = getDir("contacts", Context.MODE_PRIVATE);

						NameFilter filter = new NameFilter("contact_mo_"+contact.getContactID());
						File[] files = cDir.listFiles(filter);
						String cImage = "";
						Log.d(tag, "files: " + files.length);
						// A downloaded photo named contact_mo_<id> is embedded by its file path;
						// without one the page has no image.
						if(files.length > 0) {
							cImage = "<div class='imageHolder'><img src='file://" + files[0].getPath() + "' /></div>";
						}

						String content = "<html><head><title>Dental Anywhere</title>" + style + "<body>";
						content += cImage + "<h3>" + contact.getName() + "</h3><div>" + contact.getTitle() + "</div><div>" + contact.getEmail() + "</div><div>"+contact.getPhone()+"</div><p></p>" +contact.getContent()+ "<br><br><br><br><br>";
						content += "</body></html>";

						final Intent i = new Intent();
						i.setClassName(getApplicationContext().getPackageName(), WebContent.class.getName());
						i.putExtra("leftTitle", getResources().getString(R.string.call));
						i.putExtra("leftAction", Intent.ACTION_DIAL);
						i.putExtra("leftContent", "tel:" + contact.getPhone());
						i.putExtra("rightTitle", getResources().getString(R.string.email));
						i.putExtra("rightAction", SendEmail.class.getName());
						i.putExtra("contentID", contact.getContactID());
						i.putExtra("htmlContent", content);
						startActivityForResult(i, App.MAIN_MENU_CODE);
					}
					else {
						intentName = "Contact";
					}
				}
				else if(mi.getValue().equals("refer")) {
					if(!mainAccount.getAgreement())
						showAlert(txtNoAccount);
					else
						intentName = "ChoiceScreen";
				}
				else if(mi.getValue().equals("aligner")) {
					AlignerDB aldb = new AlignerDB(this);
					aldb.open();
					ArrayList<AlignerItem> aligners = aldb.selectAllAligners();
					if(aligners.size()>0){
						boolean isComplete = false;
						// Only aligners that pass alignerIsValid and whose nextChange, stored in
						// seconds (times 1000L gives milliseconds as a long), is in the past count
						// as due. For example, id 3 due at tray 4 of 10 and then id 8 due at tray
						// 10 of 10: id 3 becomes current and id 8 next, then 10 + 1 > 10 sets
						// isComplete and makes id 8 current as well.
						for(int i=0;i<aligners.size();i++){
							String status = AlignerSettings.alignerIsValid(aligners.get(i));
							if(status.equals(""))
							{
								Calendar alignerCal = Calendar.getInstance();
								alignerCal.setTimeInMillis(aligners.get(i).nextChange*1000L);
								Calendar now = Calendar.getInstance();
								if(now.compareTo(alignerCal)>0){
									if(currentAligner == 0)
										currentAligner = aligners.get(i).alignerID;
									else if(nextAligner == 0)
										nextAligner = aligners.get(i).alignerID;
									if(aligners.get(i).currentAligner+1 > aligners.get(i).totalAligners){
										isComplete = true;
										currentAligner = aligners.get(i).alignerID;
									}
								}
							}
						}
						// Precedence: if nothing is due, the list opens. Otherwise, if a due
						// aligner is past its last tray, the finish screen opens for that aligner
						// (currentAligner), which AlignerFinish deletes; the other arch stays.
						if(currentAligner==0)
							intentName = "AlignerList";
						else if(isComplete == true)
							intentName = "AlignerFinish";
						else{
							intentName = "AlignerChange";
							doChange = true;
					}
					}
					else
						intentName = "AlignerStart";
					aldb.close();
				}
				else if(mi.getValue().equals("facebook")) {
					intentName = "FacebookStart";

				}
				else if(mi.getValue().equals("specials")) {
					intentName = "SpecialList";
				}
				else if(mi.getValue().equals("hours")) {
					intentName = "WebContent";
				}
				else if(mi.getValue().equals("services")) {
					intentName = "Services";

				}
				else if(mi.getValue().equals("feedback")) {
					if(mi.getContent().equals(""))
						intentName = "FeedbackBegin";
					else
						intentName = "LinkContent";
				}
				else if(mi.getValue().equals("doctors")) {
					intentName = "SpecialList";
				}
				else if(mi.getValue().equals("education")) {
					intentName = "SpecialList";
				}
				else if(mi.getValue().equals("social")) {
					intentName = "SpecialList";
				}
				else if(mi.getValue().equals("links")) {
					if(mi.getContent().equals(""))
						intentName = "SpecialList";
					else
						intentName = "LinkContent";
				}
				else if(mi.getValue().equals("payment")) {
					intentName = "BillPayStart";
				}
				else if(mi.getValue().equals("photo")) {
					intentName = "TakePhoto";
				}
				else if(mi.getValue().equals("forms")) {
					intentName = "FormsInit";
				}
				else if(mi.getValue().equals("family")) {
					if(!mainAccount.getAgreement())
						showAlert(txtNoAccount);
					else
						intentName = "AccountSelect";
				}
				// An empty intentName, left by a failed agreement check, starts nothing.
				if(!intentName.equals("")) {
					intent.setClassName(ns, ns +"."+ intentName);

					intent.putExtra("accountID", mainAccount.getID());
					// More than one account asks the next screen to let the user choose a family
					// member.
					if(accounts > 1) {
						intent.putExtra("selectMember", true);
					}
					// Hours are wrapped in an HTML page with the app's web styles. An empty hours
					// text becomes a fixed message, and the call button title is added only when a
					// support phone exists.
					if(mi.getValue().equals("hours")) {
						String content = "<html><head><style>"+webStyle+"</style></head><body>";
						String hours = client.getHours();
						if(hours.equals(""))
							hours = "Please contact us for availability.";
						content += hours + "<br><br><br><br>";
						content += "</body></html>";
						intent.putExtra("htmlContent", content);
						intent.putExtra("leftAction", Intent.ACTION_DIAL);
						if(client.getSupportPhone() == null) {
							intent.putExtra("leftContent", "");
						}
						else if(client.getSupportPhone().equals("")) {
							intent.putExtra("leftContent", "");
						}
						else {
							intent.putExtra("leftTitle", getResources().getString(R.string.call_our_office));
							intent.putExtra("leftContent", "tel:" + client.getSupportPhone());
						}

					}
					else if(mi.getValue().equals("refer")) {
						// ChoiceScreen gets parallel arrays, so each title lines up with the
						// screen name at the same index.
						String[] shareTitles = {getResources().getString(R.string.select_from_contacts), getResources().getString(R.string.enter_contact_manually)};
						String[] shareIntents = {"ReferralFind", "ReferralEdit"};

						intent.putExtra("trackPage", "Refer");
						intent.putExtra("actionbar_title_key", R.string.title_refer);
						intent.putExtra("choiceTitles",  shareTitles);
						intent.putExtra("choiceIntents", shareIntents);
						intent.putExtra("choiceHeader", getResources().getString(R.string.how_would_you_like_to_choose_contact_to_refer));
					}
					else if(mi.getValue().equals("request_apt")) {
						String[] shareTitles = {getResources().getString(R.string.request_next_available), getResources().getString(R.string.request_to_fit_schedule)};
						String[] shareIntents = {"RequestAptTreatment", "RequestAptSchedule"};

						intent.putExtra("trackPage", "RequestApt");
						intent.putExtra("actionbar_title_key", R.string.title_request_appointment);
						intent.putExtra("choiceTitles",  shareTitles);
						intent.putExtra("choiceIntents", shareIntents);
						intent.putExtra("choiceHeader", getResources().getString(R.string.how_would_you_like_to_request_appointment));
						intent.putExtra("shouldSelectAccount", true);
		     	    }
		     	    else if(mi.getValue().equals("photo")) {
		     	    	intent.putExtra("isEmergency", false);
		     	    	intent.putExtra("takePictureTitle", getContent(R.string.KEY_PHOTO_CONSULT_CONTENT, R.string.PHOTO_CONSULT_CONTENT));
			     		intent.putExtra("nextIntent", "EmergencyComments");
		     	    }
		     	    else if(mi.getValue().equals("doctors")) {
		     	    	InfoDB idb = new InfoDB(this);
		     	    	idb.open();
		     	    	ArrayList<SpecialItem> doctors =  idb.getSpecials("doctor", true);
		     	    	idb.close();
		     	    	intent.putExtra("actionbar_title_key", R.string.title_doctors);
		     	    	Log.d(tag, "doctors: " + doctors.size());
		     	    	if(doctors.size() > 1) {
				         	intent.putExtra("tableName", "doctor");
				         	intent.putExtra("fileName", "doctor_mo_");
				         	intent.putExtra("folderName", "doctors");
				         	intent.putExtra("orderByPriority", true);
		     	    	}
		     	    	else if(doctors.size() == 1) {
	     	    			intent.setClassName(ns, ns +".WebContent");
	     	    			intent.putExtra("htmlContent", SpecialList.getItemDetails(this, doctors.get(0), "doctors", "doctor_mo_"));
		     	    	}
		     	    }
		     	    else if(mi.getValue().equals("my_account")) {
		     	    	intent.putExtra("shouldUpdateData", true);
		     	    }
		     	    else if(mi.getValue().equals("education")) {
		     	    	intent.putExtra("tableName", "education");
		     	    	intent.putExtra("fileName", "education_mo_");
		     	    	intent.putExtra("folderName", "education");
		     	    	intent.putExtra("orderByPriority", false);
		     	    }
		     	    else if(mi.getValue().equals("specials")) {
		     	    	intent.putExtra("actionbar_title_key", R.string.title_specials);
		     	    	intent.putExtra("tableName", "special");
		     	    	intent.putExtra("fileName", "special_mo_");
		     	    	intent.putExtra("folderName", "specials");
		     	    	intent.putExtra("clientID", clientInfo.getClientID());
		     	    	intent.putExtra("doUpdate", !specialsUpdated);
						intent.putExtra("version", new String[]{"special"});
		     	    	intent.putExtra("orderByPriority", true);
		     	    	specialsUpdated = true;
    	    		}
		     	    else if(mi.getValue().equals("payment")) {

				         String billpaytitle = getResources().getString(R.string.BILL_PAY_START_TITLE);
				         String billpayContent = getResources().getString(R.string.BILL_PAY_START_CONTENT);
				         // Reopens the ClientDB object closed near the top of the method to read
				         // the pay flags.
				         cdb.open();
				         ClientItem cItem = cdb.getClient();
				         int qpay = cItem.quickPay;
				         int pPay = cItem.payPlan;
				         cdb.close();

				         intent.putExtra("quickPayKey", qpay);
				         intent.putExtra("payPlanKey", pPay);
				         intent.putExtra("leftTitle", "Continue");
				         intent.putExtra("htmlContent", "<h2>" + billpaytitle + "</h2>" + billpayContent);
				         intent.putExtra("menuID", mi.getMenuID());
		     	    }
		     	    else if(mi.getValue().equals("links")) {
		     	    	InfoDB idb = new InfoDB(this);
		     	    	idb.open();
		     	    	ArrayList<SpecialItem> links =  idb.getLinks(mi.getMenuID());
		     	    	idb.close();
		     	    	if(intentName.equals("SpecialList")) {
		     	    		if(links.size() == 1) {
		     	    			Uri webUri = Uri.parse(links.get(0).getContent());
		     	    			intent = new Intent(Intent.ACTION_VIEW, webUri);
		     	    		}
		     	    		else {
		     	    			intent.putExtra("tableName", "links");
		     	    			intent.putExtra("fileName", "link_mo_");
		     	    			intent.putExtra("folderName", "links");
				         	  	intent.putExtra("orderByPriority", true);
				         	  	intent.putExtra("contentIsUrl", true);
				         	  	intent.putExtra("menuID", mi.getMenuID());
		     	    		}
		     	    	}
		     	    	else {
		     	    		if(links.size() > 1) {
		     	    			intent.putExtra("leftTitle", "Next");
		     	    		}
		     	    		else {
		     	    			intent.putExtra("leftTitle", "Continue");
		     	    		}
		     	    		intent.putExtra("htmlContent", "<h2>" + mi.getName() + "</h2>" + mi.getContent());
		     	    		intent.putExtra("menuID", mi.getMenuID());
		     	    	}
    	    		}
		     	    else if(mi.getValue().equals("feedback")) {
		     	    	InfoDB idb = new InfoDB(this);
		     	    	idb.open();
		     	    	ArrayList<SpecialItem> feedback =  idb.getLinks(mi.getMenuID());
		     	    	idb.close();
		     	    	if(intentName.equals("SpecialList")) {
		     	    		if(feedback.size() == 1) {
		     	    			Uri webUri = Uri.parse(feedback.get(0).getContent());
		     	    			intent = new Intent(Intent.ACTION_VIEW, webUri);
		     	    			startActivity(intent);
		     	    		}
		     	    		else {
		     	    			intent.putExtra("tableName", "feedback");
		     	    			intent.putExtra("fileName", "feedback_mo_");
		     	    			intent.putExtra("folderName", "feedback");
				         	  	intent.putExtra("orderByPriority", true);
				         	  	intent.putExtra("contentIsUrl", true);
				         	  	intent.putExtra("menuID", mi.getMenuID());
		     	    		}
		     	    	}
		     	    	else {
		     	    		if(feedback.size() > 1) {
		     	    			intent.putExtra("leftTitle", "Next");
		     	    		}
		     	    		else {
		     	    			intent.putExtra("leftTitle", "Continue");
		     	    		}
		     	    		intent.putExtra("htmlContent", "<h2>" + mi.getName() + "</h2>" + mi.getContent());
		     	    		intent.putExtra("menuID", mi.getMenuID());
		     	    	}
		     	    }
		     	    else if(mi.getValue().equals("doctors")) {
		     	    	InfoDB idb = new InfoDB(this);
		     	    	idb.open();
		     	    	ArrayList<SpecialItem> doctors =  idb.getSpecials("doctor", true);
		     	    	idb.close();
		     	    	Log.d(tag, "doctors: " + doctors.size());
		     	    	if(doctors.size() > 1) {
				         	  intent.putExtra("tableName", "doctor");
				         	  intent.putExtra("fileName", "doctor_mo_");
				         	  intent.putExtra("folderName", "doctors");
				         	  intent.putExtra("orderByPriority", true);
		     	    	}
		     	    	else if(doctors.size() == 1) {
	     	    			intent.setClassName(ns, ns +".WebContent");
	     	    			intent.putExtra("htmlContent", SpecialList.getItemDetails(this, doctors.get(0), "doctors", "doctor_mo_"));
	     	    			trackPage("/"+currentPath+"/"+doctors.get(0).getTitle());
		     	    	}

		     	    }
		     	    else if(mi.getValue().equals("aligner")) {
		     	    	intent.putExtra("alignerCurrent", currentAligner);
		     	    	intent.putExtra("alignerNext", nextAligner);
		     	    	// The extra key is spelled "allignerDoChange"; the receiving screens must
		     	    	// read that same spelling.
		     	    	intent.putExtra("allignerDoChange", doChange);
		     	    }
		     	    else if(mi.getValue().equals("social")) {
		     	    	intent.putExtra("actionbar_title_key", R.string.title_review);
		     	    	intent.putExtra("tableName", "social");
		     	    	intent.putExtra("fileName", "social_mo_");
		     	    	intent.putExtra("folderName", "social");
		     	    	intent.putExtra("orderByPriority", true);
		     	    	intent.putExtra("contentIsUrl", true);
		     	    }
		     	    if(intent != null)
		     	    	startActivity(intent);
				}
			}
	}

	/**
	 * Inflates one single-item menu view. It replaces {dentist_name} in the title, and uses the
	 * menu id as the view id. Registering id to value in menu_id_map is what lets onClick route
	 * the tap to menuItemClicked.
	 */
	public View getMenuItemLayout(MenuItem item) {
		//get the instance of the layout inflater
		View v = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_menu_single_item, null);

		TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
		ImageView iv_icon = (ImageView) v.findViewById(R.id.iv_icon);

		//get the display name of the dentist, or "My Dentist" when there is none
		String dispName = "My Dentist";
		// An empty display name gives the fallback "My Dentist".
		if(!clientInfo.getDisplayName().equals("")) {
			dispName = clientInfo.getDisplayName();
		}

		//use the menu id as the view id and map it to the menu value for the click handler
		v.setId(item.getMenuID());
		v.setOnClickListener(this);
		menu_id_map.put(item.getMenuID(), item.getValue());

		tv_title.setText(item.getName().replace("{dentist_name}",dispName));

		setMenuItemIcon(iv_icon, item);

		return v;
	}


	//helper method that sets the icon of a single menu item
	private void setMenuItemIcon(ImageView iv_icon, MenuItem item) {
		//get reference to menu directory
		File cDir = ctx.getDir("menu", Context.MODE_PRIVATE);

		//Try to see if we can get the file
		String fileName = item.getValue();
		Log.d(tag, "FileName: " + fileName);
        if(fileName.equals("links")){
        	fileName = fileName + "_" + item.getMenuID();
        	Log.d(tag, "ListFileName1: " + fileName);
        }else
        {
        	Log.d(tag, "Filename not equal to links");
        }

		NameFilter filter = new NameFilter(fileName);
	    File[] files = cDir.listFiles(filter);
	    //fall back to the bundled drawable, preferring the one for the client's type id
	    if(files.length > 0) {
	    	BitmapDrawable drbl = new BitmapDrawable(ctx.getResources(), files[0].getAbsolutePath());
	    	iv_icon.setImageDrawable(drbl);

	    }
	    else {
	    	int typeID = ClientItem.CLIENT_TYPE_ORTHO;
	    	if(clientInfo != null) {
	    		Log.d(tag, "Type ID: " + clientInfo.getTypeID());
	    		typeID = clientInfo.getTypeID();
	    	}

	    	int defaultRid =   ctx.getResources().getIdentifier(item.getValue(), "drawable",  ctx.getPackageName());
			int typeRid =   ctx.getResources().getIdentifier(item.getValue() + "_" + typeID, "drawable",  ctx.getPackageName());

	    	if(typeRid > 0) {
	    		iv_icon.setImageResource(typeRid);
	    	}
	    	else {
	    		iv_icon.setImageResource(defaultRid);
	    	}
	    }
	}

	/**
	 * Filled by getMenuItemLayout and read by onClick; an entry is overwritten when the same menu
	 * id is laid out again, and none are removed.
	 */
	private HashMap<Integer, String> menu_id_map = new HashMap<Integer, String>();

	//Get the menu view, for the layout.
	public View getMenuItem(int index, ArrayList<MenuItemCollection> menu) {
		Context context = getApplicationContext();
		MenuItemCollection item = menu.get(index);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = li.inflate(R.layout.main_ortho_item, null);

		boolean isMyDDS = getResources().getBoolean(R.bool.force_my_dds) || (getApplicationContext().getPackageName().equalsIgnoreCase(getResources().getString(R.string.PACKAGE_MY_DDS)));

		if(isMyDDS){
			LinearLayout leftTitle = (LinearLayout) row.findViewById(R.id.ll_left_title);
			LinearLayout rightTitle = (LinearLayout) row.findViewById(R.id.ll_right_title);
			leftTitle.setBackgroundColor(getResources().getColor(R.color.transparent));
			rightTitle.setBackgroundColor(getResources().getColor(R.color.transparent));

			TextView title1 = (TextView) row.findViewById(R.id.menuTitle1);
			TextView title2 = (TextView) row.findViewById(R.id.menuTitle2);
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/CALIF_bold.TTF");
			title1.setTypeface(tf);
			title2.setTypeface(tf);
		}

        LinearLayout mLeft = (LinearLayout) row.findViewById(R.id.menuLeft);
        LinearLayout mRight = (LinearLayout) row.findViewById(R.id.menuRight);


        mLeft.setTag(index);
        mRight.setTag(index);

        mLeft.setOnClickListener(menuItemListenerLeft);
        mRight.setOnClickListener(menuItemListenerRight);

        ArrayList<TextView> texts = new ArrayList<TextView>();
        ArrayList<ImageView> images = new ArrayList<ImageView>();

        texts.add((TextView) row.findViewById(R.id.menuTitle1));
        texts.add((TextView) row.findViewById(R.id.menuTitle2));

        images.add((ImageView) row.findViewById(R.id.icon1));
        images.add((ImageView) row.findViewById(R.id.icon2));

	    File cDir = context.getDir("menu", Context.MODE_PRIVATE);

        for(int i = 0; i < item.getItems().size(); i++) {
        	String dispName = "My Dentist";
    		if(!clientInfo.getDisplayName().equals("")) {
    			dispName = clientInfo.getDisplayName();
    		}
        	texts.get(i).setText((item.getItems().get(i).getName().replace("{dentist_name}", dispName)));

    		String fileName = item.getItems().get(i).getValue();

            Log.d(tag, "FileName: " + fileName);
            if(fileName.equals("links")){
            	fileName = fileName + "_" + item.getItems().get(i).getMenuID();
            	Log.d(tag, "ListFileName1: " + fileName);
            }else {
	            Log.d(tag, "Filename not equal to links");
            }

    	    NameFilter filter = new NameFilter(fileName);
    	    File[] files = cDir.listFiles(filter);

    	    if(files.length > 0) {
    	    	BitmapDrawable drbl = new BitmapDrawable(context.getResources(), files[0].getAbsolutePath());
    	    	images.get(i).setImageDrawable(drbl);

    	    }
    	    else {
    	    	int typeID = ClientItem.CLIENT_TYPE_ORTHO;
    	    	if(clientInfo != null) {
    	    		Log.d(tag, "Type ID: " + clientInfo.getTypeID());
    	    		typeID = clientInfo.getTypeID();
    	    	}
    	    	int defaultRid =   context.getResources().getIdentifier(item.getItems().get(i).getValue(), "drawable",  context.getPackageName());
				int typeRid = context.getResources().getIdentifier(item.getItems().get(i).getValue() + "_" + typeID, "drawable", context.getPackageName());

    	    	if(typeRid > 0) {
    	    		images.get(i).setImageResource(typeRid);
    	    	}
    	    	else {
    	    		images.get(i).setImageResource(defaultRid);
    	    	}
    	    }
        }

        Log.d(tag, "Main Menu Item Not Centered: " + item.getItems().size());

        // A row with one item or none hides the right half, so the left half stands alone.
        if(item.getItems().size() <= 1) {
        	Log.d(tag, "Main Menu Item Centered");
        	LinearLayout right = (LinearLayout) row.findViewById(R.id.menuRight);

			right.setVisibility(View.GONE);
        }


        return row;
	}

	/**
	 * Maps a grid tap to its item: row is the collection index and col is 0 for the left half and
	 * 1 for the right.
	 */
	public void toMenuOrtho(int row, int col) {
		MenuItemCollection miCollection = appMenuOrtho.get(row);
		MenuItem mi = miCollection.getItems().get(col);
		toMenu(mi);
	}

	public OnItemClickListener selectLocationListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	ListView locationList = (ListView)findViewById(R.id.location_list);
        	// Each adapter item is a pair whose second value is stored in the account before an
        	// update is started.
        	Pair<String, String> location = (Pair<String, String>)locationList.getAdapter().getItem(position);
        	AccountDB adb = new AccountDB(getApplicationContext());
			adb.open();
			AccountItem account = adb.getAccount();
			// Rewrites the stored account with location.second in the constructor slot after the
			// phone, copying every other field from the stored account.
			adb.updateAccount(new AccountItem(account.getID(), account.getName(), account.getEmail(), account.getPhone(), location.second.toString(), account.getAgreement(), account.getLocationSelected(), account.getAgeType(), account.getLocationID(), account.getFirstName(), account.getLastName(), account.getDeviceToken(), account.getExternalID(), account.getPushQuickfill(), account.getPushSpecials()));
			adb.close();

			getApplicationContext().getPackageName();
			Log.d(tag, "Doing Update");
			final Intent i = new Intent();
			i.setClassName(getApplicationContext().getPackageName(),
					AccountProcessing.class.getName());
			// Started under MAIN_MENU_CODE, so its return sets didUpdate and refreshes the screen.
			startActivityForResult(i, App.MAIN_MENU_CODE);
        }
    };

	public final View.OnClickListener menuItemListenerLeft = new View.OnClickListener() {
		@Override
	     public void onClick(final View v) {
			// The tag is the row index set in getMenuItem; column 0 picks the left item.
			int id = Integer.parseInt(v.getTag().toString());
			Log.d(tag, "id: " + id);
			toMenuOrtho(id, 0);
	     }
	 };

		public final View.OnClickListener menuItemListenerRight = new View.OnClickListener() {
			@Override
		     public void onClick(final View v) {
				int id = Integer.parseInt(v.getTag().toString());
				Log.d(tag, "id: " + id);
				// Same row tag, column 1 for the right item, which exists only when the row holds
				// two items.
				toMenuOrtho(id, 1);
		     }
		 };

	public final OnClickListener quickAccessListener = new OnClickListener() {
		 @Override
	     public void onClick(final View v) {
			// Undoes the 1500 offset added in refresh; for a tag of 1502 it opens appMenu item 2.
			int index = ((Integer)v.getTag())-1500;
			toMenu(appMenu.get(index));
	     }
	 };

	@Override
	public void onClick(View v) {
		Log.d(tag, "click");
		// Only views registered by getMenuItemLayout are handled; any other view id does nothing.
		if(menu_id_map.containsKey(v.getId()))
		{
			menuItemClicked(v.getId(), menu_id_map.get(v.getId()));
		}
		else
		{
			int menu_view_id = v.getId();
		}
	}

	/**
	 * Routes a single-item view by its value string to a module method. Values not listed here,
	 * such as "forms", do nothing on this path even though toMenu handles them.
	 */
	private void menuItemClicked(int menu_id, String menu_name)
	{
		Log.d(tag, "CLICK: " + menu_name);
		if(menu_name.equals("refer"))
		{
			moduleReferSelected();
		}else if(menu_name.equals("map"))
		{
			moduleMapSelected();
		}else if(menu_name.equals("website"))
		{
			moduleWebsiteSelected();
		}else if(menu_name.equals("contact"))
		{
			moduleContactSelected();
		}else if(menu_name.equals("pain_center"))
		{
			modulePainCenterSelected();
		}else if(menu_name.equals("request_apt"))
		{
			moduleRequestAppointmentSelected();
		}else if(menu_name.equals("my_account"))
		{
			moduleMyAccountSelected();
		}
		else if(menu_name.equals("awards"))
		{
   						moduleRewardsSelected();
		}else if(menu_name.equals("aligner"))
		{

   						moduleAlignerSelected();
		}else if(menu_name.equals("planner"))
		{
   						moduleTreatmentPlannerSelected();
		}else if(menu_name.equals("social"))
		{
   						moduleSocialSelected();
		}else if(menu_name.equals("doctors")) {
           moduleDoctorsSelected();
		}else if(menu_name.equals("feedback")) {
			moduleFeedbackSelected(menu_id);
		}else if(menu_name.equals("photo")) {
			modulePhotoSelected();
		}else if(menu_name.equals("family")) {
			if(hasAccountSetup()) {
				startActivity(new Intent(this, AccountSelect.class));
			}
		}else if(menu_name.equals("education")) {
			moduleEducationSelected();
		}else if(menu_name.equals("specials")) {
			moduleSpecialsSelected();
		}else if(menu_name.equals("hours")) {
			moduleHoursSelected();
		}else if(menu_name.equals("facebook")) {
			moduleFacebookSelected();
		}else if(menu_name.equals("services")) {
			moduleServicesSelected();
		}else if(menu_name.equals("links")) {
			modulesLinksSelected(menu_id);
		}else if(menu_name.equals("payment")) {
			moduleBillPaySelected(menu_id);
		}
	}

	private ClientItem getClient()
	{
		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ClientItem client = cdb.getClient();
		cdb.close();
		return client;
	}

	/**
	 * Searches the grid collections row by row and returns the first item with the id, or null
	 * when none matches.
	 */
	private MenuItem getMenuItem(int id)
	{
		for (int i = 0; i < appMenuOrtho.size(); i++) {
			for(int j = 0; j < appMenuOrtho.get(i).getItems().size(); j++)
			{
				MenuItem mi = appMenuOrtho.get(i).getItems().get(j);
				if (mi.getMenuID() == id) {
					return mi;
				}
			}
		}
		return null;
	}

	//menu modules
	private void moduleBillPaySelected(int menu_id) {
		final Intent i = new Intent(this, BillPayStart.class);
        String billpaytitle = getResources().getString(R.string.BILL_PAY_START_TITLE);
        String billpayContent = getResources().getString(R.string.BILL_PAY_START_CONTENT);
        ClientItem client = getClient();
        int qpay = client.quickPay;
        int pPay = client.payPlan;

        i.putExtra("quickPayKey", qpay);
        i.putExtra("payPlanKey", pPay);
        i.putExtra("leftTitle", "Continue");
        i.putExtra("htmlContent", "<h2>" + billpaytitle + "</h2>" + billpayContent);
        i.putExtra("menuID", menu_id);
		startActivity(i);
	}
	private void modulesLinksSelected(int menu_id) {
		MenuItem mi = getMenuItem(menu_id);

		InfoDB idb = new InfoDB(this);
		idb.open();
		ArrayList<SpecialItem> links =  idb.getLinks(mi.getMenuID());
		idb.close();
		Intent i;
		// Empty content opens the link list, except that a single link opens its URL directly in a
		// browser; non-empty content opens LinkContent with that content as a page.
		if(mi != null && mi.getContent().equals("")) {
			i = new Intent(this, SpecialList.class);
			if(links.size() == 1) {
    			Uri webUri = Uri.parse(links.get(0).getContent());
    			i = new Intent(Intent.ACTION_VIEW, webUri);
			}
			else {
				i.putExtra("tableName", "links");
				i.putExtra("fileName", "link_mo_");
				i.putExtra("folderName", "links");
		  	  	i.putExtra("orderByPriority", true);
		  	  	i.putExtra("contentIsUrl", true);
		  	  	i.putExtra("menuID", mi.getMenuID());
			}
		}
		else {

			i = new Intent(this, LinkContent.class);
			if(links.size() > 1) {
				i.putExtra("leftTitle", "Next");

			}
			else {
				i.putExtra("leftTitle", "Continue");

			}
			i.putExtra("htmlContent", "<h2>" + mi.getName() + "</h2>" + mi.getContent());
			i.putExtra("menuID", mi.getMenuID());
		}
		startActivity(i);
	}
	private void moduleServicesSelected() {
		final Intent i = new Intent(this, Services.class);
		startActivity(i);
	}
	private void moduleFacebookSelected() {
		final Intent i = new Intent(this, FacebookStart.class);
		startActivity(i);
	}
	private void moduleHoursSelected() {
		final Intent i = new Intent(this, WebContent.class);
		// The page uses the same style strings as the hours branch of toMenu.
		String webStyle = getString(R.string.WEB_HEADING) + getString(R.string.WEB_SUBHEADING) +  getString(R.string.WEB_CONTENT);
		String content = "<html><head><style>"+webStyle+"</style></head><body>";
		ClientItem client = getClient();
		String hours = client.getHours();
		if(hours.equals(""))
		hours = "Please contact us for availability.";
		content += hours + "<br><br><br><br>";
		content += "</body></html>";
		i.putExtra("htmlContent", content);
		i.putExtra("leftAction", Intent.ACTION_DIAL);
		if(client.getSupportPhone() == null) {
		i.putExtra("leftContent", "");
		}
		else if(client.getSupportPhone().equals("")) {
		i.putExtra("leftContent", "");
		}
		else {
		i.putExtra("leftTitle", getResources().getString(R.string.call_our_office));
		i.putExtra("leftContent", "tel:" + client.getSupportPhone());
		}
		startActivity(i);
	}

	private void moduleSpecialsSelected() {
		final Intent i = new Intent(this, SpecialList.class);
		i.putExtra("actionbar_title_key", R.string.title_specials);
		i.putExtra("tableName", "special");
		i.putExtra("fileName", "special_mo_");
		i.putExtra("folderName", "specials");
		i.putExtra("clientID", clientInfo.getClientID());
		// Only the first opening in the process asks SpecialList to update; the static flag then
		// turns it off.
		i.putExtra("doUpdate", !specialsUpdated);
		i.putExtra("version", new String[]{"special"});
		i.putExtra("orderByPriority", true);
		specialsUpdated = true;
		startActivity(i);
	}
	private void moduleEducationSelected() {
		final Intent i = new Intent(this, SpecialList.class);
		i.putExtra("tableName", "education");
		i.putExtra("fileName", "education_mo_");
		i.putExtra("folderName", "education");
		i.putExtra("orderByPriority", false);
		startActivity(i);
	}

	private void modulePhotoSelected() {
		final Intent i = new Intent(this, TakePhoto.class);
		i.putExtra("isEmergency", false);
		i.putExtra("takePictureTitle", getContent(R.string.KEY_PHOTO_CONSULT_CONTENT, R.string.PHOTO_CONSULT_CONTENT));
		i.putExtra("nextIntent", "EmergencyComments");
		startActivity(i);
	}

	private void moduleFeedbackSelected(int menu_id) {
		Intent i;
		MenuItem mi = getMenuItem(menu_id);
		// Empty content starts the feedback flow; otherwise LinkContent shows the item's content.
		if(mi.getContent().equals("")) {
			i = new Intent(this, FeedbackBegin.class);
		}
		else {
			i = new Intent(this, LinkContent.class);
		}
		if(true) {
			InfoDB idb = new InfoDB(this);
			idb.open();
			ArrayList<SpecialItem> feedback =  idb.getLinks(mi.getMenuID());
			idb.close();
			// i.getClass() is the Intent class, not the target activity, so this test is false and
			// the else branch supplies leftTitle, htmlContent and menuID.
			if(i != null && i.getClass().getName().equals("SpecialList")) {
	        	if(feedback.size() == 1) {
	    			Uri webUri = Uri.parse(feedback.get(0).getContent());
	    			i = new Intent(Intent.ACTION_VIEW, webUri);
	    			startActivity(i);
	    		}
	    		else {
	    			i.putExtra("tableName", "feedback");
	    			i.putExtra("fileName", "feedback_mo_");
	    			i.putExtra("folderName", "feedback");
			  	  	i.putExtra("orderByPriority", true);
			  	  	i.putExtra("contentIsUrl", true);
			  	  	i.putExtra("menuID", mi.getMenuID());
	    		}
	    	}
	    	else {
	    		if(feedback.size() > 1) {
	    			i.putExtra("leftTitle", "Next");
	    		}
	    		else {
	    			i.putExtra("leftTitle", "Continue");
	    		}
	    		i.putExtra("htmlContent", "<h2>" + mi.getName() + "</h2>" + mi.getContent());
	    		i.putExtra("menuID", mi.getMenuID());
	    	}
		}
		if(i != null) {
			startActivity(i);
		}
	}

	private void moduleDoctorsSelected() {
		Intent i = null;
     	InfoDB idb = new InfoDB(this);
     	idb.open();
     	ArrayList<SpecialItem> doctors =  idb.getSpecials("doctor", true);
     	idb.close();
     	Log.d(tag, "doctors: " + doctors.size());

     	// More than one doctor opens the list, and exactly one opens its detail page and tracks
     	// "/<client name>/<doctor title>". With no doctors nothing starts.
     	if(doctors.size() > 1) {
     		i = new Intent(this, SpecialList.class);
         	  i.putExtra("tableName", "doctor");
         	  i.putExtra("fileName", "doctor_mo_");
         	  i.putExtra("folderName", "doctors");
         	  i.putExtra("orderByPriority", true);
     	}
     	else if(doctors.size() == 1) {
			i = new Intent(this, WebContent.class);
			i.putExtra("htmlContent", SpecialList.getItemDetails(this, doctors.get(0), "doctors", "doctor_mo_"));

			trackPage("/" + currentPath + "/" + doctors.get(0).getTitle());
     	}
     	if(i != null) {
			 i.putExtra("actionbar_title_key", R.string.title_doctors);
			 startActivity(i);
		}

	}
	private void moduleSocialSelected() {
		Intent i = new Intent(this, SpecialList.class);
	  	  	i.putExtra("actionbar_title_key", R.string.title_review);
	  	  	i.putExtra("tableName", "social");
	  	  	i.putExtra("fileName", "social_mo_");
	  	  	i.putExtra("folderName", "social");
	  	  	i.putExtra("orderByPriority", true);
	  	  	i.putExtra("contentIsUrl", true);
		startActivity(i);
	}
	private void moduleTreatmentPlannerSelected() {
		final Intent i = new Intent(this, Treatments.class);
		startActivity(i);
	}
	/**
	 * Same selection as the aligner branch of toMenu. It picks the list when none is due, the
	 * finish screen when a due aligner is past its last tray, the change screen otherwise, and
	 * setup when no aligners exist. All three aligner extras go to whichever screen opens.
	 */
	private void moduleAlignerSelected() {

        	int currentAligner = 0;
        	int nextAligner = 0;
        	boolean doChange = false;

			Intent intent;
			AlignerDB aldb = new AlignerDB(this);
			aldb.open();
			ArrayList<AlignerItem> aligners = aldb.selectAllAligners();
			if(aligners.size() > 0) {
				boolean isComplete = false;
				for(int i = 0; i < aligners.size(); i++) {
					String status = AlignerSettings.alignerIsValid(aligners.get(i));
					if(status.equals("")) {
						Calendar alignerCal = Calendar.getInstance();
						alignerCal.setTimeInMillis(aligners.get(i).nextChange * 1000L);
						Calendar now = Calendar.getInstance();
						if(now.compareTo(alignerCal) > 0) {
							if(currentAligner == 0) {
								currentAligner = aligners.get(i).alignerID;
							}
							else if(nextAligner == 0) {
								nextAligner = aligners.get(i).alignerID;
							}
							if(aligners.get(i).currentAligner + 1 > aligners.get(i).totalAligners) {
								isComplete = true;
								currentAligner = aligners.get(i).alignerID;
							}
						}
					}
				}
				if (currentAligner == 0) {
					intent = new Intent(this, AlignerList.class);
				} else if (isComplete) {
					intent = new Intent(this, AlignerFinish.class);
				} else {

					intent = new Intent(this, AlignerChange.class);
					doChange = true;
				}
			}
			else {
				intent = new Intent(this, AlignerStart.class);
			}
			aldb.close();
			intent.putExtra("alignerCurrent", currentAligner);
			intent.putExtra("alignerNext", nextAligner);
			intent.putExtra("allignerDoChange", doChange);
			startActivity(intent);
	}
	private void moduleRewardsSelected() {
		if(hasAccountSetup()) {
			final Intent i = new Intent(this, RewardsActivity.class);
			startActivity(i);
		}
	}
	private void moduleMyAccountSelected() {
		// shouldUpdateData asks AccountEdit to refresh its data on open.
		final Intent intent = new Intent(this, AccountEdit.class);
		intent.putExtra("shouldUpdateData", true);
		startActivity(intent);
	}

	private void moduleRequestAppointmentSelected () {
		if(hasAccountSetup()) {
			final Intent intent = new Intent(this, ChoiceScreen.class);
			String[] shareTitles = {getResources().getString(R.string.request_next_available), getResources().getString(R.string.request_to_fit_schedule)};
			String[] shareIntents = {"RequestAptTreatment", "RequestAptSchedule"};

			intent.putExtra("trackPage", "RequestApt");
			intent.putExtra("actionbar_title_key", R.string.title_request_appointment);
			intent.putExtra("choiceTitles",  shareTitles);
			intent.putExtra("choiceIntents", shareIntents);
			intent.putExtra("choiceHeader", getResources().getString(R.string.how_would_you_like_to_request_appointment));
			intent.putExtra("shouldSelectAccount", true);
			startActivity(intent);
		}
	}
	private void moduleWebsiteSelected() {
		if(clientInfo.getWebsite() != null && !clientInfo.getWebsite().equals("")) {
			Uri webUri = Uri.parse(clientInfo.getWebsite());
			Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
			startActivity(intent);
		}
		else {
			showAlert("Could not open website.");
		}
	}
	/**
	 * Same location rule as the map branch of toMenu: zero or one location opens the map at once,
	 * and more ask the user to pick.
	 */
	private void moduleMapSelected() {
		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ArrayList<LocationItem> locations = cdb.getLocations();
		cdb.close();
		Log.d(tag, "locations: " + locations.size());
		if(locations.size() <= 1) {
			String company = clientInfo.getCompanyName();
			String address = clientInfo.getAddress();
			String city = clientInfo.getCity();
			String state = clientInfo.getState();
			String zip = clientInfo.getZip();

			if(locations.size() == 1) {
				company = locations.get(0).getName();
				address = locations.get(0).getAddress();
				city = locations.get(0).getCity();
				state = locations.get(0).getState();
				zip = locations.get(0).getZip();
			}

			Uri mapUri = Uri.parse("geo:0,0?q=" + company +
					"+" + address +
					"+" + city +
					"+" + state +
					"+" + zip + "&z=15");
			Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
			startActivity(intent);
		}
		else {
			final Intent li = new Intent();
			li.setClassName(getApplicationContext().getPackageName(), SelectLocation.class.getName());
			li.putExtra("titleDisplay", getApplicationContext().getString(R.string.SELECT_DIRECTION_TITLE));
			startActivityForResult(li, App.SELECT_LOCATION_CODE);
		}
	}
	private void modulePainCenterSelected() {
		Intent intent;
		PainDB pdb = new PainDB(getApplicationContext());
		pdb.open();
		pdb.clearTeeth();
		pdb.close();

		Log.d(tag, "include teeth: " + includeTeeth);
		intent = includeTeeth ? new Intent(this, EmergencyTeeth.class) : new Intent(this, EmergencySelectType.class);
		startActivity(intent);
	}
	private void moduleReferSelected() {
		if(hasAccountSetup()) {
			final Intent intent = new Intent(this, ChoiceScreen.class);
			String[] shareTitles = {getResources().getString(R.string.select_from_contacts), getResources().getString(R.string.enter_contact_manually)};
			String[] shareIntents = {"ReferralFind", "ReferralEdit"};

			intent.putExtra("trackPage", "Refer");
			intent.putExtra("actionbar_title_key", R.string.title_refer);
			intent.putExtra("choiceTitles",  shareTitles);
			intent.putExtra("choiceIntents", shareIntents);
			intent.putExtra("choiceHeader", getResources().getString(R.string.how_would_you_like_to_choose_contact_to_refer));
			startActivity(intent);
		}
	}
	/**
	 * With no contact or more than one, nothing is started here. toMenu opens the Contact list in
	 * that case.
	 */
	private void moduleContactSelected() {
		final Intent intent;
		ContactDB ctdb = new ContactDB(getApplicationContext());
		ctdb.open();
		ArrayList<ContactItem> contacts = ctdb.getContacts();
		ctdb.close();
		Log.d(tag, "locations: " + contacts.size());
		if(contacts.size() == 1) {
			ContactItem contact = contacts.get(0);

			String style = "<style>body{font-size:16px;font-family:Arial;color:#000000;padding:10px;line-height:22px;} h3{padding-bottom:5px;margin-bottom:0px;color:#1462b5;} .imageHolder{display:block;width:290px;text-align:center;} img{max-width:290px;max-height:200px;} div{font-weight:bold;font-size:14px;}</style>";

			File cDir = getDir("contacts", Context.MODE_PRIVATE);

			NameFilter filter = new NameFilter("contact_mo_"+contact.getContactID());
			File[] files = cDir.listFiles(filter);
			String cImage = "";
			Log.d(tag, "files: " + files.length);
			if(files.length > 0) {
				cImage = "<div class='imageHolder'><img src='file://" + files[0].getPath() + "' /></div>";
			}

			String content = "<html><head><title>Dental Anywhere</title>" + style + "<body>";
			content += cImage + "<h3>" + contact.getName() + "</h3><div>" + contact.getTitle() + "</div><div>" + contact.getEmail() + "</div><div>"+contact.getPhone()+"</div><p></p>" +contact.getContent()+ "<br><br><br><br><br>";
			content += "</body></html>";

			intent = new Intent(this, WebContent.class);

			intent.putExtra("leftTitle", getResources().getString(R.string.call));
			intent.putExtra("leftAction", Intent.ACTION_DIAL);
			intent.putExtra("leftContent", "tel:" + contact.getPhone());
			intent.putExtra("rightTitle", getResources().getString(R.string.email));
			intent.putExtra("rightAction", SendEmail.class.getName());
			intent.putExtra("contentID", contact.getContactID());
			intent.putExtra("htmlContent", content);
			// Started for a result, so returning from the contact page refreshes the home screen.
			startActivityForResult(intent, App.MAIN_MENU_CODE);
		}
	}
	/**
	 * Shows the no-account alert and returns false when the main account has not accepted the
	 * agreement; the module methods start nothing in that case.
	 */
	private boolean hasAccountSetup() {
		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ClientItem client = cdb.getClient();
		cdb.close();
		AccountDB adb = new AccountDB(getApplicationContext());
		adb.open();
		AccountItem mainAccount = adb.getAccount();
		int accounts = adb.count();
		adb.close();
		if(!mainAccount.getAgreement()) {
			String txtNoAccount = getContent(R.string.KEY_WARNING_NO_ACCOUNT, R.string.WARNING_NO_ACCOUNT);
	    	txtNoAccount = txtNoAccount.replace("{dentist_name}", client.getDisplayName());
	    	showAlert(txtNoAccount);
			return false;
		}
		else {
			return true;
		}
	}
	private void fadeIntoActivity() {
		// Swaps in the fade animations for the activity transition that was just started.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
