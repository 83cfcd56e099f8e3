/*
 * Builds an outgoing email as a set of strings and serialises it to JSON. The typed constructor
 * does the work in a fixed order. It loads the client record, then stores the account and looks up
 * a main account. Next it picks a subject and recipient from the type, fills the sender from the
 * main account (or the account itself), copies the account key and prepends a header to the body.
 * The setters are fluent and can override any field afterwards, and getJSON reads the fields as
 * they stand.
 */
package com.zentarel.dental.items;

import android.content.Context;

import com.zentarel.dental.DentalAnywhereApplication;
import com.zentarel.dental.R;
import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.ClientDB;

import org.json.JSONObject;

public class EmailHelper {

    public static final int TYPE_PATIENT_REGISTRATION = 1;
    public static final int TYPE_EMERGENCY_REQUEST = 2;
    public static final int TYPE_APPOINTMENT_REQUEST = 3;
    public static final int TYPE_REWARD_REDEEM = 4;

    private String fromEmail = "";
    private String fromName = "";
    private String fromPhone = "";
    private String toEmail = "";
    private String toName = "";
    private String toPhone = "";
    private String key = "";
    private String subject = "";
    /**
     * Mirrors TYPE and is what getJSON sends as EmailType; the no-argument constructor leaves it
     * at 2 while TYPE stays -1.
     */
    private int emailType = 2;
    private String body = "";
    private String data = "";
    private AccountItem account = null;
    private AccountItem mainAccount = null;

    private ClientItem client = null;
    private int TYPE = -1;
    private Context ctx = DentalAnywhereApplication.getAppContext();

    public EmailHelper() {

    }

    /**
     * The call order matters. Client must be loaded before setTypeSpecificThings reads its emails
     * and name, and setAccount must run before setFromFields and prependBody, which both branch on
     * mainAccount. Body is set before prependBody so the header goes in front of it. A null
     * account fails at setAccount.
     */
    public EmailHelper(int EmailType, AccountItem account, String body) {
        setClient();
        setAccount(account);
        this.TYPE = EmailType;
        this.emailType = EmailType;
        setBody(body);

        setTypeSpecificThings();
        setFromFields();

        this.key = account.getKey();

        prependBody();

    }

    /**
     * Adds a header only when a separate main account exists, in the form main first name, space,
     * main last name, the spaced type phrase, then the account's first and last name, a full stop
     * and a blank line. Any type other than the three listed uses the literal "request for".
     */
    private void prependBody() {
        String first_lines = "";

        if (mainAccount != null) {
            String headStr = "";
            switch (TYPE) {
                case TYPE_EMERGENCY_REQUEST:
                    headStr = ctx.getResources().getString(R.string.emergency_request_for);
                    break;
                case TYPE_APPOINTMENT_REQUEST:
                    headStr = ctx.getResources().getString(R.string.appointment_request_for);
                    break;
                case TYPE_REWARD_REDEEM:
                    headStr = ctx.getResources().getString(R.string.reward_request_for);
                    break;
                default:
                    headStr = "request for";
            }

            headStr = " " + headStr + " ";
            first_lines = mainAccount.getFirstName() + " " + mainAccount.getLastName() + headStr + account.getFirstName() + " " + account.getLastName() + ".\n\n";
        }

        // With no main account first_lines stays empty and the body is unchanged.
        this.body = first_lines + this.body;

    }

    /**
     * The sender is the main account when one was found, so a request made for a second account is
     * sent from the main holder's email, phone and full name.
     */
    private void setFromFields() {
        AccountItem temp;
        if (mainAccount != null) {
            temp = mainAccount;
        } else {
            temp = account;
        }

        setFromEmail(temp.getEmail());
        setFromPhone(temp.getPhone());
        setFromName(temp.getFirstName() + " " + temp.getLastName());
    }

    /**
     * Reads the single client record through ClientDB; its support email, appointment email and
     * name feed setTypeSpecificThings.
     */
    private void setClient() {
        ClientDB cdb = new ClientDB(ctx);
        cdb.open();
        this.client = cdb.getClient();
    }

    /**
     * Sets subject and recipient per type. The emergency type and any unknown type leave both at
     * their empty defaults, but every type still gets toName from the client and an empty toPhone.
     */
    private void setTypeSpecificThings() {
        switch (TYPE) {
            case TYPE_PATIENT_REGISTRATION:
                setSubject(ctx.getResources().getString(R.string.Patient_Registration) + " - " + this.account.getName());

                setToEmail(client.getSupportEmail());

                break;
            case TYPE_EMERGENCY_REQUEST:

                break;
            case TYPE_APPOINTMENT_REQUEST:
                setSubject(ctx.getResources().getString(R.string.Appointment_Request));
                setToEmail(client.getAppointmentEmail());

                break;
            case TYPE_REWARD_REDEEM:
                setSubject(ctx.getResources().getString(R.string.email_subject_loyalty_request) + " - " + this.account.getName() + " " + account.getLastName());
                setToEmail(client.getSupportEmail());

                break;
            default:

        }

        setToName(client.getName());
        setToPhone("");
    }

    public AccountItem getAccount() {
        return account;
    }

    /**
     * The main account is looked up only when AccountDB holds more than one account. It is kept
     * only if its ID differs from the given account, so with one stored account, or when the given
     * account is the main one, mainAccount stays null.
     */
    public EmailHelper setAccount(AccountItem account) {
        this.account = account;

        AccountDB adb = new AccountDB(DentalAnywhereApplication.getAppContext());
        adb.open();
        if ( adb.count() > 1 ) {
            AccountItem mainAccount = adb.getAccount();

            if (account.getID() != mainAccount.getID()) {
                this.mainAccount = mainAccount;
            }
        }
        adb.close();

        return this;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public EmailHelper setFromEmail(String fromEmail) {
        this.fromEmail = fromEmail;
        return this;
    }

    public String getFromName() {
        return fromName;
    }

    public EmailHelper setFromName(String fromName) {
        this.fromName = fromName;
        return this;
    }

    public String getFromPhone() {
        return fromPhone;
    }

    public EmailHelper setFromPhone(String fromPhone) {
        this.fromPhone = fromPhone;
        return this;
    }

    public String getToName() {
        return toName;
    }

    public EmailHelper setToName(String toName) {
        this.toName = toName;
        return this;
    }

    public String getToEmail() {
        return toEmail;
    }

    public EmailHelper setToEmail(String toEmail) {
        this.toEmail = toEmail;
        return this;
    }

    public String getKey() {
        return key;
    }

    public EmailHelper setKey(String key) {
        this.key = key;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public EmailHelper setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getToPhone() {
        return toPhone;
    }

    public EmailHelper setToPhone(String toPhone) {
        this.toPhone = toPhone;
        return this;
    }

    public String getBody() {
        return body;
    }

    public EmailHelper setBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * Puts each field under a fixed key. ToPhone is always written as "" whatever toPhone holds,
     * and EmailType is the int type. If a put throws, the trace is printed and the object is
     * returned with only the keys added so far.
     */
    public JSONObject getJSON() {

        JSONObject jEmail = new JSONObject();

        try {
            jEmail.put("ToEmail", toEmail);
            jEmail.put("ToName", toName);
            jEmail.put("ToPhone", "");
            jEmail.put("FromEmail", fromEmail);
            jEmail.put("FromName", fromName);
            jEmail.put("FromPhone", fromPhone);
            jEmail.put("Key", key);
            jEmail.put("Subject", subject);
            jEmail.put("Data", body);
            jEmail.put("EmailType", emailType);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return jEmail;
    }
}
