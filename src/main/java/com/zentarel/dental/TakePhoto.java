/*
 * Lets the user take a camera photo, pick a gallery image, or skip. A taken or picked image is
 * reduced to at most 1600 pixels wide and saved as "tmpImage" plus the source extension in the
 * private "tmp" directory. TakePhotoPreview is then started. Skipping empties that directory and
 * goes straight to the activity named by the nextIntent extra. FINISH_RESULT and MAIN_MENU_RESULT
 * coming back from either screen are passed up and close this one.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.intents.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TakePhoto extends MainActivity {
    public static final String tag = TakePhoto.class.getSimpleName();
    /**
     * Heading text supplied by the caller; kept across recreation through the saved state.
     */
    private String takePictureTitle = ""; //default option
    /**
     * Image chosen in onActivityResult; set to null when the result was not a capture or pick, and
     * again after processing.
     */
    private Uri imageUri;
    private File selectedImage;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("accountID", myAccount.getID());
        outState.putInt("stateChanged", 1);
        outState.putString("takePictureTitle", takePictureTitle);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        int accountID = inState.getInt("accountID");
        AccountDB adb = new AccountDB(this);
        adb.open();
        // Rebuilds the account and the account count straight from AccountDB using the saved ID.
        myAccount = adb.getAccount(accountID);
        accounts = adb.count();
        adb.close();
        takePictureTitle = inState.getString("takePictureTitle");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set only by the successful capture and gallery branches; every other result leaves
        // imageUri null.
        boolean doImage = false;
        Log.d(tag, "code: " + requestCode + ", result: " + resultCode);
        // Checked before the request code, so FINISH_RESULT closes this screen whatever was
        // started.
        if (resultCode == App.FINISH_RESULT) { //pass the result back and close
            setResult(App.FINISH_RESULT);
            finish();
        } else if (requestCode == App.MAIN_MENU_CODE) {
            if (resultCode == App.MAIN_MENU_RESULT) {
                setResult(App.MAIN_MENU_RESULT);
                finish();
            }
        } else if (resultCode == RESULT_CANCELED) { //No picture taken
            // do nothing
            Log.d(tag, "Picture canceled");
        } else if (requestCode == App.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) { //new picture was taken
            // Must be the same path clickForPic gives the camera as EXTRA_OUTPUT. insertImage puts
            // the file into MediaStore so getRealPathFromURI can resolve the returned URI; when the
            // store refuses it, insertImage returns null and no image is taken.
            String tmpPhotoPath = Environment.getExternalStorageDirectory() + File.separator + "tmpPhoto.jpg";
            File f = new File(tmpPhotoPath);
            try {
                String inserted = MediaStore.Images.Media.insertImage(getContentResolver(), f.getAbsolutePath(), null, null);
                imageUri = inserted == null ? null : Uri.parse(inserted);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            doImage = true;
        } else if ((requestCode == App.SELECT_PICTURE) && resultCode == RESULT_OK) { //picture was selected from gallery
            if (data != null) imageUri = data.getData();
            doImage = true;
        } else if (resultCode != RESULT_CANCELED) { //something happened
            Log.d(tag, "Picture not taken");
        }
        if (!doImage) imageUri = null;
        Log.d(tag, "IMAGE URI: " + imageUri);
        if (imageUri != null) {
            try {
                System.gc();
                File dir = getDir("tmp", MODE_PRIVATE);
                // Turns the content URI into a file path through MediaStore's DATA column. A
                // failed lookup throws, and the catch blocks below absorb it.
                File f = new File(getRealPathFromURI(imageUri));
                Log.d(tag, "file: " + f.getAbsolutePath());
                //find the dimensions of the image
                BitmapFactory.Options options;
                options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                int sampleSize = 1;
                int srcWidth = options.outWidth;
                int srcHeight = options.outHeight;
                int desiredWidth = 1600;
                // Sources narrower than 1600 keep their own width, so the scale computed below is
                // 1.0 for them.
                if (desiredWidth > srcWidth) desiredWidth = srcWidth;
                // Halves until one more halving would drop below the target, so srcWidth always
                // stays at or above desiredWidth. Example: 4000 wide gives 2000 with sampleSize 2,
                // and the loop stops because 1000 is not above 1600.
                while (srcWidth / 2 > desiredWidth) {
                    srcWidth /= 2;
                    srcHeight /= 2;
                    sampleSize *= 2;
                }
                Log.d(tag, "sampleSize: " + sampleSize);
                //now sample the image and convert it to a Bitmap
                float desiredScale = (float) desiredWidth / srcWidth;
                options.inJustDecodeBounds = false;
                options.inDither = false;
                options.inSampleSize = sampleSize;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap sampledSrcBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                //scale the bitmap to requested scaling
                Matrix matrix = new Matrix();
                matrix.postScale(desiredScale, desiredScale);
                // Applies the matrix scale with filtering to the bitmap already subsampled by
                // inSampleSize.
                Bitmap scaledBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(),
                        sampledSrcBitmap.getHeight(), matrix, true);
                System.gc();
                //clean the the tmp folder
                dir = getDir("tmp", MODE_PRIVATE);
                // Empties the tmp directory first, so after saving it holds only the new tmpImage
                // file.
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
                //save image into the tmp folder
                String ext = Util.getExt(f.getName());
                Log.d(tag, "extension: " + ext);
                FileOutputStream out = new FileOutputStream(dir.getAbsolutePath() + "/tmpImage" + ext);
                Log.d(tag, "file path: " + dir.getAbsolutePath() + "/tmpImage" + ext);
                boolean success = scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 98, out);
                Log.d(tag, "image saved: " + success);
                out.flush();
                out.close();
                scaledBitmap.recycle();
                System.gc();
                imageUri = null;
            } catch (IOException ex) {
                Log.d(tag, ex.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sits outside the try, so the preview starts even when processing failed; the preview
            // then shows its "no image" alert.
            String ns = getApplicationContext().getPackageName();
            Intent i = new Intent();
            i.setClassName(ns, TakePhotoPreview.class.getName());
            // Forwards nextIntent, contentID and isEmergency so the preview can pass them on to
            // the next screen.
            i.putExtra("nextIntent", getIntent().getStringExtra("nextIntent"));
            i.putExtra("contentID", getIntent().getIntExtra("contentID", 0));
            i.putExtra("isEmergency", getIntent().getBooleanExtra("isEmergency", true));
            i.putExtra("accountID", myAccount.getID());
            startActivityForResult(i, App.MAIN_MENU_CODE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutResource(R.layout.photo_screen);
        super.onCreate(savedInstanceState);
        takePictureTitle = getIntent().getStringExtra("takePictureTitle");
        int accountID = getIntent().getIntExtra("accountID", 0);
        refreshAccount(accountID);
        PackageManager pm = getApplicationContext().getPackageManager();
        Button btn = (Button) findViewById(R.id.btnTakePic);
        // The take-photo button is hidden on devices that report no camera feature.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) { // the device offers a camera
            btn.setOnClickListener(clickForPic);
        } else btn.setVisibility(View.GONE);
        Button btn1 = (Button) findViewById(R.id.btnChoosePic);
        btn1.setOnClickListener(clickForChoose);
        btn = (Button) findViewById(R.id.btnNoPic);
        btn.setOnClickListener(clickForNone);
        // The skip button is shown unless the caller passes isEmergency as false; the default is
        // true.
        if (!getIntent().getBooleanExtra("isEmergency", true)) btn.setVisibility(View.GONE);
        TextView txt = (TextView) findViewById(R.id.takePicTitle);
        if (takePictureTitle != null && !takePictureTitle.equals("")) {
            txt.setText(takePictureTitle);
        }
    }

    public String getRealPathFromURI(Uri contentUri) {
        String[] projx = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor to this activity's lifecycle. The path comes from the first
        // row, and an empty result makes getString throw.
        Cursor cursor = managedQuery(contentUri, projx, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Returns the file named in the first row's DATA column, or null when the query has no rows;
     * the cursor is closed in finally on every path.
     */
    public File convertImageUriToFile(Uri imageUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION};
            cursor = getContentResolver().query(imageUri, proj, null, null, null);
            int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int orientation_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
            if (cursor.moveToFirst()) {
                String orientation = cursor.getString(orientation_ColumnIndex);
                return new File(cursor.getString(file_ColumnIndex));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public View.OnClickListener clickForPic = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Must match the path onActivityResult reads back after a capture.
            String tmpPhotoPath = Environment.getExternalStorageDirectory() + File.separator + "tmpPhoto.jpg";
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tmpPhotoPath)));
            startActivityForResult(camera, App.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    };

    public View.OnClickListener clickForChoose = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*"); //opens gallery
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The chooser result returns as SELECT_PICTURE and is handled in onActivityResult.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), App.SELECT_PICTURE);
        }
    };

    public View.OnClickListener clickForNone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            imageUri = null;
            // Clears any earlier image from the tmp directory before moving on without a photo.
            File dir = getDir("tmp", MODE_PRIVATE);
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].exists()) files[i].delete();
            }
            String ns = getApplicationContext().getPackageName();
            Intent i = new Intent();
            // nextIntent is a bare class name; the target becomes "<package name>.<nextIntent>".
            i.setClassName(ns, ns + "." + getIntent().getStringExtra("nextIntent"));
            i.putExtra("accountID", myAccount.getID());
            i.putExtra("contentID", getIntent().getIntExtra("contentID", 0));
            startActivityForResult(i, App.MAIN_MENU_CODE);
        }
    };
}
