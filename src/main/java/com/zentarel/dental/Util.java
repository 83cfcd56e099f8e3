/*
 * Static helpers used across the app. They map practice types to display names, download files
 * into a local directory, delete files, split full names, format dates and times, validate input
 * and check connectivity. Per-user form data is stored encrypted. encryptFormData hashes the
 * password with getmd5 to get the key, encrypts the string with encrypt and writes it to a .dat
 * file. decryptFormData rebuilds the same path and key, reads the file with fileToByteArray, runs
 * decrypt and decodes the result as UTF-8. The date helpers and hasNetworkConnection read
 * resources and services through DentalAnywhereApplication.getAppContext().
 */
package com.zentarel.dental;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zentarel.dental.items.ClientItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.ByteArrayBuffer;

public class Util {

	/**
	 * Log tag shared by every Log.d call in this class.
	 */
	public static final String tag = Util.class.getSimpleName();

	public static String getPracticeName(int typeID) {
		// Fallback name for any type ID not matched below, including unknown IDs.
		String name = "Dentist";

		if (typeID == ClientItem.CLIENT_TYPE_ORTHO) {
			name = "Orthodontist";
		} else if (typeID == ClientItem.CLIENT_TYPE_PEDO) {
			name = "Pediatric Dentist";
		} else if (typeID == ClientItem.CLIENT_TYPE_ORAL_SURGEON) {
			name = "Oral Surgeon";
		} else if (typeID == ClientItem.CLIENT_TYPE_PERIODONTIC) {
			name = "Periodontic";
		}

		return name;
	}

	public static String getExt(String fileName) {
		String ext = "";

		// The extension keeps its dot and starts at the last dot, so "a.b.png" gives ".png"; a
		// name with no dot gives "".
		int index = fileName.lastIndexOf(".");
		if (index > -1) {
			ext = fileName.substring(index);
		}
		return ext;
	}

	public static String randString(int length) {
		// Lowercase letters and digits: 36 symbols, each drawn with equal probability; a length of
		// 0 or less returns "".
		String[] alphabet = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n",
				"o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "1", "2", "3", "4",
				"5", "6", "7", "8", "9", "0" };

		String str = "";
		final Random rand = new Random();

		for (int i = 0; i < length; i++) {
			int index = rand.nextInt(alphabet.length);
			str = str + alphabet[index];
		}

		return str;
	}

	public static void deleteFilesInDir(String localPath) {

		File dir = new File(localPath);

		File[] files = dir.listFiles();
		// listFiles returns null when the path is not a readable directory, so nothing is deleted.
		if (files == null) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			// Only direct entries are removed; a non-empty subdirectory fails to delete and stays.
			files[i].delete();
		}
	}

	public static void downloadAndSaveFile(String remotePath, String fileName,
			String fileExt, String localPath) throws FileNotFoundException, IOException {

		// a "name:value" file name is saved locally as "name_value"
		String newFileName = fileName;
		String fileValue = "";
		// Only the first two ":" parts are used. "logo:2" with ".png" fetches remotePath/logo.png
		// and saves it as localPath/logo_2.png.
		String[] names = fileName.split(":");
		if(names.length > 1) {
			newFileName = names[0];
			fileValue = names[1];
		}

		URL url = new URL(remotePath + "/" + newFileName + fileExt);
		BufferedInputStream mainBuff = null;
		try {
			mainBuff = new BufferedInputStream(url.openStream());
		} catch (IOException ex) {
			Log.d(tag, "error opening connection: " + ex.getMessage());
		}

		File dir = new File(localPath);

		if (mainBuff != null) {
			if (!fileValue.equals("")) {
				newFileName = newFileName + "_" + fileValue;
			}
			File f = new File(dir.getAbsolutePath() + "/" + newFileName
					+ fileExt);
			Log.d(tag, "file loc: " + f.getAbsolutePath());
			// createNewFile returns false for an existing file, so an existing local copy is kept
			// and not downloaded again.
			if (f.createNewFile()) {
				FileOutputStream stream = new FileOutputStream(f);
				// The download is decoded as a bitmap and re-encoded: PNG when fileExt is ".png",
				// otherwise JPEG, at quality 100.
				Bitmap img = BitmapFactory.decodeStream(mainBuff);
				BufferedOutputStream bstream = new BufferedOutputStream(
						stream);
				if (img != null && fileExt.equals(".png"))
					img.compress(Bitmap.CompressFormat.PNG, 100, bstream);
				else if (img != null)
					img.compress(Bitmap.CompressFormat.JPEG, 100, bstream);
				bstream.flush();
				bstream.close();
				if (img != null)
					img.recycle();
				else
					f.delete(); // not an image: no empty file is kept
			}
			mainBuff.close();
			System.gc();
		}
	}

	public static Hashtable fullNameToObject(String fullName) {

		// Splits on single spaces. "Dr. John Smith" has three parts and the first contains ".",
		// giving John / Smith. "Dr. John Q Smith" has four parts, giving John / Smith. Five or
		// more parts match no case and keep parts 0 and 1. An empty string gives "" for both
		// names.
		String[] nameArr = fullName.split(" ");
		String firstName = nameArr[0];
		String lastName = "";

		if(nameArr.length > 1) {
			lastName = nameArr[1];
		}

		switch(nameArr.length) {
		case 1:
			firstName = nameArr[0];
			break;

		case 2:
			firstName = nameArr[0];
			lastName = nameArr[nameArr.length - 1];
			break;

		case 3:
			firstName = nameArr[0];
			lastName = nameArr[nameArr.length - 1];
			if(nameArr[0].contains(".")) {
				firstName = nameArr[1];
			}
			break;

		case 4:
			firstName = nameArr[1];
			lastName = nameArr[nameArr.length - 1];
			break;
		}

		Hashtable<String, String> dict = new Hashtable<String, String>();
		dict.put("FirstName", firstName);
		dict.put("LastName", lastName);

		return dict;
	}

	public static void downloadAndSave(String remotePath, String fileName,
			String fileExt, String localPath) throws FileNotFoundException, IOException {

		// a "name:value" file name is saved locally as "name_value"
		String newFileName = fileName;
		String fileValue = "";
		String[] names = fileName.split(":");
		if(names.length > 1) {
			newFileName = names[0];
			fileValue = names[1];
		}

		// Same "name:value" handling as downloadAndSaveFile, but the bytes are saved unchanged,
		// whatever the content, and an existing file is overwritten.
		URL url = new URL(remotePath + "/" + newFileName + fileExt);
		BufferedInputStream mainBuff = null;
		try {
			mainBuff = new BufferedInputStream(url.openStream());
		} catch (IOException ex) {
			Log.d(tag, "error opening connection: " + ex.getMessage());
		}

		File dir = new File(localPath);

		if (mainBuff != null) {
			if (!fileValue.equals("")) {
				newFileName = newFileName + "_" + fileValue;
			}

			File f = new File(dir.getAbsolutePath() + "/" + newFileName
					+ fileExt);
			Log.d(tag, "file loc: " + f.getAbsolutePath());
			FileOutputStream stream = new FileOutputStream(f);
			BufferedOutputStream bstream = new BufferedOutputStream(stream);

			// Bytes are read one at a time until read returns -1 (end of stream), collected in a
			// growable buffer and written out in one call.
			ByteArrayBuffer baf = new ByteArrayBuffer(5000);
			int current = 0;
			while ((current = mainBuff.read()) != -1) {
				baf.append((byte) current);
			}

			FileOutputStream fos = new FileOutputStream(f);
            fos.write(baf.toByteArray());
            fos.flush();
            fos.close();

			bstream.flush();
			bstream.close();
			mainBuff.close();
			System.gc();
		}
	}

	public static byte[] fileToByteArray(File file) throws IOException {

		if( file.length() > Integer.MAX_VALUE ) {
			Log.d(tag, "File to big.");
		}

		// The buffer is sized to the file length and filled by a single read call; a result of -1
		// means the stream ended before any byte arrived.
		byte[] buffer = new byte[(int) file.length()];
		InputStream ios = null;
		try {
			ios = new FileInputStream(file);
			if ( ios.read(buffer) == -1 ) {
				throw new IOException(
						"EOF reached while trying to read the whole file");
			}
		} finally {
			// The stream is closed even when reading throws; a failure while closing is only
			// logged.
			try {
				if ( ios != null )
					ios.close();
			} catch ( IOException e) {
				Log.d(tag, "Exception: " + e.getMessage());
			}
		}
		return buffer;
	}

	public static byte[] encrypt( byte[] rawKey, byte[] clear ) throws Exception
	{
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		// Plain "AES" uses the provider's default mode and padding. The key must be 16, 24 or 32
		// bytes or init throws, and decrypt needs the same rawKey.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}

	public static byte[] decrypt(byte[] rawKey, byte[] encrypted) throws Exception
	{
		SecretKeySpec skeySpec = new SecretKeySpec( rawKey, "AES" );
		Cipher cipher = Cipher.getInstance( "AES" );
		cipher.init( Cipher.DECRYPT_MODE, skeySpec );
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}

	public static byte[] getmd5( String data ) {
		byte[] digest = null;
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.reset();
			m.update(data.getBytes());
			digest = m.digest();
			// BigInteger drops leading zero bytes, so a digest whose first byte is 0x0f prints 31
			// hex digits and the loop adds one "0".
			String hashtext = new BigInteger( 1, digest ).toString(16);

			// zero pad to the full 32 hex chars
			while( hashtext.length() < 32 )
			{
				hashtext = "0" + hashtext;
			}
			// The result is the 32 ASCII bytes of the lowercase hex string, not the 16 raw digest
			// bytes; as an AES key that is 32 bytes.
			digest = hashtext.getBytes();
			return digest;
		}
		catch ( NoSuchAlgorithmException e ) {
			// On NoSuchAlgorithmException the method returns null.
			Log.d(tag, e.getMessage());
			return digest;
		}
	}

	public static void deleteDir(File file) throws IOException{

		if (file.isDirectory()){

			//directory is empty, then delete it
			if ( file.list().length == 0 ) {
				file.delete();
				System.out.println("Directory is deleted : "
							+ file.getAbsolutePath());
			} else {
				String files[] = file.list();

				for (String temp : files){
					File fileDelete = new File(file, temp);
	        	   fileDelete.delete();
				}

				//check the directory again, if empty then delete it
				if (file.list().length==0){
	       	     file.delete();
	       	     System.out.println("Directory is deleted : "
	                                                  + file.getAbsolutePath());
	        	}
			}
		} else {
	        	//if file, then delete it
	        	file.delete();
	        	System.out.println("File is deleted : " + file.getAbsolutePath());
		}
	}

	public static void encryptFormData(String docDirectory, String dataStr, String pack, int userID, String pass) throws Exception {

		byte[] data;
		byte[] encryptedData;
		byte[] eKey;
		String docDir;
		String userPath;
		String dataPath;
		// The key is the 32-byte hex MD5 of pass, so the same password must be given to
		// decryptFormData.
		eKey = getmd5(pass);
		docDir = docDirectory;
		// Layout: <docDirectory>/formdata/user_<userID>/<pack>.dat; decryptFormData builds the
		// same path.
		userPath = docDir + "/formdata/user_" + userID;
		dataPath = userPath + "/" + pack + ".dat" ;

		Log.d(tag, "Encrypt Form Data DataPath: " + dataPath);

		File f = new File(userPath);

		if ( !f.exists() ) {
			f.mkdirs();
		}

		File fp = new File(dataPath);

		data = dataStr.getBytes();
		encryptedData = encrypt( eKey, data );

		String filePath = userPath + "/" + pack + ".dat" ;

		Log.d(tag, "Encrypt Form Data FilePath: " + filePath);

		fp = new File(filePath);

		// An existing file is deleted first; FileOutputStream then creates a fresh one, and the
		// old content is replaced.
		if ( fp.exists() ) {
			//delete
			if( fp.delete() ) {
				Log.d(tag, "File: " + filePath + " successfully deleted.");
			} else {
				Log.d(tag, "File: " + filePath + " failed to delete.");
			}
		} else {
			if ( !fp.exists() )
			{
				fp.createNewFile();
			}
		}

		FileOutputStream fos = new FileOutputStream( filePath );
		fos.write( encryptedData );
		fos.close();
	}

	public static String decryptFormData(String docDirectory, String packageName, int userID, String pass) throws Exception {
		String dataStr = "";
		byte[] data;
		String docDir;
		String userPath;
		String dataPath;
		byte[] decryptedData;
		byte[] dKey;

		dKey = getmd5(pass);

		File f;
		docDir = docDirectory;
		userPath = docDir + "/formdata/user_" + userID;
		dataPath = userPath + "/" + packageName + ".dat" ;
		Log.d(tag, "Decrypt Datapath: " + dataPath);
		f = new File( dataPath );

		// Returns "" when no file exists for this package and user.
		if ( f.exists() ) {
			data = fileToByteArray(f);
			decryptedData = decrypt( dKey, data );
			dataStr = new String(decryptedData, "UTF8");
		}

		return dataStr;
	}

	public static String formatDate(int year, int month, int dayOfMonth, int dayOfWeek) {

		// month is 0-based and dayOfWeek runs 1 to 7; each goes through the lookups below.
		return getWeekDay(dayOfWeek) + ", " + getMonth(month) + " " + dayOfMonth + ", " + year;
	}

	public static String formatDateShort(int year, int month, int dayOfMonth) {

		// The month is 0-based, so formatDateShort(y, 0, 5) gives "1/5/y".
		return (month + 1) + "/" + dayOfMonth + "/" + year;
	}

	public static String formatTime(int hour, int minute, int amPm) {

		// A 12-hour clock with hour 0 shown as 12 and minutes zero-padded: formatTime(0, 5, 1)
		// gives "12:05 PM".
		return (hour == 0 ? "12" : hour)  + ":" + (minute < 10 ? ("0" + minute) : minute) + " " + (amPm == 0 ? "AM" : "PM");
	}

	public static String getWeekDay(int id) {
		String day = "";
		// IDs 1 to 7 map to day_0 to day_6; any other ID gives "".
		switch (id) {
		case 1:
			day = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.day_0);
			break;

		case 2:
			day = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.day_1);
			break;

		case 3:
			day = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.day_2);
			break;

		case 4:
			day = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.day_3);
			break;

		case 5:
			day = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.day_4);
			break;

		case 6:
			day = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.day_5);
			break;

		case 7:
			day = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.day_6);
			break;
		}

		return day;
	}

	public static String getMonth(int id) {
		String month = "";
		// IDs 0 to 11 map to month_0 to month_11; any other ID gives "".
		switch (id) {
		case 0:
			month = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.month_0);
			break;

		case 1:
			month = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.month_1);
			break;

		case 2:
			month = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.month_2);
			break;

		case 3:
			month = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.month_3);
			break;

		case 4:
			month = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.month_4);
			break;

		case 5:
			month = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.month_5);
			break;

		case 6:
			month = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.month_6);
			break;

		case 7:
			month = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.month_7);
			break;

		case 8:
			month = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.month_8);
			break;

		case 9:
			month = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.month_9);
			break;

		case 10:
			month = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.month_10);
			break;

		case 11:
			month = DentalAnywhereApplication.getAppContext().getResources().getString(R.string.month_11);
			break;
		}

		return month;
	}

	public static String getOnlyDigits(String str) {
		// Removes every run of non-digit characters: "12-34 a5" becomes "12345".
		Pattern pattern = Pattern.compile("\\D+");
		Matcher m = pattern.matcher(str);
		str = m.replaceAll("");
		return str;
	}

	public static boolean isValidEmail(String email)
	{
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches())
		{
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Checks whether a network connection is available or being established.
	 */
	public static boolean hasNetworkConnection() {
		ConnectivityManager cm = (ConnectivityManager) DentalAnywhereApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network gives null, which is reported as false.
		return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
	}
}
