/*
 * Runs the home screen: it reads client, account, info and menu rows from local databases, places
 * each menu entry as a tile in a contact row or a care row, and opens the screen that matches a
 * tapped tile. onCreate resets two processing settings, may jump straight to an aligner screen or
 * start an account sync, then calls refresh and restores or creates the reminder schedule file.
 * refresh rebuilds the tiles and runs on create, on every resume, on each "PushNotificationItem"
 * broadcast and after any MAIN_MENU_CODE result. A tile tap goes through onClick, which finds the
 * view id in menu_id_map (filled while tiles are inflated) and passes the menu value to
 * menuItemClicked and its module methods; toMenu is a second dispatcher keyed on the same values.
 * The methods share clientInfo, account, includeTeeth and appMenuOrtho, plus the static
 * specialsUpdated and currentPath.
 */
package com.zentarel.dental;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

/**
 * Implements OnClickListener so that one onClick serves both the inflated menu tiles and the fixed
 * account button registered in onCreate.
 */
public class HomeHorizontalMenuActivity extends MainActivity implements OnClickListener  {
	public static final String tag = HomeHorizontalMenuActivity.class.getSimpleName();
	
    /**
     * Loaded by refresh alongside appMenuOrtho from the same options list; setupMenu and
     * getMenuItem work only from appMenuOrtho.
     */
    private ArrayList<MenuItem> appMenu;
    /**
     * Menu rows, each MenuItemCollection holding the items of one row; toMenuOrtho indexes it by
     * row and column, and getMenuItem scans it for a menu id.
     */
    private ArrayList<MenuItemCollection> appMenuOrtho;
    private VersionItem lastLocalUpdate;
    private boolean refreshNotifications = true;
    private int logoFlag = 0;
    private ClientItem clientInfo;
    public static final String ActionBarTitleKey = "actionbar_title_key";
    /**
     * Static, so it lasts across instances of this activity for the life of the process; it is set
     * true the first time any specials list is opened, so every later launch passes doUpdate
     * false.
     */
    public static boolean specialsUpdated = false;
    /**
     * Set to the client name on every refresh.
     */
    public static String currentPath = "";
    private AccountItem account;
    /**
     * Starts at -2 and is only written to and read back from the instance state bundle in this
     * class.
     */
    private int currentMenuID = -2;
    private LinearLayout pushHolder;
    /**
     * Becomes true whenever any MAIN_MENU_CODE result comes back; while it is true onCreate does
     * not start AccountProcessing again. It is saved in the instance state so a recreated activity
     * keeps it.
     */
    public boolean didUpdate = false;
    /**
     * Derived in refresh from a content value equal to "1"; decides whether the pain center opens
     * EmergencyTeeth or EmergencySelectType.
     */
    public boolean includeTeeth = true;
    /**
     * A new receiver is created and registered in each onResume and unregistered in onPause, so
     * one is registered only while the screen is in the foreground.
     */
    private BroadcastReceiver pushReceiver;
    
    /**
     * Points at this activity; used for the layout inflater and the private "menu" directory when
     * building tiles.
     */
    private Context ctx = this;
    
    /**
     * Values returned by getMenuCategoryForItem; CATEGORY_NONE matches no case in setupMenu's
     * switch, so such an item goes to whichever row was chosen last.
     */
    private final int CATEGORY_NONE = -1;
    private final int CATEGORY_CONTACT = 1;
    private final int CATEGORY_CARE = 2;
    
	/**
	 * Maps a tile's view id (its menu id) to its menu value; getMenuItemLayout fills it and
	 * onClick reads it. Entries are replaced by id but never cleared when tiles are rebuilt.
	 */
	private HashMap<Integer,String> menu_id_map = new HashMap<Integer,String>();
	
    @Override
    public void onStart(){
        super.onStart();
    }
    
    @Override
    protected void onPause() {
    	// Unregisters the receiver created in the matching onResume; every resume makes a new one,
    	// so this always removes the latest.
    	unregisterReceiver(pushReceiver);
    	
    	super.onPause();
    }
    
    @Override
  	public void onResume() {
      super.onResume();
      
      IntentFilter filter = new IntentFilter();
      filter.addAction("PushNotificationItem");
      
      // Any broadcast with the "PushNotificationItem" action reloads data and rebuilds the tiles
      // while the screen is visible.
      pushReceiver = new BroadcastReceiver() {
      	@Override
      	public void onReceive(Context context, Intent intent) {
      		refresh();
      	}
      };
      registerReceiver(pushReceiver, filter);
      
      // Tiles are rebuilt first, then the one-time signup reward screen may be shown on top.
      refresh();
      showRewardSuccessIfNecessary();
  	}
      

    @Override
    public void onStop(){
        super.onStop();
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    public HomeHorizontalMenuActivity(){
    }

    
    /**
     * Handles a tap on a row of location_list: the row's adapter item is a Pair whose second value
     * is written into the stored account, then AccountProcessing is started so the result path
     * sets didUpdate and refreshes.
     */
    public OnItemClickListener selectLocationListener = new OnItemClickListener() {
	    @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		ListView locationList = (ListView)findViewById(R.id.location_list);
    		Pair<String,String> location = (Pair<String,String>)locationList.getAdapter().getItem(position);
    		//store the selected location on the account, then sync
            AccountDB adb = new AccountDB(getApplicationContext());
            adb.open();
            AccountItem account = adb.getAccount();
            // Rebuilds the account from its current getters, replacing only the argument passed
            // between getPhone() and getAgreement() with the chosen location's second value.
            adb.updateAccount(new AccountItem(account.getID(), account.getName(), account.getEmail(), account.getPhone(), location.second.toString(), account.getAgreement(), account.getLocationSelected(), account.getAgeType(), account.getLocationID(), account.getFirstName(), account.getLastName(), account.getDeviceToken(), account.getExternalID(), account.getPushQuickfill(), account.getPushSpecials()));
            adb.close();
            
            getApplicationContext().getPackageName();
            Log.d(tag, "Doing Update");
            Intent in = new Intent();
            in.setClassName(getApplicationContext().getPackageName(), AccountProcessing.class.getName());
            // Using MAIN_MENU_CODE routes the result to onActivityResult, which sets didUpdate and
            // calls refresh.
            startActivityForResult(in, App.MAIN_MENU_CODE);
        }
    };
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Only these three fields are saved; account and clientInfo are reloaded from the databases
      // on restore.
      outState.putInt("currentMenuID", currentMenuID);
      outState.putBoolean("didUpdate", didUpdate);
      outState.putBoolean("includeTeeth", includeTeeth);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle inState) {
    	super.onRestoreInstanceState(inState);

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
	 * Reloads client and account, derives includeTeeth and a list of menu values to pass as
	 * options, reloads both menus with those options and resets the logo. Only when the client's
	 * home extension is non-empty does it prune old push and quickfill rows and rebuild the tiles;
	 * with an empty extension the tiles from the last build stay on screen.
	 */
	public void refresh() {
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
        // getContent takes a key and a default resource; only the exact string "1" turns
        // includeTeeth on, any other value turns it off.
        String txtIncludeTeeth = getContent(R.string.KEY_EMERGENCY_TEETH_INCLUDE, R.string.EMERGENCY_TEETH_INCLUDE);
        includeTeeth = txtIncludeTeeth.equals("1");
        
        String txtEmergencySendValue = getContent(R.string.KEY_EMERGENCY_SEND_VALUE, R.string.EMERGENCY_SEND_VALUE);
        // Integer.parseInt throws NumberFormatException if the stored send value is not a whole
        // number, which ends refresh there.
        int painType = Integer.parseInt(txtEmergencySendValue);
        
		int totalDoctors = idb.countSpecials("doctor");
		int totalSocial = idb.countSpecials("social");
		int totalServices = idb.countTreatmentDescriptions();
		
		Log.d(tag, "total services: " + totalServices);
		
        // Collects a value for each feature with nothing to show: pain_center when the send value
        // is 0, and doctors, social or services when their count is zero. For example painType 1,
        // 0 doctors, 3 social and 0 services gives ["doctors", "services"].
        ArrayList<String> options = new ArrayList<String>();
        if(painType==0)
        	options.add("pain_center");
        if(totalDoctors==0)
        	options.add("doctors");
        if(totalSocial==0)
        	options.add("social");
        if(totalServices==0)
        	options.add("services");
        
        // Closed only after all three counts are read, since they all use this one open InfoDB.
        idb.close();

        MenuDB mdb = new MenuDB(this);
		mdb.open();
		// The same options list is passed to both MenuDB queries.
		appMenu = mdb.getMenuItemsWithOptions(options);
		appMenuOrtho = mdb.getOrthoMenuItemsWithOptions(options);
		mdb.close();

        setupLogo();
        
		Resources r = getResources();
		r.getDisplayMetrics();
		
		// The rest of refresh, including setupMenu, runs only when getHomeExt() is not empty.
		if(!clientInfo.getHomeExt().equals("")){
  		
			Log.d(tag, "getHomeExt not blank: " + clientInfo.getHomeExt());
			
			// applyDimension with COMPLEX_UNIT_DIP multiplies by the display density, so 135dp
			// becomes 270px on a density-2.0 screen; these values are only logged.
			float holdWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135, r.getDisplayMetrics());
			float holdHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, r.getDisplayMetrics());
			Log.d(tag, "DP to pixels: 370dp=" + holdWidth + " 96=" + holdHeight);
			
			// COMPLEX_UNIT_PX returns the value unchanged, so these are 800 and 100 on every
			// display; they are only logged.
			final int valueInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 800, getResources().getDisplayMetrics());
			final int valueInDp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 100, getResources().getDisplayMetrics());
			Log.d(tag, "valueInPixels: " + holdWidth);
			Log.d(tag, "valueInDP: " + valueInDp);
			Log.d(tag, "valueInDp2: " + valueInDp2);
			
			getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, R.layout.main);
			// Requests fullscreen on the window on every refresh, as onCreate also does.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);

			
			WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			// Display.getWidth and getHeight are deprecated, hence the suppressions; the sizes are
			// only logged.
			@SuppressWarnings("deprecation")
			final int screenWidth = disp.getWidth();
			@SuppressWarnings("deprecation")
			final int screenHeight = disp.getHeight();
			
			Log.d(tag, "Screen Width: " + screenWidth + " Screen Height: " + screenHeight);
			
			//drop push messages and quickfills older than five days
			Calendar calendar = Calendar.getInstance();
	    // Subtracting five from DAY_OF_YEAR lets Calendar roll back across month and year
	    // boundaries, giving a cutoff exactly five days before now in milliseconds.
	    calendar.setTime(new Date());
	    calendar.add(Calendar.DAY_OF_YEAR, -5);
	    long fiveDays = calendar.getTime().getTime();
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    // The formatted cutoff is only used for the log line.
	    String fiveDate = dateFormat.format(new Date(fiveDays));
	    Log.d(tag, "FiveDate: " + fiveDate);
	    
	    InfoDB idb2 = new InfoDB(HomeHorizontalMenuActivity.this);
			idb2.open();
			// Both deletes take the cutoff in epoch milliseconds and run before the remaining push
			// messages are read; the list read afterwards is only logged.
			idb2.deleteOldPush(fiveDays);
			idb2.deleteOldQuickfill(fiveDays);
			ArrayList<MessageItem> notifications = idb2.getPushMessages();
			idb2.close();
			
			Log.d(tag, "Notification Size: " + notifications.size());

			Log.d(tag, "appMenuOrtho size: " + appMenuOrtho.size());
			
		    // Only the ortho menu becomes tiles.
		    setupMenu(appMenuOrtho);
        }
	}
    
    
  /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) { 
    	
    	// Android requires window features to be requested before any content view is set, so this
    	// runs before super.onCreate.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setLayoutResource(R.layout.main_redesign);
    	super.onCreate(savedInstanceState);
    	
    	doLogo = false;
    	getSupportActionBar().hide();
    	 	
    	// A missing extra counts as false; isSetup only feeds the default for shouldUpdateData
    	// below.
    	boolean isSetup = getIntent().getBooleanExtra("isSetup", false);
    	
    	LinearLayout ll_my_account = (LinearLayout) findViewById(R.id.ll_my_account);
    	// This view's id is not a menu id, so onClick reaches it through its switch and opens
    	// account editing.
    	ll_my_account.setOnClickListener(this);
    	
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
    	// Both settings are reset to 0 on every creation of this screen.
    	idb.setSetting("finished",0);
		idb.setSetting("processing",0);
    	idb.close();
   
        //remove title bar.
		getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, R.layout.main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

	
		WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		final int screenWidth = disp.getWidth();
		@SuppressWarnings("deprecation")
		final int screenHeight = disp.getHeight();
		
		Log.d(tag, "Screen Width: " + screenWidth + " Screen Height: " + screenHeight);
		
		// Sets the result this activity returns to its caller when it finishes.
		setResult(App.FINISH_RESULT);

		setupLogo();
		
		// An explicit shouldUpdateData extra wins; without it the sync runs unless this is a setup
		// launch. Launched with isSetup true and no shouldUpdateData, doUpdate is false.
		boolean doUpdate = getIntent().getBooleanExtra("shouldUpdateData", !isSetup);
		
		//open the aligner screen requested by the launching intent
		if(getIntent().hasExtra("toIntent")){
			final String toIntent = getIntent().getStringExtra("toIntent");
			// The aligner id is the text of the intent data before the first '-', so data "12-x"
			// gives id 12. getDataString returns null when the intent has no data, and a
			// non-numeric prefix makes Integer.valueOf throw NumberFormatException.
			final int alignerID = Integer.valueOf(getIntent().getDataString().split("-")[0]);
			AlignerDB aldb = new AlignerDB(this);
			aldb.open();
			AlignerItem aligner = aldb.selectAlignerWithID(alignerID);
			aldb.close();
			// Only when the aligner exists is the sync skipped. AlignerChange opens only for the
			// "AlignerChange" request when another tray fits: current 5 of 20 gives 6 <= 20 and
			// AlignerChange, current 20 of 20 gives AlignerFinish, and any other toIntent value
			// also gives AlignerFinish.
			if(aligner!=null){
				doUpdate = false;
				Log.d(tag, "to intent: " + toIntent);
				if(toIntent.equals("AlignerChange") && aligner.currentAligner+1 <= aligner.totalAligners){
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
			}
		}
		
		//pull the didUpdate flag from the bundle
      if(savedInstanceState!=null && savedInstanceState.containsKey("didUpdate")){
      	// A recreated activity keeps didUpdate, so an earlier sync is not repeated after a
      	// rotation.
      	didUpdate = savedInstanceState.getBoolean("didUpdate");
      }
      
      Log.d(tag, "didUpdate: " + didUpdate);
		
		// The clientID extra is added only when a client row was loaded; the sync's result comes
		// back through MAIN_MENU_CODE.
		if(doUpdate && !didUpdate){
	        Intent i2 = new Intent(HomeHorizontalMenuActivity.this, AccountProcessing.class);
	        i2.putExtra("accountID", account.getID());
	        if(clientInfo!=null)
	        	i2.putExtra("clientID", clientInfo.getClientID());
	        startActivityForResult(i2, App.MAIN_MENU_CODE);
    	}
		
		// Builds the tiles now; onResume will call refresh again.
		refresh();
		
		// The file lives in the app-private "reminder" directory and holds lines of the form
		// "value,millis". When it is missing it is created with "4" and the current time and that
		// timer is set; when it exists each line is replayed.
		File reminderDir = getDir("reminder", Context.MODE_PRIVATE);
		File f = new File(reminderDir.getAbsolutePath() + "/reminders.txt" );
        if(!f.exists()){
        	try {
        	Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(System.currentTimeMillis());
	        f.createNewFile();
	        FileWriter fw = new FileWriter(f);
	        BufferedWriter bw = new BufferedWriter(fw);
	        // Written with no trailing newline, so the file reads back as a single line.
	        String fileContent = "4" + "," + String.valueOf(calendar.getTimeInMillis());
	        bw.write(fileContent);
	        bw.close();
	        AccountEdit.setReminderTimer(this.getApplicationContext(), "4", String.valueOf(calendar.getTimeInMillis()));
	        Log.d(tag, "Reminder Set");
        	} catch (IOException e) {
            e.printStackTrace();
        	}
        } else {        	
           //Read text from file
        	File readFile = new File(reminderDir.getAbsolutePath() + "/reminders.txt" );
           try {  	
           	BufferedReader br = new BufferedReader(new FileReader(readFile));
           	String sCurrentLine;
           	while ((sCurrentLine = br.readLine()) != null) {
           		String[] sCurrentLineSplit = sCurrentLine.split(",");
           		// A first field of "0" cancels the reminder; any other value passes both fields to
           		// setReminderTimer. A line with no comma has no second field, so
           		// sCurrentLineSplit[1] throws ArrayIndexOutOfBoundsException, which the
           		// IOException catch does not handle.
           		if(sCurrentLineSplit[0].equals("0")){
           			Log.d(tag, "onCancel Recall Reminder: " + sCurrentLine);
		        	AccountEdit.cancelReminderTimer(this.getApplicationContext());
           		} else {
           			Log.d(tag, "onSave Recall Reminder: " + sCurrentLine);
           			AccountEdit.setReminderTimer(this.getApplicationContext(), sCurrentLineSplit[0], sCurrentLineSplit[1]);
        		   Log.d(tag, "Reminder Set");		 			   
           		}
           	}
           	br.close();
           } catch (IOException e) {
               e.printStackTrace();
           }
        }	
    }
    
    /**
     * Clears the rows and adds one tile per item in order. When the package is PACKAGE_MY_DDS,
     * items start in main_menu_layout until the first categorised item; otherwise ll_menu starts
     * null, so uncategorised items before the first categorised one get no tile. After any match,
     * uncategorised items join the row last matched: values [hours, contact, hours] outside that
     * package give no tile for the first hours and put contact and the second hours in the contact
     * row.
     */
    private void setupMenu(ArrayList<MenuItemCollection> menuItems) {
    	LinearLayout ll_menu;
    	// When the application package equals PACKAGE_MY_DDS, tiles start in the single main
    	// layout. Otherwise no row is chosen yet. The contact and care rows are cleared either way.
    	if(getApplicationContext().getPackageName().equalsIgnoreCase(getResources().getString(R.string.PACKAGE_MY_DDS))){
    		((LinearLayout) findViewById(R.id.menu_contact)).removeAllViews();
    		((LinearLayout) findViewById(R.id.menu_care)).removeAllViews();
    		ll_menu = (LinearLayout) findViewById(R.id.main_menu_layout);
    		ll_menu.removeAllViews();
    	} else {
    	    ll_menu = (LinearLayout) findViewById(R.id.menu_contact);
    	    ll_menu.removeAllViews();
    	    ll_menu = (LinearLayout) findViewById(R.id.menu_care);
    	    ll_menu.removeAllViews();
    	    ll_menu = null;
    	}
   	    // Walks every collection and every item in it, keeping their order in the rows.
   	    for(int i = 0; i < menuItems.size(); i++) {
	       for(int j = 0; j < menuItems.get(i).getItems().size(); j++) {
	    	   int category = getMenuCategoryForItem(menuItems.get(i).getItems().get(j));
	    	   switch(category) {  
	    	   case CATEGORY_CONTACT: ll_menu = (LinearLayout) findViewById(R.id.menu_contact); break;
	    	   case CATEGORY_CARE: ll_menu = (LinearLayout) findViewById(R.id.menu_care); break;
	    	   } // end switch statement

	    	   // Only skips items while no row has been chosen yet.
	    	   if(ll_menu != null) {
				   ll_menu.addView(getMenuItemLayout(menuItems.get(i).getItems().get(j)));
	    	   }
	       }
	   	}
    }
    
    /**
     * Sorts a menu value by exact, case-sensitive match against two fixed lists, rebuilt on each
     * call. "social" counts as contact and "pain_center" as care; values such as "map", "hours" or
     * "doctors" give CATEGORY_NONE.
     */
    private int getMenuCategoryForItem(MenuItem menuItem) {  
        ArrayList<String> contact_values = new ArrayList<String>();
        ArrayList<String> care_values = new ArrayList<String>();
        String[] contact_strings = new String[]{"refer","contact","website","social","specials"};
        String[] care_strings = new String[]{"planner","services","aligner","photo","education","request_apt", "pain_center"};
        contact_values.addAll(Arrays.asList(contact_strings));
        care_values.addAll(Arrays.asList(care_strings));

        String value = menuItem.getValue();
        Log.d(tag, "Menu Item Value: " + value);
        Log.d(tag, "Menu Item ID: " + menuItem.getMenuID());
        if(contact_values.contains(value))
        	return CATEGORY_CONTACT;
        else if(care_values.contains(value))
        	return CATEGORY_CARE;
        else
        	return CATEGORY_NONE;
    }
    
    /**
     * When rewards are enabled, shows the points badge and makes it open RewardsActivity, or an
     * alert naming the dentist if the main account has no agreement.
     */
    private void setupRewards(){
        RewardHandler rh = new RewardHandler(this);
        if(rh.isEnabled()){
			RelativeLayout rl_rewards = (RelativeLayout) findViewById(R.id.rl_rewards_home);
			rl_rewards.setVisibility(View.VISIBLE);
        	TextView tv_points = (TextView) findViewById(R.id.tv_reward_points_home);
       		tv_points.setText(rh.getPoints() + "");
       		
        	LinearLayout ll_rewards = (LinearLayout) findViewById(R.id.ll_rewards_home);
        	ll_rewards.setOnClickListener(new OnClickListener(){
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
                    int num_accounts = adb.count();
                    adb.close();
                    
        		    if(!mainAccount.getAgreement()){
        		    	String txtNoAccount = getContent(R.string.KEY_WARNING_NO_ACCOUNT, R.string.WARNING_NO_ACCOUNT);
        		    	// {dentist_name} in the warning text is replaced by the client's display
        		    	// name.
        		    	txtNoAccount = txtNoAccount.replace("{dentist_name}", client.getDisplayName());
        	   			showAlert(txtNoAccount);
        		    } else {
        		    	Intent i = new Intent();
        		    	i.setClassName(getApplicationContext().getPackageName(), RewardsActivity.class.getName());
        		    	startActivity(i);
        		    }	
        		}       		
        	});
        }
    }
    
    /**
     * Always reports a fixed 100 points and fades into the screen.
     */
    private void showSuccessScreen(){
    	Intent i = new Intent(ctx, RewardSuccessActivity.class);
    	i.putExtra("points_earned", 100);
    	startActivity(i);
    	overridePendingTransition (R.anim.fade_in, R.anim.fade_out);
    }
    
    /**
     * Updates only the points text; the badge's visibility and click handler are set in
     * setupRewards.
     */
    private void refreshRewardsIndicator(){
        RewardHandler rh = new RewardHandler(this);
        if(rh.isEnabled()){
        	TextView tv_points = (TextView) findViewById(R.id.tv_reward_points_home);
       		tv_points.setText(rh.getPoints() + "");
        }
    }
    
    /**
     * shows the signup reward screen if necessary
     * @return always true
     */
    private boolean showRewardSuccessIfNecessary(){
    	// The flag is cleared before anything is shown, so the signup screen appears at most once;
    	// with 0 or fewer points the flag is still cleared and nothing opens.
    	RewardHandler rh = new RewardHandler(this);
    	boolean showSignupAward = rh.getShowSignupAward();
    	if(showSignupAward){
    		rh.setShowSignupAward(false);
            int points = rh.getPoints();
            if(points > 0){
        		Intent i = getIntentWithAccountInfo(RewardSuccessActivity.class);
        		i.putExtra("points_earned", points);
        		i.putExtra("title",getResources().getString(R.string.welcome_points_title));
        		i.putExtra("subtitle",getResources().getString(R.string.welcome_points_subtitle));
        		startActivity(i);
        		overridePendingTransition (R.anim.fade_in, R.anim.fade_out);
            }
    	}
    	return true;
    }
    
    //this is called when result is returned to the home page.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from a MAIN_MENU_CODE launch, whatever its resultCode, marks the sync as done
        // and rebuilds the screen.
        if (requestCode == App.MAIN_MENU_CODE) {
        	didUpdate = true;
        	Log.d(tag, "didUpdate:" + didUpdate);
        	refresh();
        } else if (requestCode == App.SELECT_LOCATION_CODE) {
			// For the location picker the result code itself is the location id; only ids above 0
			// open a map, so resultCode 3 shows location 3.
			if(resultCode>0){
	            ClientDB cdb = new ClientDB(this);
	            cdb.open();
	            LocationItem item = cdb.getLocation(resultCode);
	            cdb.close();
	            
	            String company = item.getName();
	            String address = item.getAddress();
	            String city = item.getCity();
	            String state = item.getState();
	            String zip = item.getZip();
	            
	            // Name, address, city, state and zip are joined with '+' into a geo query at zoom
	            // 15, placed into the URI as they are.
	            Uri mapUri = Uri.parse("geo:0,0?q=" + company +"+"+ address+"+"+city+"+"+state+"+"+zip+"&z=15");
	            Intent i = new Intent(Intent.ACTION_VIEW, mapUri);
	            startActivity(i);
			}
        }
    }
    	
    /**
     * Sets a quick-access icon and title: first a file in the private "menu" directory matching
     * the value, else a bundled drawable named value_typeID, else one named value. A "links" item
     * is looked up as "links_<menuID>", so menu 7 searches "links_7" and then drawables
     * "links_7_<type>" and "links_7".
     */
    public void quickAccessImages(int index, MenuItem mi, int qaID, int qaTitleID){
		//first try and access internal storage file first
		File cDir = getApplicationContext().getDir("menu",Context.MODE_PRIVATE);
		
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
        
        // The first matching file is decoded from its path; files are not sorted, so with several
        // matches which one is used follows listFiles order.
        if (files.length>0){
            BitmapDrawable drbl = new BitmapDrawable(getApplicationContext().getResources(), files[0].getAbsolutePath());
            Log.d(tag, "drblAbsolute: " + files[0].getAbsolutePath());
            icon.setImageDrawable(drbl);
        } else {
        	// Without a loaded client, the general type is used for the drawable suffix.
        	int typeID = ClientItem.CLIENT_TYPE_GENERAL;
        	if(clientInfo!=null)
        		typeID = clientInfo.getTypeID();
        	int defaultRid = getApplicationContext().getResources().getIdentifier(fileName, "drawable", getApplicationContext().getPackageName());
        	int typeRid = getApplicationContext().getResources().getIdentifier(fileName + "_" + typeID, "drawable", getApplicationContext().getPackageName());
	        // getIdentifier returns 0 when no drawable has that name, so a positive id means the
	        // type variant exists.
	        if(typeRid>0){
	        	Log.d(tag, "typeRid:" + typeRid);
	        	icon.setImageResource(typeRid);
	        } else {
	        	Log.d(tag, "defaultRid:" + defaultRid);
	        	icon.setImageResource(defaultRid);
	        }
        }  	
        
        TextView quickAccessTitle = (TextView) findViewById(qaTitleID);
        
        // Check if we have a quickTitle or not
        if(mi.getQuickTitle().equals("")) {
        	quickAccessTitle.setText(mi.getName());
        	
        } else {
        	quickAccessTitle.setText(mi.getQuickTitle());
        }
 
    }
    
    /**
     * Shows the drawable returned by getLogo in the logo view; runs on create and on each refresh.
     */
    public void setupLogo(){
    	ImageView img = (ImageView) findViewById(R.id.logo);
    	
    	Drawable logo = getLogo();
    	
    	img.setImageDrawable(logo);
    }
    
    
      
	/**
	 * Opens the screen for a menu item. "map" and "website" act at once; any other value picks a
	 * simple class name that is joined to the package name and launched with account extras, plus
	 * value-specific extras below. Values that need an agreement (request_apt, awards, refer,
	 * family) show the no-account warning and leave the name empty, so nothing launches; unknown
	 * values also launch nothing.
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
        int num_accounts = adb.count();
        adb.close();
        
        Log.d(tag, "agree: " + mainAccount.getAgreement());

		// The three style strings are joined for the hours page's CSS.
		String webStyle = getString(R.string.WEB_HEADING) + getString(R.string.WEB_SUBHEADING) + getString(R.string.WEB_CONTENT);
        Intent i;
        
        
        int currentAligner = 0;
        int nextAligner = 0;
        boolean doChange = false;
        
        // With no stored locations the client's own address is used, with exactly one that
        // location's address, and with more the picker opens for a result handled in
        // onActivityResult.
        if(mi.getValue().equals("map")){
            cdb = new ClientDB(getApplicationContext());
            cdb.open();
            ArrayList<LocationItem> locations = cdb.getLocations();
            cdb.close();
            
            Log.d(tag, "locations: " + locations.size());

            //bypass if 1 or less because then the user can only go to the 1 location
            if(locations.size()<=1){
	            String company = clientInfo.getCompanyName();
	            String address = clientInfo.getAddress();
	            String city = clientInfo.getCity();
	            String state = clientInfo.getState();
	            String zip = clientInfo.getZip();
	            
	            if(locations.size() == 1){
	                company = locations.get(0).getName();
		            address = locations.get(0).getAddress();
		            city = locations.get(0).getCity();
		            state = locations.get(0).getState();
		            zip = locations.get(0).getZip();
	            }
	            
	            Uri mapUri = Uri.parse("geo:0,0?q=" + company +"+"+ address+"+"+city+"+"+state+"+"+zip+"&z=15");
	            Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
	            startActivity(intent);
            } else {
				Intent li = new Intent();
				li.setClassName(getApplicationContext().getPackageName(), SelectLocation.class.getName());
				li.putExtra("titleDisplay", getApplicationContext().getString(R.string.SELECT_DIRECTION_TITLE));
	            startActivityForResult(li, App.SELECT_LOCATION_CODE);
            }
        } else if (mi.getValue().equals("website")){

			// A null or empty website shows an alert instead of opening a browser.
			if(clientInfo.getWebsite()==null || clientInfo.getWebsite().equals("")){
				this.showAlert("Could not open website.");
			} else {
	            Uri webUri = Uri.parse(clientInfo.getWebsite());
	            Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
	            startActivity(intent);
			}
		} else {
		    	
	        i = new Intent();
	        String intentName = "";
	        
            // Built once here so each branch that needs an agreement can show the same text.
            String txtNoAccount =
                getContent(R.string.KEY_WARNING_NO_ACCOUNT, R.string.WARNING_NO_ACCOUNT);
            txtNoAccount = txtNoAccount.replace("{dentist_name}", client.getDisplayName());
            
        	// Stored tooth selections are cleared before either emergency screen opens.
        	if(mi.getValue().equals("pain_center")){
    			PainDB pdb = new PainDB(getApplicationContext());
    			pdb.open();
    			pdb.clearTeeth();
    			pdb.close();
    			
    			Log.d(tag, "include teeth: " + includeTeeth);
    			
    			if(includeTeeth)
    				intentName = "EmergencyTeeth";
    			else
    				intentName = "EmergencySelectType";
    			
			} else if(mi.getValue().equals("request_apt")){
				if(!mainAccount.getAgreement()){
        			showAlert(txtNoAccount);
		        } else {
					intentName = "ChoiceScreen";
				}
			} else if(mi.getValue().equals("awards")){
				if(!mainAccount.getAgreement()) {
        			showAlert(txtNoAccount);
		        } else {
		        	intentName = "RewardsActivity";
		        }
			} else if(mi.getValue().equals("planner")){
        		intentName = "Treatments";
        	}	else if(mi.getValue().equals("my_account")){
		        intentName = "AccountEdit";
		    } else if(mi.getValue().equals("contact")){
		    	
				ContactDB ctdb = new ContactDB(getApplicationContext());
				ctdb.open();
				ArrayList<ContactItem> contacts = ctdb.getContacts();
				ctdb.close();
				
				Log.d(tag, "locations: " + contacts.size());

				//bypass if exactly 1, show the single contact directly
				if(contacts.size()==1){
					
					ContactItem contact = contacts.get(0);
		        	
					// Inline CSS for the single-contact page; contact fields are placed into the
					// HTML as they are.
					String style = "<style>body{font-size:16px;font-family:Arial;color:#000000;padding:10px;line-height:22px;} h3{padding-bottom:5px;margin-bottom:0px;color:#1462b5;} .imageHolder{display:block;width:290px;text-align:center;} img{max-width:290px;max-height:200px;} div{font-weight:bold;font-size:14px;}</style>";
					
					File cDir = getDir("contacts",Context.MODE_PRIVATE);
			        NameFilter filter = new NameFilter("contact_mo_"+ contact.getContactID());
			        File[] files = cDir.listFiles(filter);

			        String cImage = "";
			        
			        Log.d(tag, "files: " + files.length);
			        
			        if (files.length>0){	            	
					    cImage = "<div class='imageHolder'><img src='file://" +   files[0].getPath() + "' /></div>";
			        } 	
			        String content = "<html><head><title>Dental Anywhere</title>";	
					content += style;
			        content += "<body>";	        	
					content += cImage;	    
					content +=  "<h3>" + contact.getName() + "</h3>"
			    			+ "<div>" + contact.getTitle() + "</div>"
			    			+ "<div>" + contact.getEmail() + "</div>"
			    			+ "<div>" + contact.getPhone() + "</div>"		    					    			
			    			+ "<p></p>"
			    			+ contact.getContent()
			                + "<br><br><br><br><br>";
					content += "</body></html>";		    						    						
					
			    	i = new Intent();
			    	i.setClassName(getApplicationContext().getPackageName(), WebContent.class.getName());

		            i.putExtra("leftTitle", getResources().getString(R.string.call));
		            i.putExtra("leftAction", Intent.ACTION_DIAL);
		            i.putExtra("leftContent", "tel:" + contact.getPhone());
		            
		            i.putExtra("rightTitle", getResources().getString(R.string.email));
					i.putExtra("rightAction", SendEmail.class.getName());
		            i.putExtra("contentID", contact.getContactID());
		            
		            i.putExtra("htmlContent", content);

		            // Started with MAIN_MENU_CODE, so returning from it sets didUpdate and
		            // refreshes.
		            startActivityForResult(i, App.MAIN_MENU_CODE);
		            
				} else {
					intentName = "Contact";
				}
	        }
        	
			else if(mi.getValue().equals("refer")){
				if(!mainAccount.getAgreement()){
        			showAlert(txtNoAccount);
		        } else {
					intentName = "ChoiceScreen";
				}				
			}else if(mi.getValue().equals("aligner")){
				AlignerDB aldb = new AlignerDB(this);
				aldb.open();
				ArrayList<AlignerItem> aligners = aldb.selectAllAligners();
				
				// An aligner counts only if alignerIsValid returns an empty string and its next
				// change time is past. The first overdue aligner becomes currentAligner and the
				// second nextAligner; any overdue one on its last tray sets isComplete and takes
				// currentAligner. With id 3 (tray 4 of 10) and id 8 (tray 10 of 10) both overdue,
				// current is 3, next is 8, then id 8 completes, so current and next are both 8 and
				// AlignerFinish opens.
				if(aligners.size()>0){
					boolean isComplete = false;
					for(int i2=0;i2<aligners.size();i2++){
						if(AlignerSettings.alignerIsValid(aligners.get(i2)).equals("")){
							Calendar alignerCal = Calendar.getInstance();
							// nextChange holds seconds; multiplying by 1000L keeps the math in
							// long so large second counts do not overflow int.
							alignerCal.setTimeInMillis(aligners.get(i2).nextChange*1000L);
							Calendar now = Calendar.getInstance();
							if(now.compareTo(alignerCal)>0){
								if(currentAligner==0){
									currentAligner = aligners.get(i2).alignerID;
								} else if(nextAligner==0){
									nextAligner = aligners.get(i2).alignerID;
								}
					
								// An overdue aligner on its last tray completes the set. With
								// currentAligner 20 and totalAligners 20, 21 > 20, so the user
								// goes to AlignerFinish for that aligner instead of AlignerChange.
								if(aligners.get(i2).currentAligner+1 > aligners.get(i2).totalAligners){
									isComplete = true;
									currentAligner = aligners.get(i2).alignerID;
								}
							}
						}
					}
					
					// No overdue aligner opens the list; with no aligners at all AlignerStart
					// opens instead.
					if(currentAligner==0){
						intentName = "AlignerList";
					} else {
						if(isComplete){
							intentName = "AlignerFinish";
						} else {
							intentName = "AlignerChange";
							doChange = true;
						}
					}

				} else {
					intentName = "AlignerStart";
				}				
				aldb.close();
			} else if(mi.getValue().equals("facebook")){
        		intentName = "FacebookStart";
        	} else if(mi.getValue().equals("specials")){
        		intentName = "SpecialList";
        	} else if(mi.getValue().equals("hours")){
        		intentName = "WebContent";
        	} else if(mi.getValue().equals("services")){
        		intentName = "Services";
        	} else if(mi.getValue().equals("feedback")){
        		// Feedback with no content starts FeedbackBegin; content opens LinkContent.
        		if(mi.getContent().equals("")){
        			intentName = "FeedbackBegin";
        		} else {
        			intentName = "LinkContent";
        		}
        	} else if(mi.getValue().equals("doctors")){
        		intentName = "SpecialList";
        	} else if(mi.getValue().equals("education")){
        		intentName = "SpecialList";
        	} else if(mi.getValue().equals("social")){
        		intentName = "SpecialList";
        	} else if(mi.getValue().equals("links")){
        		// Links with no content open SpecialList; content opens LinkContent.
        		if(mi.getContent().equals("")){
        			intentName = "SpecialList";
        		} else {
        			intentName = "LinkContent";
        		}
        	} else if(mi.getValue().equals("payment")){
				intentName = "BillPayStart";
        	
        	} else if(mi.getValue().equals("photo")){
    		    intentName = "TakePhoto";
        	} else if(mi.getValue().equals("family")){
				if(!mainAccount.getAgreement()){
        			showAlert(txtNoAccount);
		        } else {
					intentName = "AccountSelect";
				}
			}

	        //make sure we actually have an intent, else we do nothing
	        if(!intentName.equals("")){  
	        
	        //there is an intent to launch, so do it here
	        i = new Intent();
	        // The class name is the package name plus "." plus the simple name, so every target
	        // here must sit directly in the package named by the application id.
	        i.setClassName(ns, ns + "." + intentName);
	        
	        i.putExtra("accountID",mainAccount.getID());
	        
	        // selectMember is added only when more than one account is stored.
	        if(num_accounts>1)
	        	i.putExtra("selectMember", true);
	        
	        if(mi.getValue().equals("hours")){
		
				String content = "<html><head><style>"+webStyle+"</style></head><body>";
				
		    	String hours = client.getHours();
		    	// An empty hours string is replaced with a fixed availability message.
		    	if(hours.equals("")){
		    		hours = "Please contact us for availability.";
		    	}
		    	content += hours;
				content += "<br><br><br><br></body></html>";
	
		        i.putExtra("htmlContent", content);
		        i.putExtra("leftAction", Intent.ACTION_DIAL);
	            
	            // leftTitle is set only with a non-empty support phone; otherwise leftContent is
	            // empty.
	            if(client.getSupportPhone() == null){
	            	i.putExtra("leftContent", "");
	            } else if(client.getSupportPhone().equals("")){
	            	i.putExtra("leftContent", "");
	            } else {
		            i.putExtra("leftTitle", getResources().getString(R.string.call_our_office));
		            i.putExtra("leftContent", "tel:" + client.getSupportPhone());
	            }
	            
			} else if(mi.getValue().equals("refer")){
				
	            // Titles and intent names are parallel arrays: choice k shows shareTitles[k] and
	            // opens shareIntents[k].
	            String[] shareTitles = new String[2];
	            shareTitles[0] = getResources().getString(R.string.select_from_contacts);
	            shareTitles[1] = getResources().getString(R.string.enter_contact_manually);      
	            
	            String[] shareIntents = new String[2];
	            shareIntents[0] = "ReferralFind";
	            shareIntents[1] = "ReferralEdit";
	            
	        	i.putExtra("trackPage", "Refer");
	            i.putExtra(ActionBarTitleKey, R.string.title_refer);
	            i.putExtra("choiceTitles", shareTitles);
	            i.putExtra("choiceIntents", shareIntents);
	            i.putExtra("choiceHeader", getResources().getString(R.string.how_would_you_like_to_choose_contact_to_refer));
			} else if(mi.getValue().equals("request_apt")){
				
	            String[] shareTitles = new String[2];
	            shareTitles[0] = getResources().getString(R.string.request_next_available);
	            shareTitles[1] = getResources().getString(R.string.request_to_fit_schedule);
	            
	            String[] shareIntents = new String[2];
	            shareIntents[0] = "RequestAptTreatment";
	            shareIntents[1] = "RequestAptSchedule";
	            
	        	i.putExtra("trackPage", "RequestApt");
	            i.putExtra(ActionBarTitleKey, R.string.title_request_appointment);
	            i.putExtra("choiceTitles", shareTitles);
	            i.putExtra("choiceIntents", shareIntents);
	            i.putExtra("choiceHeader", getResources().getString(R.string.how_would_you_like_to_request_appointment));
	            i.putExtra("shouldSelectAccount", true);
			} else if(mi.getValue().equals("photo")){
				i.putExtra("isEmergency", false);
		        i.putExtra("takePictureTitle", getContent(R.string.KEY_PHOTO_CONSULT_CONTENT, R.string.PHOTO_CONSULT_CONTENT));
		        i.putExtra("nextIntent", "EmergencyComments");
        	} else if(mi.getValue().equals("doctors")){
    			InfoDB idb = new InfoDB(this);
    			idb.open();
    			ArrayList<SpecialItem> doctors = idb.getSpecials("doctor", true);
    			idb.close();
    			
    			i.putExtra(ActionBarTitleKey, R.string.title_doctors);
    			
    			Log.d(tag, "doctors: " + doctors.size());

    			// Several doctors open the list; exactly one swaps the class to WebContent with
    			// that doctor's details; none leaves SpecialList with only the title extra.
    			if(doctors.size() > 1){
			        i.putExtra("tableName", "doctor");
					i.putExtra("fileName", "doctor_mo_");
					i.putExtra("folderName", "doctors");
					i.putExtra("orderByPriority", true);
    			} else if (doctors.size() == 1){
			        i.setClassName(ns, ns + ".WebContent");
			        i.putExtra("htmlContent", SpecialList.getItemDetails(this, doctors.get(0), "doctors", "doctor_mo_"));
    			}
        	} else if(mi.getValue().equals("my_account")){
        		i.putExtra("shouldUpdateData", true);
			} else if(mi.getValue().equals("education")){
				i.putExtra("tableName", "education");
				i.putExtra("fileName", "education_mo_");
				i.putExtra("folderName", "education");
				i.putExtra("orderByPriority", false);
			}  else if(mi.getValue().equals("specials")){
		        i.putExtra(ActionBarTitleKey, R.string.title_specials);
				i.putExtra("tableName", "special");
				i.putExtra("fileName", "special_mo_");
				i.putExtra("folderName", "specials");
				i.putExtra("clientID", clientInfo.getClientID());
				
				// doUpdate is true only for the first specials list opened in this process.
				i.putExtra("doUpdate", !specialsUpdated);
				i.putExtra("version", new String[]{"special"});
				i.putExtra("orderByPriority", true);
				specialsUpdated = true;
			} else if(mi.getValue().equals("payment")){
				String billpaytitle =getResources().getString(R.string.BILL_PAY_START_TITLE);
				String billpayContent = getResources().getString(R.string.BILL_PAY_START_CONTENT);
				
				// cdb is opened again here to read the client's quickPay and payPlan values for
				// BillPayStart.
				cdb.open();
				ClientItem cItem = cdb.getClient();
				int qpay = cItem.quickPay;
				int pPay = cItem.payPlan;
				cdb.close();
				
				i.putExtra("quickPayKey", qpay);
				i.putExtra("payPlanKey", pPay);
				
	            i.putExtra("leftTitle", "Continue");
	            i.putExtra("htmlContent", "<h2>"+billpaytitle+"</h2>"+billpayContent);
	            i.putExtra("menuID", mi.getMenuID());
	            
			} else if(mi.getValue().equals("links")){	
    			InfoDB idb = new InfoDB(this);
    			idb.open();
    			ArrayList<SpecialItem> links = idb.getLinks(mi.getMenuID());
    			idb.close();

				// With one link the intent is replaced by an ACTION_VIEW of its URL, dropping the
				// account extras; otherwise the list gets the links table extras for this menu id.
				if(intentName.equals("SpecialList")){
	    			if(links.size() == 1){
	    	            Uri webUri = Uri.parse(links.get(0).getContent());
	    	            i = new Intent(Intent.ACTION_VIEW, webUri);
	    			} else {
				        i.putExtra("tableName", "links");
						i.putExtra("fileName", "link_mo_");
						i.putExtra("folderName", "links");
						i.putExtra("orderByPriority", true);
						i.putExtra("contentIsUrl", true);
		                i.putExtra("menuID", mi.getMenuID());
	    			}
				} else {
		    		// LinkContent's left button says "Next" when more than one link row exists for
		    		// this menu, else "Continue".
		    		if(links.size() > 1)
			            i.putExtra("leftTitle", "Next");
		    		else
			            i.putExtra("leftTitle", "Continue");
			            
		            i.putExtra("htmlContent", "<h2>"+mi.getName() + "</h2>" + mi.getContent());
		            i.putExtra("menuID", mi.getMenuID());
				}
			} else if(mi.getValue().equals("feedback")){	
    			InfoDB idb = new InfoDB(this);
    			idb.open();
    			ArrayList<SpecialItem> feedback = idb.getLinks(mi.getMenuID());
    			idb.close();

				if(intentName.equals("SpecialList")){
	    			if(feedback.size() == 1){
	    	            Uri webUri = Uri.parse(feedback.get(0).getContent());
	    	            i = new Intent(Intent.ACTION_VIEW, webUri);
	    	            startActivity(i);
	    			} else {
				        i.putExtra("tableName", "feedback");
						i.putExtra("fileName", "feedback_mo_");
						i.putExtra("folderName", "feedback");
						i.putExtra("orderByPriority", true);
						i.putExtra("contentIsUrl", true);
		                i.putExtra("menuID", mi.getMenuID());
	    			}
				} else {
		    		// Same button rule as links, counted over the link rows for this feedback menu
		    		// id.
		    		if(feedback.size() > 1)
			            i.putExtra("leftTitle", "Next");
		    		else
			            i.putExtra("leftTitle", "Continue");
			            
		            i.putExtra("htmlContent", "<h2>"+mi.getName() + "</h2>" + mi.getContent());
		            i.putExtra("menuID", mi.getMenuID());
				}
			} else if(mi.getValue().equals("doctors")){
    			InfoDB idb = new InfoDB(this);
    			idb.open();
    			ArrayList<SpecialItem> doctors = idb.getSpecials("doctor", true);
    			idb.close();

    			Log.d(tag, "doctors: " + doctors.size());

    			if(doctors.size() > 1){
			        i.putExtra("tableName", "doctor");
					i.putExtra("fileName", "doctor_mo_");
					i.putExtra("folderName", "doctors");
					i.putExtra("orderByPriority", true);
    			} else if (doctors.size() == 1){
			        i.setClassName(ns, ns + ".WebContent");
			        i.putExtra("htmlContent", SpecialList.getItemDetails(this, doctors.get(0), "doctors", "doctor_mo_"));
			        trackPage("/" + MobileDentist.currentPath + "/" + doctors.get(0).getTitle());
    			}
        	} else if(mi.getValue().equals("aligner")){
   				// The receiving screens read these exact keys, including the spelling
   				// "allignerDoChange".
   				i.putExtra("alignerCurrent", currentAligner);
   				i.putExtra("alignerNext", nextAligner);
   				i.putExtra("allignerDoChange", doChange);
	        } else if(mi.getValue().equals("social")){
	            i.putExtra(ActionBarTitleKey, R.string.title_review);
				i.putExtra("tableName", "social");
				i.putExtra("fileName", "social_mo_");
				i.putExtra("folderName", "social");
				i.putExtra("orderByPriority", true);
				i.putExtra("contentIsUrl", true);

			}
	        if(i!=null)
	        	startActivity(i);
        
	        }
	        }
	}
	
	/**
	 * Inflates one tile, gives the view the item's menu id so onClick can find it in menu_id_map,
	 * and replaces {dentist_name} in the title with the client's display name or "My Dentist" when
	 * that is empty. Because onClick checks the map first, a menu id equal to R.id.ll_my_account
	 * would route that button as a tile.
	 */
	public View getMenuItemLayout(MenuItem item) {
    	LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
        View v = inflater.inflate(R.layout.main_menu_single_item, null);
        
    	TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
    	ImageView iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
    	String dispName = "My Dentist";
    	if(!clientInfo.getDisplayName().equals("")){
    		dispName = clientInfo.getDisplayName();
    	}
    			
    	v.setId(item.getMenuID());
    	v.setOnClickListener(this);
		menu_id_map.put(item.getMenuID(),item.getValue());
    	
    	tv_title.setText(item.getName().replace("{dentist_name}", dispName));

		setMenuItemIcon(iv_icon,item);
        
        return v;
	}
	
	/**
	 * Like quickAccessImages, but the drawable fallback uses the plain value without the links
	 * suffix and defaults to the ortho type when no client is loaded. For links with menu id 7 it
	 * searches files "links_7", then drawables "links_<type>" and "links".
	 */
	private void setMenuItemIcon(ImageView iv_icon, MenuItem item) {
		//first try the icon downloaded to internal storage
		File cDir = ctx.getDir("menu",Context.MODE_PRIVATE);
		
		String fileName = item.getValue();
		Log.d(tag, "FileName: " + fileName);
		if(fileName.equals("links")){
			fileName = fileName + "_" + item.getMenuID();
			Log.d(tag, "ListFileName1: " + fileName);
		} else {
			Log.d(tag, "Filename not equal to links");
		}
		
        NameFilter filter = new NameFilter(fileName);
        File[] files = cDir.listFiles(filter);
        
        if (files.length>0){
            BitmapDrawable drbl = new BitmapDrawable(ctx.getResources(), files[0].getAbsolutePath());
            iv_icon.setImageDrawable(drbl);
        } else {
        	//fall back to the bundled drawable, preferring the client type variant
        	int typeID = ClientItem.CLIENT_TYPE_ORTHO;
        	if(clientInfo!=null){
        		Log.d(tag, "Type ID: " + clientInfo.getTypeID());
        		typeID = clientInfo.getTypeID();
        	}
        	int defaultRid = ctx.getResources().getIdentifier(item.getValue(), "drawable", ctx.getPackageName());
        	int typeRid = ctx.getResources().getIdentifier(item.getValue() + "_" + typeID, "drawable", ctx.getPackageName());
	        if(typeRid>0)
	        	iv_icon.setImageResource(typeRid);
	        else
	        	iv_icon.setImageResource(defaultRid);
        }
	}
	
    /**
     * Both indices must be in range, or List.get throws IndexOutOfBoundsException.
     */
    public void toMenuOrtho(int row, int col){
    	MenuItemCollection miCollection = appMenuOrtho.get(row);
    	MenuItem mi = miCollection.getItems().get(col);
    	toMenu(mi);
    }

    /**
     * Reads the account fresh from the database on each call.
     */
    private AccountItem getMainAccount() {
        AccountDB adb = new AccountDB(getApplicationContext());
        adb.open();
        AccountItem mainAccount = adb.getAccount();
        adb.close();
        return mainAccount;
    }
    
    /**
     * Counts stored accounts with a fresh database read on each call.
     */
    private int getNumberOfAccounts() {
        AccountDB adb = new AccountDB(getApplicationContext());
        adb.open();
        adb.getAccount();
        int num_accounts = adb.count();
        adb.close();
        return num_accounts;
    }

	@Override
	public void onClick(View v) {
		Log.d(tag, "click");
		// Tiles are matched by menu id before the fixed view ids.
		if(menu_id_map.containsKey(v.getId())) {
			menuItemClicked(v.getId(), menu_id_map.get(v.getId()));
		} else {
	    	switch(v.getId()) {
	    	case R.id.ll_my_account: moduleMyAccountSelected(); break;
	    	default: break;
	    	}
		}
	}
	
	/**
	 * Routes a tapped tile's menu value to its module method; any value not listed does nothing.
	 * "family" checks the agreement inline before opening AccountSelect.
	 */
	private void menuItemClicked(int menu_id, String menu_name) {
		
		Log.d(tag, "CLICK: " + menu_name);
		
        if(menu_name.equals("refer")){
        	moduleReferSelected();	
        } else if(menu_name.equals("map")){
        	moduleMapSelected();
        } else if(menu_name.equals("website")){
        	moduleWebsiteSelected();
        } else if(menu_name.equals("contact")){
        	moduleContactSelected();
        } else if(menu_name.equals("pain_center")){
        	modulePainCenterSelected();
		}  else if(menu_name.equals("request_apt")){
        	moduleRequestAppointmentSelected();
		} else if(menu_name.equals("my_account")){
        	moduleMyAccountSelected();
		} else if(menu_name.equals("awards")){
        	moduleRewardsSelected();
		} else if(menu_name.equals("aligner")){
	        moduleAlignerSelected();
		} else if(menu_name.equals("planner")){
			moduleTreatmentPlannerSelected();
	    } else if(menu_name.equals("social")){
	        moduleSocialSelected();
		} else if(menu_name.equals("doctors")){
			moduleDoctorsSelected();		           
		} else if(menu_name.equals("feedback")){
			moduleFeedbackSelected(menu_id);		           
		} else if(menu_name.equals("photo")){
			modulePhotoSelected();			           
		} else if(menu_name.equals("family")){
			if(hasAccountSetup()){
		    	startActivity(getIntentWithAccountInfo(AccountSelect.class));	
			}           
		} else if(menu_name.equals("education")){
			moduleEducationSelected();
        } else if(menu_name.equals("specials")){
        	moduleSpecialsSelected();
		} else if(menu_name.equals("hours")){
        	moduleHoursSelected();
		} else if(menu_name.equals("facebook")){
        	moduleFacebookSelected();
		} else if(menu_name.equals("services")){
        	moduleServicesSelected();
		} else if(menu_name.equals("links")){
        	modulesLinksSelected(menu_id);
		} else if(menu_name.equals("payment")){
        	moduleBillPaySelected(menu_id);
		}
        
	}
    
    private ClientItem getClient() {
        ClientDB cdb = new ClientDB(getApplicationContext());
        cdb.open();
        ClientItem client = cdb.getClient();
        cdb.close();
        return client;
    }
    
    /**
     * Linear search over every row and column; returns the first item with the id, or null when
     * none matches.
     */
    private MenuItem getMenuItem(int id) {
		for (int i = 0; i < appMenuOrtho.size(); i++) {
			for (int j = 0; j < appMenuOrtho.get(i).getItems().size(); j++) {
				MenuItem mi = appMenuOrtho.get(i).getItems().get(j);
				if(mi.getMenuID()==id)
					return mi;
			}
		}
		return null;
    }
	
	/**
	 * Passes the client's quickPay and payPlan values, a heading built from two string resources,
	 * and the menu id to BillPayStart.
	 */
	private void moduleBillPaySelected(int menu_id) {
        Intent i = getIntentWithAccountInfo(BillPayStart.class);
		String billpaytitle =getResources().getString(R.string.BILL_PAY_START_TITLE);
		String billpayContent = getResources().getString(R.string.BILL_PAY_START_CONTENT);
		
        ClientItem client = getClient();
		int qpay = client.quickPay;
		int pPay = client.payPlan;
			
        i.putExtra("quickPayKey", qpay);
        i.putExtra("payPlanKey", pPay);
        i.putExtra("leftTitle", "Continue");
        i.putExtra("htmlContent", "<h2>"+billpaytitle+"</h2>"+billpayContent);
        i.putExtra("menuID", menu_id);
        startActivity(i);
	}
	
	/**
	 * Links with no content open SpecialList, or the one link's URL directly when exactly one
	 * exists; links with content open LinkContent, whose button reads "Next" when several links
	 * exist.
	 */
	private void modulesLinksSelected(int menu_id) {
		
		MenuItem mi = getMenuItem(menu_id);
		
        InfoDB idb2 = new InfoDB(this);
		idb2.open();
		ArrayList<SpecialItem> links = idb2.getLinks(mi.getMenuID());
		idb2.close();

		Intent i;
		if(mi != null && mi.getContent().equals("")){
		
			i = getIntentWithAccountInfo(SpecialList.class);
			
			// A single link replaces the intent with ACTION_VIEW, so the account extras are not
			// sent.
			if(links.size() == 1){
	            Uri webUri = Uri.parse(links.get(0).getContent());
	            i = new Intent(Intent.ACTION_VIEW, webUri);
			} else {
		        i.putExtra("tableName", "links");
				i.putExtra("fileName", "link_mo_");
				i.putExtra("folderName", "links");
				i.putExtra("orderByPriority", true);
				i.putExtra("contentIsUrl", true);
                i.putExtra("menuID", mi.getMenuID());
			}
			
		} else {
			

			i = getIntentWithAccountInfo(LinkContent.class);
			
    		if(links.size() > 1)
	            i.putExtra("leftTitle", "Next");
    		else
	            i.putExtra("leftTitle", "Continue");
	            
            i.putExtra("htmlContent", "<h2>"+mi.getName() + "</h2>" + mi.getContent());
            i.putExtra("menuID", mi.getMenuID());
		}
		
        startActivity(i);
    	
	}
	
	private void moduleServicesSelected() {

        Intent i = getIntentWithAccountInfo(Services.class);
        startActivity(i);
	}

	private void moduleFacebookSelected() {

        Intent i = getIntentWithAccountInfo(FacebookStart.class);
        startActivity(i);
	}
	
	/**
	 * Builds the hours page from the joined style strings and the client's hours, falling back to
	 * a fixed message, and adds a call button only for a non-empty support phone.
	 */
	private void moduleHoursSelected() {
        Intent i = getIntentWithAccountInfo(WebContent.class);	

		String webStyle = getString(R.string.WEB_HEADING) + getString(R.string.WEB_SUBHEADING) + getString(R.string.WEB_CONTENT);


		String content = "<html><head><style>"+webStyle+"</style></head><body>";
		
    	ClientItem client = getClient();
    	String hours = client.getHours();
    	if(hours.equals("")){
    		hours = "Please contact us for availability.";
    	}
    	content += hours;
		content += "<br><br><br><br></body></html>";

        i.putExtra("htmlContent", content);
        i.putExtra("leftAction", Intent.ACTION_DIAL);
        
        if(client.getSupportPhone() == null){
        	i.putExtra("leftContent", "");
        } else if(client.getSupportPhone().equals("")){
        	i.putExtra("leftContent", "");
        } else {
            i.putExtra("leftTitle", getResources().getString(R.string.call_our_office));
            i.putExtra("leftContent", "tel:" + client.getSupportPhone());
        }
        
        startActivity(i);
	}
	
	/**
	 * Opens the specials list; only the first opening in this process asks it to update, after
	 * which specialsUpdated stays true.
	 */
	private void moduleSpecialsSelected() {

        Intent i = getIntentWithAccountInfo(SpecialList.class);
        i.putExtra(ActionBarTitleKey, R.string.title_specials);
		i.putExtra("tableName", "special");
		i.putExtra("fileName", "special_mo_");
		i.putExtra("folderName", "specials");
		i.putExtra("clientID", clientInfo.getClientID());
		
		i.putExtra("doUpdate", !specialsUpdated);
		i.putExtra("version", new String[]{"special"});
		i.putExtra("orderByPriority", true);
		specialsUpdated = true;
        startActivity(i);
	}
	
	/**
	 * Education is the one list opened with orderByPriority false.
	 */
	private void moduleEducationSelected() {

        Intent i = getIntentWithAccountInfo(SpecialList.class);
		i.putExtra("tableName", "education");
		i.putExtra("fileName", "education_mo_");
		i.putExtra("folderName", "education");
		i.putExtra("orderByPriority", false);
        startActivity(i);
	}
	
	/**
	 * Opens the photo screen as a non-emergency consult that continues to EmergencyComments.
	 */
	private void modulePhotoSelected() {
        Intent i = getIntentWithAccountInfo(TakePhoto.class);
		i.putExtra("isEmergency", false);
        i.putExtra("takePictureTitle", getContent(R.string.KEY_PHOTO_CONSULT_CONTENT, R.string.PHOTO_CONSULT_CONTENT));
        i.putExtra("nextIntent", "EmergencyComments");
        startActivity(i);
	}

	
	/**
	 * Chooses FeedbackBegin for an empty content string and LinkContent otherwise, then counts the
	 * link rows for this menu id; more than one sets the left button to "Next".
	 */
	private void moduleFeedbackSelected(int menu_id) {
		MenuItem mi = getMenuItem(menu_id);
		
		Intent i;
		if(mi.getContent().equals("")){
			i = getIntentWithAccountInfo(FeedbackBegin.class);
		} else {
			i = getIntentWithAccountInfo(LinkContent.class);
		}
		
        InfoDB idb2 = new InfoDB(this);
		idb2.open();
		ArrayList<SpecialItem> feedback = idb2.getLinks(mi.getMenuID());
		idb2.close();

		if(i != null && i.getClass().getName().equals("SpecialList")){
			
			if(feedback.size() == 1){
	            Uri webUri = Uri.parse(feedback.get(0).getContent());
	            i = new Intent(Intent.ACTION_VIEW, webUri);
	            startActivity(i);
			} else {
		        i.putExtra("tableName", "feedback");
				i.putExtra("fileName", "feedback_mo_");
				i.putExtra("folderName", "feedback");
				i.putExtra("orderByPriority", true);
				i.putExtra("contentIsUrl", true);
                i.putExtra("menuID", mi.getMenuID());
			}
			
		} else {
			
    		if(feedback.size() > 1)
	            i.putExtra("leftTitle", "Next");
    		else
	            i.putExtra("leftTitle", "Continue");
	            
            i.putExtra("htmlContent", "<h2>"+mi.getName() + "</h2>" + mi.getContent());
            i.putExtra("menuID", mi.getMenuID());
		}
        startActivity(i);
        
	}
	
	/**
	 * No doctors opens nothing; one opens its detail page and records a page view built from
	 * MobileDentist.currentPath and the doctor's title; several open the list. The title extra
	 * goes on whichever intent was made.
	 */
	private void moduleDoctorsSelected() {
		Intent i = null;
		
  		InfoDB idb = new InfoDB(this);
		idb.open();
		ArrayList<SpecialItem> doctors = idb.getSpecials("doctor", true);
		idb.close();

		Log.d(tag, "doctors: " + doctors.size());

		if(doctors.size() > 1){
			i = getIntentWithAccountInfo(SpecialList.class);
	        i.putExtra("tableName", "doctor");
			i.putExtra("fileName", "doctor_mo_");
			i.putExtra("folderName", "doctors");
			i.putExtra("orderByPriority", true);
		} else if (doctors.size() == 1){
			i  = getIntentWithAccountInfo(WebContent.class);
	        i.putExtra("htmlContent", SpecialList.getItemDetails(this, doctors.get(0), "doctors", "doctor_mo_"));
	        trackPage("/" + MobileDentist.currentPath + "/" + doctors.get(0).getTitle());
		}
		if(i!=null) {
				i.putExtra(ActionBarTitleKey, R.string.title_doctors);
				startActivity(i);
		}
		
	}

	private void moduleSocialSelected() {

        Intent i = getIntentWithAccountInfo(SpecialList.class);
        i.putExtra(ActionBarTitleKey, R.string.title_review);
		i.putExtra("tableName", "social");
		i.putExtra("fileName", "social_mo_");
		i.putExtra("folderName", "social");
		i.putExtra("orderByPriority", true);
		i.putExtra("contentIsUrl", true);
        startActivity(i);
	}

	private void moduleTreatmentPlannerSelected() {
        startActivity(getIntentWithAccountInfo(Treatments.class));
	}

	/**
	 * Same selection rules as the aligner branch of toMenu; the database stays open through the
	 * scan and is closed before the extras are added.
	 */
	private void moduleAlignerSelected() {
		int currentAligner = 0;
		int nextAligner = 0;
		boolean doChange = false;
		// check for aligner,
		AlignerDB aldb = new AlignerDB(this);
		aldb.open();
		ArrayList<AlignerItem> aligners = aldb.selectAllAligners();
		Intent i;
		if(aligners.size()>0){
			boolean isComplete = false;
			for(int i2=0;i2<aligners.size();i2++){
				if(AlignerSettings.alignerIsValid(aligners.get(i2)).equals("")){
					Calendar alignerCal = Calendar.getInstance();
					alignerCal.setTimeInMillis(aligners.get(i2).nextChange*1000L);
					Calendar now = Calendar.getInstance();
					if(now.compareTo(alignerCal)>0){
						if(currentAligner==0){
							currentAligner = aligners.get(i2).alignerID;
						} else if(nextAligner==0){
							nextAligner = aligners.get(i2).alignerID;
						}
		
						if(aligners.get(i2).currentAligner+1 > aligners.get(i2).totalAligners){
							isComplete = true;
							currentAligner = aligners.get(i2).alignerID;
						}
					}
				}
			}
			
			if(currentAligner==0){
				i = getIntentWithAccountInfo(AlignerList.class);
			} else {
				if(isComplete){
					i = getIntentWithAccountInfo(AlignerFinish.class);
				} else {
					i = getIntentWithAccountInfo(AlignerChange.class);
					doChange = true;
				}
			}

		} else {
			i = getIntentWithAccountInfo(AlignerStart.class);
		}
		
		aldb.close();
		
		i.putExtra("alignerCurrent", currentAligner);
		i.putExtra("alignerNext", nextAligner);
		i.putExtra("allignerDoChange", doChange);
		
        startActivity(i);
	}
	
	private void moduleRewardsSelected() {
		if(hasAccountSetup()){
			Intent i = getIntentWithAccountInfo(RewardsActivity.class);
			startActivity(i);
		}
	}
	
	/**
	 * Builds an explicit intent for the class with accountID, and selectMember when more than one
	 * account exists; each call opens AccountDB twice through the two helpers.
	 */
	private Intent getIntentWithAccountInfo(@SuppressWarnings("rawtypes") Class mClass) {
		Intent i = new Intent(HomeHorizontalMenuActivity.this, mClass);
		i.putExtra("accountID", getMainAccount().getID());
		if(getNumberOfAccounts() > 1)  i.putExtra("selectMember", true);
		return i;
	}
	
	/**
	 * shouldUpdateData true asks AccountEdit to refresh its data.
	 */
	private void moduleMyAccountSelected() {
        Intent intent = getIntentWithAccountInfo(AccountEdit.class);
        intent.putExtra("shouldUpdateData", true);
        startActivity(intent);
	}
	
	/**
	 * Only with an agreed account; ChoiceScreen gets two parallel arrays whose titles label the
	 * two request intents and must stay in the same order.
	 */
	private void moduleRequestAppointmentSelected() {
		if(hasAccountSetup()){
	        Intent intent = getIntentWithAccountInfo(ChoiceScreen.class);
	
	        String[] shareTitles = new String[2];
	        shareTitles[0] = getResources().getString(R.string.request_next_available);
	        shareTitles[1] = getResources().getString(R.string.request_to_fit_schedule);
	        
	        String[] shareIntents = new String[2];
	        shareIntents[0] = "RequestAptTreatment";
	        shareIntents[1] = "RequestAptSchedule";
	        
	        intent.putExtra("trackPage", "RequestApt");
	        intent.putExtra(ActionBarTitleKey, R.string.title_request_appointment);
	        intent.putExtra("choiceTitles", shareTitles);
	        intent.putExtra("choiceIntents", shareIntents);
	        intent.putExtra("choiceHeader", getResources().getString(R.string.how_would_you_like_to_request_appointment));
	        intent.putExtra("shouldSelectAccount", true);
	        startActivity(intent);
		}
	}
	
	private void moduleWebsiteSelected() {
		if(clientInfo.getWebsite()==null || clientInfo.getWebsite().equals("")){
			this.showAlert("Could not open website.");
		} else {
            Uri webUri = Uri.parse(clientInfo.getWebsite());
            Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
            startActivity(intent);
		}
		
	}
	
	/**
	 * No stored locations maps the client's own address, one maps that location, and more open the
	 * picker whose result code is read as the location id.
	 */
	private void moduleMapSelected() {
        ClientDB cdb = new ClientDB(getApplicationContext());
        cdb.open();
        ArrayList<LocationItem> locations = cdb.getLocations();
        cdb.close();
        
        Log.d(tag, "locations: " + locations.size());
        //bypass if 1 or less because then the user can only go to the 1 location
        if(locations.size()<=1){
            String company = clientInfo.getCompanyName();
            String address = clientInfo.getAddress();
            String city = clientInfo.getCity();
            String state = clientInfo.getState();
            String zip = clientInfo.getZip();
            
            if(locations.size() == 1){
                company = locations.get(0).getName();
	            address = locations.get(0).getAddress();
	            city = locations.get(0).getCity();
	            state = locations.get(0).getState();
	            zip = locations.get(0).getZip();
            }
            
            Uri mapUri = Uri.parse("geo:0,0?q=" + company +"+"+ address+"+"+city+"+"+state+"+"+zip+"&z=15");
            Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
            startActivity(intent);
        } else {

	        Intent li = new Intent();
	        li.setClassName(getApplicationContext().getPackageName(), SelectLocation.class.getName());
	        li.putExtra("titleDisplay", getApplicationContext().getString(R.string.SELECT_DIRECTION_TITLE));
	        startActivityForResult(li, App.SELECT_LOCATION_CODE);
        }
    
	}
	
	/**
	 * Clears stored teeth, then opens EmergencyTeeth or EmergencySelectType per includeTeeth from
	 * the last refresh.
	 */
	private void modulePainCenterSelected() {
		PainDB pdb = new PainDB(getApplicationContext());
		pdb.open();
		pdb.clearTeeth();
		pdb.close();
		
		Log.d(tag, "include teeth: " + includeTeeth);
		
		Intent intent;
		if(includeTeeth)
			intent = getIntentWithAccountInfo(EmergencyTeeth.class);
		else
			intent = getIntentWithAccountInfo(EmergencySelectType.class);
		
        startActivity(intent);
	}
	
	/**
	 * Only with an agreed account; opens ChoiceScreen offering a contact pick or manual entry,
	 * titles and intents matched by index.
	 */
	private void moduleReferSelected() {
		if(hasAccountSetup()){
			Intent intent = getIntentWithAccountInfo(ChoiceScreen.class);
	        String[] shareTitles = new String[2];
	        shareTitles[0] = getResources().getString(R.string.select_from_contacts);
	        shareTitles[1] = getResources().getString(R.string.enter_contact_manually);      
	        
	        String[] shareIntents = new String[2];
	        shareIntents[0] = "ReferralFind";
	        shareIntents[1] = "ReferralEdit";
	        
	        intent.putExtra("trackPage", "Refer");
	        intent.putExtra(ActionBarTitleKey, R.string.title_refer);
	        intent.putExtra("choiceTitles", shareTitles);
	        intent.putExtra("choiceIntents", shareIntents);
	        intent.putExtra("choiceHeader", getResources().getString(R.string.how_would_you_like_to_choose_contact_to_refer));
	        startActivity(intent);
		}
	}
	
	/**
	 * Opens a built contact page only when exactly one contact exists; any other count starts
	 * nothing from this method.
	 */
	private void moduleContactSelected() {
		ContactDB ctdb = new ContactDB(getApplicationContext());
		ctdb.open();
		ArrayList<ContactItem> contacts = ctdb.getContacts();
		ctdb.close();
		
		Log.d(tag, "locations: " + contacts.size());

		//bypass if exactly 1, show the single contact directly
		if(contacts.size()==1){
			
			ContactItem contact = contacts.get(0);
        	
			String style = "<style>body{font-size:16px;font-family:Arial;color:#000000;padding:10px;line-height:22px;} h3{padding-bottom:5px;margin-bottom:0px;color:#1462b5;} .imageHolder{display:block;width:290px;text-align:center;} img{max-width:290px;max-height:200px;} div{font-weight:bold;font-size:14px;}</style>";
			
			File cDir = getDir("contacts",Context.MODE_PRIVATE);
	        NameFilter filter = new NameFilter("contact_mo_"+ contact.getContactID());
	        File[] files = cDir.listFiles(filter);

	        String cImage = "";
	        
	        Log.d(tag, "files: " + files.length);
	        
	        if (files.length>0){	            	
			    cImage = "<div class='imageHolder'><img src='file://" +   files[0].getPath() + "' /></div>";
	        } 	
	        String content = "<html><head><title>Dental Anywhere</title>";	
			content += style;
	        content += "<body>";	        	
			content += cImage;	    
			content +=  "<h3>" + contact.getName() + "</h3>"
	    			+ "<div>" + contact.getTitle() + "</div>"
	    			+ "<div>" + contact.getEmail() + "</div>"
	    			+ "<div>" + contact.getPhone() + "</div>"		    					    			
	    			+ "<p></p>"
	    			+ contact.getContent()
	                + "<br><br><br><br><br>";
			content += "</body></html>";		    						    						
			
	    	Intent i = getIntentWithAccountInfo(WebContent.class);

            i.putExtra("leftTitle", getResources().getString(R.string.call));
            i.putExtra("leftAction", Intent.ACTION_DIAL);
            i.putExtra("leftContent", "tel:" + contact.getPhone());
            
            i.putExtra("rightTitle", getResources().getString(R.string.email));
			i.putExtra("rightAction", SendEmail.class.getName());
            i.putExtra("contentID", contact.getContactID());
            
            i.putExtra("htmlContent", content);

            startActivityForResult(i, App.MAIN_MENU_CODE);
            
		}
	}
	
	/**
	 * Returns true only when the main account has an agreement; otherwise shows the no-account
	 * warning with the dentist's name and returns false.
	 */
	private boolean hasAccountSetup() {
        ClientDB cdb = new ClientDB(getApplicationContext());
        cdb.open();
        ClientItem client = cdb.getClient();
        cdb.close();
        
        AccountDB adb = new AccountDB(getApplicationContext());
        adb.open();
        AccountItem mainAccount = adb.getAccount();
        adb.close();
        
		if (!mainAccount.getAgreement()) {
			String txtNoAccount = getContent(R.string.KEY_WARNING_NO_ACCOUNT, R.string.WARNING_NO_ACCOUNT);
			txtNoAccount = txtNoAccount.replace("{dentist_name}", client.getDisplayName());
			showAlert(txtNoAccount);
			return false;
		} else {
			return true;
		}
	}
	
    /**
     * Opens the specials list marked as coming from a push notification, passing the menu id given
     * at construction, and sets specialsUpdated like every other specials launch.
     */
    public class PushSpecialListener implements OnClickListener {
    	int menuID;
    	
	    public PushSpecialListener(int menuID) {
	    	this.menuID = menuID;
	    }
	    
		@Override
		public void onClick(View v) {
			Log.d(tag, "Push Special Button Clicked");
	    		
	    	InfoDB idb2 = new InfoDB(getApplicationContext());
	    		idb2.open();
	    		idb2.close();
	    		

	        String ns = getApplicationContext().getPackageName();
	        String intentName = "SpecialList";
	        Intent i = new Intent();
	        i.setClassName(ns, ns + "." + intentName);

			i.putExtra("tableName", "special");
			i.putExtra("fileName", "special_mo_");
			i.putExtra("folderName", "specials");
			i.putExtra("clientID", clientInfo.getClientID());
			
			i.putExtra("doUpdate", !specialsUpdated);
			i.putExtra("version", new String[]{"special"});
			i.putExtra("orderByPriority", true);
			i.putExtra("FROM_SPECIAL_PUSH_NOTIFICATION", true);
			i.putExtra("FROM_SPECIAL_PUSH_NOTIFICATION_ID", menuID);
			specialsUpdated = true;
	        startActivity(i);			
		}
    }
    
    /**
     * Removes a push row and then rebuilds the screen; pushType 1 deletes a push special and any
     * other type deletes a quick fill with that id.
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
	    	InfoDB idb2 = new InfoDB(getApplicationContext());
			idb2.open();
			if(pushType == 1) {
				Log.d(tag, "Deleted Push Special ID: " + pushID);
				idb2.deletePushSpecial(pushID);
			} else {
				Log.d(tag, "Deleted Quick FIll ID: " + pushID);
				idb2.deleteQuickFill(pushID);
			}
			idb2.close();
			// Refresh runs after the delete so the rebuilt screen no longer shows the removed row.
			refresh();			
		}
    }
	
    /**
     * Android applies overridePendingTransition to the transition just started, so this must be
     * called right after startActivity or finish.
     */
    private void fadeIntoActivity() {
      	overridePendingTransition (R.anim.fade_in, R.anim.fade_out);        	  
      }
    
}
