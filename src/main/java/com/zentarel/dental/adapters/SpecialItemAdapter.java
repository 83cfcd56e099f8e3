/*
 * Shows SpecialItem entries as rows with a title and an icon. The icon comes from an image file in
 * a private app folder if one matches, then from a drawable resource, and is hidden otherwise. The
 * folder name and a file-name prefix come from the constructor, and the prefix joined with each
 * item's ID selects the file through NameFilter or the drawable by resource name. decodeFile
 * shrinks the stored image before it goes into a row.
 */
package com.zentarel.dental.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentarel.dental.R;
import com.zentarel.dental.data.NameFilter;
import com.zentarel.dental.items.SpecialItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SpecialItemAdapter extends ArrayAdapter<SpecialItem> {
	private static final String tag = SpecialItemAdapter.class.getSimpleName();
	Activity context;
	String folderName = "";
	String fileName = "";

	public SpecialItemAdapter(Activity context, ArrayList<SpecialItem> menu, String folder, String file) {
		super(context, R.layout.special_item, menu);
		this.context = context;
		folderName = folder;
		fileName = file;
	}

	/**
	 * Makes two passes over the file: the first reads only the dimensions, and the second decodes
	 * with a power-of-two sample size. It returns null if either read throws an IOException.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap b = null;

		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			// Halve the size while both sides stay at least 70 pixels
			int scale = 1;
			// For a 600x400 image, scale 2 still leaves 150x100 after a further halving, so scale
			// becomes 4; at 4, halving would give 75x50, and 50 is under 70, so the loop stops and
			// the image decodes at about 150x100.
			while (o.outWidth / scale / 2 >= 70 && o.outHeight / scale / 2 >= 70) {
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			b = BitmapFactory.decodeStream(in, null, o2);
			in.close();

		} catch (IOException e) {
		}

		return b;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.special_item, null);
		String ns = context.getPackageName();

		File cDir = context.getDir(folderName, Context.MODE_PRIVATE);

		// The match name is the prefix followed by the item ID; with prefix p and ID 7 the name is
		// "p7".
		NameFilter filter = new NameFilter(fileName+getItem(position).getID());
		File[] files = cDir.listFiles(filter);
		Log.d(tag, "files: " + files.length);
		
		ImageView icon = (ImageView) view.findViewById(R.id.specialIcon);
		// When several files match, only the first one listed is used.
		if (files.length > 0) {
			File f = new File(files[0].getAbsolutePath());
			BitmapDrawable drbl = new BitmapDrawable(context.getResources(),
					decodeFile(f));
			icon.setImageDrawable(drbl);
		} else {
			int id = getItem(position).getID();

			// getIdentifier returns 0 when there is no drawable with that name, so only a positive
			// id means one was found.
			int cid = context
					.getResources()
					.getIdentifier(fileName+id, 
							"drawable",
							context.getPackageName());

			if (cid > 0) {
				icon.setImageResource(cid);
			} else {
				icon.setVisibility(View.GONE);
			}
		}

		TextView txt = (TextView) view.findViewById(R.id.specialName);
		txt.setText(getItem(position).getTitle());

		return view;
	}
}
