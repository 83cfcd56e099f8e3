/*
 * Checks the SQLite-backed classes against one another. UpdateDB stores JSON shaped like the
 * server's replies, and ClientDB, ContactDB and EmailDB read it back in the form the screens use.
 * Other tests check a fresh database's defaults and that two InfoDB instances can be open at once.
 */
package com.zentarel.dental.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.LocationItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void freshDatabaseHoldsTheMainAccountWithoutKeyAndAnEmptyClient() {
		AccountDB adb = new AccountDB(ctx);
		adb.open();
		AccountItem account = adb.getAccount();
		adb.close();
		assertEquals(1, account.getID());
		// A fresh database holds the main account under ID 1, with "#" as its key.
		assertEquals("#", account.getKey());

		ClientDB cdb = new ClientDB(ctx);
		cdb.open();
		ClientItem client = cdb.getClient();
		assertEquals("", client.getName());
		// Version lookups return an item with an empty value, not null, even for names never
		// stored.
		assertEquals("", cdb.getVersion("special").getValue());
		assertEquals("", cdb.getVersion("no_such_list").getValue());
		cdb.close();
	}

	@Test
	public void serverReplyStoredByUpdateDbReadsBackAsTheScreensExpect() throws Exception {
		UpdateDB udb = new UpdateDB(ctx);
		udb.open();
		udb.updateClient(new JSONObject("{ClientID:7,Name:'Smile',SupportEmail:'s@x',EmergencyEmail:'e@x',AppointmentEmail:'a@x',"
				+ "EmergencyPhone:'1',EmergencySms:'2',CompanyName:'Smile LLC',Address:'1 Elm',City:'Town',State:'TX',Zip:'75001',"
				+ "Website:'http://x',UpdateInterval:7,LogoExt:'.png',Hours:'9-5',SupportPhone:'3',DisplayName:'Dr. Smile',"
				+ "PracticeTypeID:3,HomeExt:'',QuickPayEnabled:'1',PayPlanEnabled:'0'}"), true);
		// North is stored first, but Main, which has the lower Priority and the lower LocationID,
		// is expected first when read back.
		udb.updateLocations(new JSONArray("[{LocationID:2,Name:'North',Content:'',Address:'2 Oak',City:'T',State:'TX',Zip:'1',"
				+ "ImageName:'location_mo_2',ImageExt:'',ImageUrl:'',Priority:'2',AppointmentEmail:'n@x',EmergencyEmail:'',SupportEmail:'',"
				+ "SupportPhone:'',EmergencyPhone:'',SMS:'',Website:''},{LocationID:1,Name:'Main',Content:'',Address:'1 Elm',City:'T',"
				+ "State:'TX',Zip:'1',ImageName:'location_mo_1',ImageExt:'',ImageUrl:'',Priority:'1',AppointmentEmail:'m@x',"
				+ "EmergencyEmail:'',SupportEmail:'',SupportPhone:'',EmergencyPhone:'',SMS:'',Website:''}]"));
		udb.updateContacts(new JSONArray("[{ContactID:4,Name:'Jo',Title:'Hygienist',Phone:'555',Email:'jo@x',Content:'<p>Hi</p>',"
				+ "ImageName:'contact_mo_4',ImageExt:'',ImageUrl:'',Priority:'1'}]"));
		udb.updateEmails(new JSONArray("[{EmailID:1,Value:'recommend',Subject:'Try my dentist',Body:'<p>Come</p>',Priority:'1'},"
				+ "{EmailID:3,Value:'subject',Subject:'Billing',Body:'',Priority:'3'},{EmailID:2,Value:'subject',Subject:'Question',Body:'',Priority:'2'}]"));
		// Only known version names are stored: "special" reads back as "5" and "unknown" as "".
		udb.updateVersions(new JSONObject("{special:'5',unknown:'9'}"));
		udb.close();

		ClientDB cdb = new ClientDB(ctx);
		cdb.open();
		ClientItem client = cdb.getClient();
		assertEquals(7, client.getClientID());
		assertEquals("Dr. Smile", client.getDisplayName());
		assertEquals("a@x", client.getAppointmentEmail());
		assertEquals(3, client.getTypeID());
		// The string "1" for QuickPayEnabled is read back as the number 1, and "0" for
		// PayPlanEnabled as 0.
		assertEquals(1, client.quickPay);
		assertEquals(0, client.payPlan);
		assertEquals(1, cdb.getClientSelection().size());
		ArrayList<LocationItem> locations = cdb.getLocations();
		assertEquals("Main", locations.get(0).getName());
		assertEquals("North", locations.get(1).getName());
		assertEquals("n@x", cdb.getLocation(2).getAptEmail());
		// A location that does not exist gives null, unlike getVersion.
		assertNull(cdb.getLocation(9));
		assertEquals("5", cdb.getVersion("special").getValue());
		assertEquals("", cdb.getVersion("unknown").getValue());
		// a client record that can't be read (a key missing, a number that isn't one) keeps the stored one
		udb.open();
		// One record lacks keys and the other has a non-numeric ClientID; neither replaces the
		// stored client.
		udb.updateClient(new JSONObject("{ClientID:8,Name:'Other'}"), true);
		udb.updateClient(new JSONObject("{ClientID:'eight',Name:'Other'}"), true);
		udb.close();
		assertEquals("Dr. Smile", cdb.getClient().getDisplayName());
		cdb.close();

		ContactDB contacts = new ContactDB(ctx);
		contacts.open();
		assertEquals("jo@x", contacts.getContact(4).getEmail());
		// A contact stored without Hours reads back with empty hours.
		assertEquals("", contacts.getContacts().get(0).getHours());
		contacts.close();

		EmailDB edb = new EmailDB(ctx);
		edb.open();
		assertEquals("Try my dentist", edb.getRecommend().getSubject());
		// Only the two "subject" rows count, not the recommend row; they come back by Priority, so
		// Question (2) comes before Billing (3).
		assertEquals(2, edb.getSubjects().size());
		assertEquals("Question", edb.getSubjects().get(0).getSubject());
		edb.close();
	}

	@Test
	public void closingOneInstanceLeavesAnotherUsable() {
		InfoDB first = new InfoDB(ctx);
		first.open();
		InfoDB second = new InfoDB(ctx);
		second.open();
		// The setting is written through the second instance, which is then closed.
		second.setSetting("processing", 1);
		second.close();
		// The first instance can still read after the second one has closed.
		assertEquals(1, first.getSetting("processing"));
		first.close();
	}
}
