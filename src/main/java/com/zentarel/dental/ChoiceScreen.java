/*
 * Shows a list of choices passed in through the launching intent and opens the activity linked to
 * whichever row is tapped. Titles come from the "choiceTitles" extra and target class names from
 * "choiceIntents", matched by index, so the two arrays must line up. The current account is loaded
 * from the "accountID" extra and carried forward to each child screen and across state saves.
 * Results from child screens are relayed back up so that finish and main-menu requests unwind the
 * whole chain. If both selection flags are set, a member picker opens first and its result
 * replaces the account.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.intents.MainActivity;

public class ChoiceScreen extends MainActivity {
    public static final String tag = ChoiceScreen.class.getSimpleName();
    
	/**
	 * Indexes the target array by row id rather than position; for the array-backed rows these
	 * match the title index, and the header, which is not selectable, does not shift them.
	 */
	public final AdapterView.OnItemClickListener choiceMenuListener = new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
	        String[] listItems = getIntent().getStringArrayExtra("choiceIntents");
	        String intentName = listItems[((int)id)];
                        
	        // Only the "RequestApt" flow is tracked: row 0 logs ".../RequestApt/NextAvailable" and
	        // any other row logs ".../RequestApt/Schedule".
	        if(getIntent().getStringExtra("trackPage").equals("RequestApt")) {
	            if(id == 0) {
	                trackPage(MobileDentist.currentPath+getIntent().getStringExtra("trackPage")+"/NextAvailable");
        		} else {
                    trackPage(MobileDentist.currentPath+getIntent().getStringExtra("trackPage")+"/Schedule");
        		}
	        }
	        
	        Intent i = new Intent();
	        String ns = getApplicationContext().getPackageName();
	        // The target is resolved inside this app's package, so an entry "Foo" opens
	        // "<package>.Foo".
	        i.setClassName(ns, ns+"."+intentName);
	        
	        i.putExtra("accountID", myAccount.getID());
	        
	        startActivityForResult(i, App.MAIN_MENU_CODE);
	    }
	};
    
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The account ID is saved so onRestoreInstanceState can reload the same account.
		outState.putInt("accountID", myAccount.getID());
		outState.putInt("stateChanged", 1);
	}
	
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if(requestCode == MemberSelect.MEMBER_SELECT_RESULT) {
	    	// The member picker returns the chosen account ID as its result code, so any value
	    	// from 0 up loads that account. A negative code closes this screen.
	    	if(resultCode > -1) {
		    	AccountDB adb = new AccountDB(getApplicationContext());
		    	adb.open();
		    	
		    	myAccount = adb.getAccount(resultCode);
		    	
		    	adb.close();
	    	} else {
	    		finish();
	    	}
	    } else if(resultCode == App.FINISH_RESULT){
	        setResult(App.FINISH_RESULT);
	        finish();
	    } else if(requestCode == App.MAIN_MENU_CODE){
	    	if (resultCode == App.MAIN_MENU_RESULT){
	    		setResult(App.MAIN_MENU_RESULT);
	    		finish();
	    	}
	    }
	}
		
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setLayoutResource(R.layout.choice_screen);
    	
        super.onCreate(savedInstanceState);
    	
        try {
    		// Missing extras throw here and are only printed, so the screen still opens without a
    		// custom title.
    		int title_id = getIntent().getExtras().getInt("actionbar_title_key", -1);
    		setActionBarTitle(title_id);
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        // Falls back to account ID 0 when the extra is absent.
        int accountID = getIntent().getIntExtra("accountID", 0);
        refreshAccount(accountID);
        
        ListView lv = ((ListView) findViewById(R.id.choiceList));
        
        lv.setOnItemClickListener(choiceMenuListener);
                
        String[] listItems = getIntent().getStringArrayExtra("choiceTitles");
        String header = getIntent().getStringExtra("choiceHeader");
        
        if(header != null) {
        	// The header is added before setAdapter and marked not selectable, so taps on it are
        	// not treated as a choice.
        	lv.addHeaderView(getLayoutView(R.layout.choice_header), null, false);

	        TextView tv = (TextView)findViewById(R.id.choiceHeaderTitle);
	        
	        tv.setText(header);
        }
        
        lv.setAdapter(new ArrayAdapter<String>(this, R.layout.choice_item, R.id.choiceTitle, listItems));
        
        boolean shouldSelectAccount = getIntent().getBooleanExtra("shouldSelectAccount", false);
        boolean selectMember = getIntent().getBooleanExtra("selectMember", false);
        
        // The picker opens only when both flags are true, and its answer arrives in
        // onActivityResult under MEMBER_SELECT_RESULT.
        if(shouldSelectAccount && selectMember) {
	    	Intent i = new Intent();
	        i.setClassName(getApplicationContext().getPackageName(), MemberSelect.class.getName());
	        
	        i.putExtra("accountID", myAccount.getID());
	        
	        startActivityForResult(i, MemberSelect.MEMBER_SELECT_RESULT);
        }
    }
}
