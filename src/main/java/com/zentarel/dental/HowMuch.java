/*
 * Runs the screen where the user enters a payment amount, prefilled from the last amount stored in
 * BillingDB. The Next button and the keyboard's Next action run the same steps. They strip the
 * text to digits and dots and require a value above zero. They then save a BillingItem carrying
 * that amount and reformat the field. Finally they start CreditCard or QuickComment, chosen by the
 * "processType" extra, and pass on the account id, process and payment types and the billing item.
 * When that child reports the main-menu result, this screen passes it on and closes.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentarel.dental.data.BillingDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.BillingItem;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class HowMuch extends MainActivity {
    /**
     * Amount input; its text moves between raw digits and the formatted form as focus changes and
     * on submit.
     */
    EditText howmuch;
    /**
     * Billing item being edited; both submit handlers reload it from the launching intent, so
     * edits from an earlier press are not carried over.
     */
    BillingItem billItem;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the account id survives recreation; the restore path hands it back to the inherited
        // refreshAccount.
        outState.putInt("accountID", myAccount.getID());
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        //load all of the variables from the savedInstanceState Bundle on app restore
        int accountID = inState.getInt("accountID");
        //load all the fields from the app restore
        refreshAccount(accountID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "request code: " + requestCode);
        // Only the main-menu code paired with the main-menu result is handled. The same result
        // goes to this screen's caller before it finishes, and every other result is ignored.
        if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
            setResult(App.MAIN_MENU_RESULT);
            Log.d(tag, "HowMuch being killed.");
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is chosen before super.onCreate runs, and the views below are looked up only
        // after it.
        setLayoutResource(R.layout.how_much_screen);
        super.onCreate(savedInstanceState);
        // Check whether a myAccount is associated with this page.
        // Without the extra, account ID 0 is passed to refreshAccount.
        int accountID = getIntent().getIntExtra("accountID", 0);
        refreshAccount(accountID);
        howmuch = (EditText) findViewById(R.id.inp_how_Much);
        Button btnHowMuch = (Button) findViewById(R.id.btn_How_Much);
        btnHowMuch.setOnClickListener(nextListener);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard, showing it forced when it is hidden, so the amount can be
        // typed at once; onResume repeats this.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        Log.d(tag, "HOWMUCH ProcessType: " + getIntent().getStringExtra("processType"));
        Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
        //Take over the billing item passed in by the caller, if any
        if (extraBIBundle != null) {
            // This copy is only a starting value; each submit reads the bundle again.
            billItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");
        }

        // The stored amount is raw digits, for example "1234.5", so it is formatted for display,
        // giving "1,234.50"; with no billing row it shows "0.00".
        howmuch.setText(formatNumber(getLastAmount()));
        howmuch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Reformats only when focus leaves, so the user types without separators being
                // inserted mid-edit.
                if (!hasFocus) {
                    howmuch.setText(formatNumber(howmuch.getText().toString()));
                }
            }
        });
        // Keyboard Next runs the same save-and-forward steps as nextListener; other editor actions
        // do nothing here.
        howmuch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        Intent intent = new Intent();
                        String ns = getApplicationContext().getPackageName();

                        // An empty field strips to "" and makes parseDouble throw, as does
                        // "1.2.3". That lands in the catch below, so no alert is shown in those
                        // cases.
                        if (Double.parseDouble(removeAllMiscCharacters(howmuch.getText().toString())) > 0) {
                            //save billing item here!!!
                            BillingDB bdb = new BillingDB(getApplicationContext());
                            bdb.open();
                            Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
                            billItem = extraBIBundle != null ? (BillingItem) extraBIBundle.getSerializable("billingItemBundle") : null;
                            Log.d(tag, "HowMuch Cards: " + (billItem != null ? billItem.cards : null));

                            // Both branches store the stripped amount and call saveBilling;
                            // whether that inserts or updates is left to BillingDB.
                            if (billItem == null) {
                                //save the new billingItem
                                billItem = new BillingItem();
                                billItem.lastAmount = removeAllMiscCharacters(howmuch.getText().toString());
                                Log.d(tag, "Amount being saved to DB1: " + billItem.lastAmount);
                                bdb.saveBilling(billItem);
                            } else {
                                //update the billingItem -- made some changes
                                billItem.lastAmount = removeAllMiscCharacters(howmuch.getText().toString());
                                Log.d(tag, "Amount being saved to DB2: " + billItem.lastAmount);
                                bdb.saveBilling(billItem);
                            }
                            bdb.close();
                            howmuch.setText(formatNumber(howmuch.getText().toString()));
                            //get the intent
                            Log.d(tag, "HOWMUCH PROCRESS_TYPE: " + getIntent().getStringExtra("processType"));
                            // PAY_SUBMIT_PAYMENT and PAY_SUBMIT_SAVE_CARD lead to CreditCard, and
                            // PAY_SUBMIT_QUICK_PAYMENT leads to QuickComment. Any other type saves
                            // the amount and stays here, and a missing type throws into the catch.
                            if (getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_PAYMENT)) || getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_SAVE_CARD))) {
                                String intentName = "CreditCard";
                                // The target is resolved by class name inside this package, for
                                // example the package name plus ".CreditCard".
                                intent.setClassName(ns, ns + "." + intentName);
                                intent.putExtra("accountID", myAccount.getID());
                                intent.putExtra("processType", getIntent().getStringExtra("processType"));
                                intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
                                Bundle b = new Bundle();
                                b.putSerializable("billingItemBundle", billItem);
                                intent.putExtra("billingItem", b);
                                // The request code MAIN_MENU_CODE is what lets onActivityResult
                                // close this screen when the child returns MAIN_MENU_RESULT.
                                startActivityForResult(intent, App.MAIN_MENU_CODE);
                            } else if (getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT))) {
                                String intentName = "QuickComment";
                                intent.setClassName(ns, ns + "." + intentName);
                                intent.putExtra("accountID", myAccount.getID());
                                intent.putExtra("processType", getIntent().getStringExtra("processType"));
                                intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
                                Bundle b = new Bundle();
                                b.putSerializable("billingItemBundle", billItem);
                                intent.putExtra("billingItem", b);
                                startActivityForResult(intent, App.MAIN_MENU_CODE);
                            }
                        } else {
                            showAlert("Enter an amount greater than zero.");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false leaves the action unconsumed, so the editor's default Next
                // handling still runs after this.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        // The keyboard toggle runs again on every resume, including a return from a child screen.
        super.onResume();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Returns the stored amount as saved, unformatted, or "0.00" when BillingDB has no item.
     */
    public String getLastAmount() {
        BillingDB bdb = new BillingDB(getApplicationContext());
        bdb.open();
        BillingItem bi = bdb.getBilling();
        String existingAmount;
        if (bi == null) {
            existingAmount = "0.00";
        } else {
            existingAmount = bi.lastAmount;
        }
        bdb.close();
        Log.d(tag, "ExistingAmount: " + existingAmount);
        return existingAmount;
    }

    public String removeAllMiscCharacters(String currencyAmount) {
        // Keeps only ASCII digits and dots, so "$1,234.50" becomes "1234.50"; a minus sign is
        // dropped too, so the value can never be negative.
        return currencyAmount.replaceAll("[^\\d.]", "");
    }

    /**
     * Strips the text to digits and dots and parses it. A positive value gets US grouping and two
     * decimals, and zero or any parse failure yields "0.00".
     */
    public String formatNumber(String currencyAmount) {
        String formattedAmount;
        double curAmount = 0;
        try {
            curAmount = Double.parseDouble(currencyAmount.replaceAll("[^\\.0123456789]", ""));
            if (curAmount > 0) {
                // With no required integer digit, 1234.5 formats as "1,234.50" but 0.5 formats as
                // ".50".
                String pattern = "###,###.00";
                DecimalFormat myFormatter = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
                formattedAmount = myFormatter.format(curAmount);
            } else {
                formattedAmount = "0.00";
            }
        } catch (Exception e) {
            Log.d(tag, "Error: Currency Amount is null");
            formattedAmount = "0.00";
        }
        return formattedAmount;
    }


    //********************************************************************
    // Set Action Listener for when 'How Much' Next button is selected
    //********************************************************************

    public final View.OnClickListener nextListener = new View.OnClickListener() {
        // Button version of the keyboard Next handler; the steps, checks and routing are the same.
        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent();
                String ns = getApplicationContext().getPackageName();

                // The amount must be above zero after stripping; empty or badly dotted text throws
                // and is only printed.
                if (Double.parseDouble(removeAllMiscCharacters(howmuch.getText().toString())) > 0) {
                    //save billing item here!!!
                    BillingDB bdb = new BillingDB(getApplicationContext());
                    bdb.open();
                    Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
                    // The caller's billing item is reread on each press, so any cards it carries
                    // reach the next screen; with no bundle a new item is created.
                    billItem = extraBIBundle != null ? (BillingItem) extraBIBundle.getSerializable("billingItemBundle") : null;
                    Log.d(tag, "HowMuch Cards: " + (billItem != null ? billItem.cards : null));

                    if (billItem == null) {
                        //save the new billingItem
                        billItem = new BillingItem();
                        billItem.lastAmount = removeAllMiscCharacters(howmuch.getText().toString());
                        Log.d(tag, "Amount being saved to DB1: " + billItem.lastAmount);
                        bdb.saveBilling(billItem);
                    } else {
                        //update the billingItem -- made some changes
                        billItem.lastAmount = removeAllMiscCharacters(howmuch.getText().toString());
                        Log.d(tag, "Amount being saved to DB2: " + billItem.lastAmount);
                        bdb.saveBilling(billItem);
                    }
                    bdb.close();
                    howmuch.setText(formatNumber(howmuch.getText().toString()));
                    //get the intent
                    Log.d(tag, "HOWMUCH PROCRESS_TYPE: " + getIntent().getStringExtra("processType"));
                    // The routing repeats the keyboard handler: payment or save-card leads to
                    // CreditCard, quick payment leads to QuickComment, and other types only save.
                    if (getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_PAYMENT)) || getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_SAVE_CARD))) {
                        String intentName = "CreditCard";
                        intent.setClassName(ns, ns + "." + intentName);
                        intent.putExtra("accountID", myAccount.getID());
                        intent.putExtra("processType", getIntent().getStringExtra("processType"));
                        intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
                        Bundle b = new Bundle();
                        b.putSerializable("billingItemBundle", billItem);
                        intent.putExtra("billingItem", b);
                        startActivityForResult(intent, App.MAIN_MENU_CODE);
                    } else if (getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT))) {
                        String intentName = "QuickComment";
                        intent.setClassName(ns, ns + "." + intentName);
                        intent.putExtra("accountID", myAccount.getID());
                        intent.putExtra("processType", getIntent().getStringExtra("processType"));
                        intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
                        Bundle b = new Bundle();
                        b.putSerializable("billingItemBundle", billItem);
                        intent.putExtra("billingItem", b);
                        startActivityForResult(intent, App.MAIN_MENU_CODE);
                    }
                } else {
                    // Reached for a value of zero, for example "0.00" or "0".
                    showAlert("Enter an amount greater than zero.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
