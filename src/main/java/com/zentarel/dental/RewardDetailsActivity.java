/*
 * Shows one reward catalog item passed in by intent and lets the current account redeem it. On
 * create it loads the account, reads the serialized reward, animates a circular progress bar to
 * the earned-to-required percentage, pulses both circles when enough points are held, sizes the
 * image square to the screen width and loads it with Universal Image Loader. The redeem menu item
 * checks points and opens a confirm dialog. A background task then posts the redeem request and,
 * on success, an email request. Back on the UI thread it deducts points locally and refreshes the
 * indicators. The methods share rh, reward, forceStopPulse and the inherited myAccount.
 */
package com.zentarel.dental;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.JSONClient;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.EmailHelper;
import com.zentarel.dental.items.RewardCatalogItem;
import com.zentarel.dental.items.RewardHandler;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class RewardDetailsActivity extends MainActivity {
	private static final String tag = RewardDetailsActivity.class
			.getSimpleName();

	/**
	 * Milliseconds per percent point; the fill animation's duration and the pulse start offset
	 * both use getProgress() times this, so the pulse begins as the fill ends, e.g. 60% gives 3000
	 * ms.
	 */
	private static final int PROGRESS_ANIMATION_DURATION_MULTIPLIER = 50;
	/**
	 * Duration in ms of each grow or shrink half of the pulse.
	 */
	private static final int PULSE_ANIMATION_SPEED = 800;

	private Context ctx = this;
	/**
	 * Source of the account's earned points; it must be bound to an account before getProgress or
	 * setPointsIndicators read it.
	 */
	private RewardHandler rh;
	/**
	 * Starts as an empty item so reward is non-null even when the intent has no extras.
	 */
	private RewardCatalogItem reward = new RewardCatalogItem();

	private ProgressBar pCircle;
	private ProgressBar pCircleBehind;

	public static ImageLoader mImageLoader;
	private DisplayImageOptions options;

	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.reward_details_activity);
		super.onCreate(savedInstanceState);

		rh = new RewardHandler(this);

		// Defaults to 0 when the intent carries no account ID; the account is refreshed first so
		// rh can be bound to its email.
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		rh.setAccount(myAccount.getEmail());

		TextView tv_title = (TextView) findViewById(R.id.tv_reward_title);
		TextView tv_reward_description = (TextView) findViewById(R.id.tv_reward_description);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			// Replaces the empty default with the catalog item passed as a serializable extra
			// under this key.
			reward = (RewardCatalogItem) extras
					.get("SERIALIZED_REWARD_CATALOG_ITEM");

			tv_title.setText("" + reward.getTitle());
			tv_reward_description.setText(reward.getDescription());
			// Turns URLs, email addresses, phone numbers and map addresses in the description into
			// clickable links.
			Linkify.addLinks(tv_reward_description, Linkify.ALL);
		}

		// Any exception from these lookups or the animation is printed and setup continues.
		try {
			pCircle = (ProgressBar) findViewById(R.id.circle_progress_bar);
			pCircleBehind = (ProgressBar) findViewById(R.id.circle_progress_bar_behind);
			tv_title.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

				}
			});
			// Runs only after pCircle is found and rh and reward are set, since the target
			// percentage comes from both.
			animateProgress();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Comes after the circles are looked up, because the pulse is started on pCircle and
		// pCircleBehind.
		setPointsIndicators();
		showWhichAccount();

		// AUTO RESIZE IMAGE
		ImageView iv = (ImageView) findViewById(R.id.iv_reward_image);

		// Screen width in pixels becomes the image height, so the image area is square, e.g. 720
		// px wide gives 720 px tall.
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv
				.getLayoutParams();
		params.height = width;
		iv.setLayoutParams(params);

		Log.d(tag, "width: " + iv.getLayoutParams().width);
		Log.d(tag, "height: " + iv.getLayoutParams().height);
		Log.d(tag, "height2: " + iv.getLayoutParams().height);

		// The options clear the view before each load and cache the image in memory and on disk.
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(ImageLoaderConfiguration.createDefault(ctx));
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisc(true).build();

		// The listener fades the image in only on the first display of its URI.
		mImageLoader.displayImage(reward.getImageUrl(), iv, options,
				animateFirstListener);
	}

	private void showWhichAccount() {
		// The account name is shown only when more than one account exists, so the user knows
		// which one is redeeming.
		if (myAccount != null && accounts > 1) {
			TextView tv = (TextView) findViewById(R.id.tv_which_account);
			tv.setText(myAccount.getName());
			tv.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint({ "NewApi" })
	private void animateProgress() {

		// ObjectAnimator exists only from Honeycomb on; older systems set the progress directly
		// with no animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			pCircle.setProgress(0);
			// A max of 500 gives five steps per percent for a smoother fill, e.g. 40% animates to
			// 200 over 2000 ms, slowing toward the end.
			int max = 500;
			int multiplier = max / 100;
			pCircle.setMax(max);
			ObjectAnimator animation = ObjectAnimator.ofInt(pCircle,
					"progress", new int[] { getProgress() * multiplier });
			animation.setDuration(getProgress()
					* PROGRESS_ANIMATION_DURATION_MULTIPLIER);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.start();

		} else {
			pCircle.setProgress(getProgress());
		}
	}

	/**
	 * Earned points over the reward's cost as a percent, capped at 100 and truncated, e.g. 150
	 * earned of 400 gives 37.5, returned as 37.
	 */
	private int getProgress() {
		double progress;
		double earnedPoints = 1.0 * rh.getPoints();
		double totalPoints = 1.0 * reward.getPoints();

		progress = earnedPoints / totalPoints;
		progress = progress * 100;

		if (progress > 100) {
			progress = 100;
		}

		return (int) progress;
	}

	/**
	 * Once set, pulse halves stop restarting; set when points fall short, including after a redeem
	 * lowers them.
	 */
	private boolean forceStopPulse = false;

	/**
	 * Shows earned points capped at the cost, the cost, and the uncapped total, e.g. 600 earned
	 * for a 500 reward shows 500, 500 and "600 total", and starts the pulse.
	 */
	private void setPointsIndicators() {
		TextView tv_points_earned = (TextView) findViewById(R.id.tv_points);
		TextView tv_points_total = (TextView) findViewById(R.id.tv_points_total);
		TextView tv_total_earned_points = (TextView) findViewById(R.id.tv_total_earned_points);

		int earnedPoints = rh.getPoints();
		if (earnedPoints >= reward.getPoints()) {
			earnedPoints = reward.getPoints();
			AnimationSet pulse = pulseProgressCircle(pCircle, false);
			AnimationSet pulseBehind = pulseProgressCircle(pCircleBehind, false);
			// Both pulses wait until the fill animation ends; only this first half carries the
			// offset.
			pulse.setStartOffset(getProgress()
					* PROGRESS_ANIMATION_DURATION_MULTIPLIER);
			pulseBehind.setStartOffset(getProgress()
					* PROGRESS_ANIMATION_DURATION_MULTIPLIER);
			pCircle.startAnimation(pulse);
			pCircleBehind.startAnimation(pulseBehind);
		} else {
			forceStopPulse = true;
		}

		tv_points_earned.setText(earnedPoints + "");
		tv_points_total.setText(reward.getPoints() + "");
		tv_total_earned_points.setText(rh.getPoints() + " "
				+ getResources().getString(R.string.total));
	}

	@SuppressLint("NewApi")
	private AnimationSet pulseProgressCircle(final View v, final boolean reverse) {
		AnimationSet set = new AnimationSet(true);

		float bigger = (float) 1.1;
		float smaller = (float) 1.0;

		float startValue = smaller;
		float endValue = bigger;

		if (reverse) {
			startValue = bigger;
			endValue = smaller;
		}

		Animation scale = new ScaleAnimation(startValue, endValue, startValue,
				endValue, Animation.RELATIVE_TO_SELF, (float) 0.5,
				Animation.RELATIVE_TO_SELF, (float) 0.5);

		scale.setDuration(PULSE_ANIMATION_SPEED);
		set.setFillAfter(true);
		set.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(scale);

		set.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (!forceStopPulse) {
					v.startAnimation(pulseProgressCircle(v, !reverse));
				}
			}
		});
		return set;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reward_details, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_redeem) {
			// The same points check as the indicators; too few points only explains why instead of
			// redeeming.
			if (rh.getPoints() >= reward.getPoints()) {
				showRedeemAlert();
			} else {
				showNotEnoughPoints();
			}
			// Returning true marks the redeem item as handled; other items go to the base
			// activity.
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Informational dialog whose OK button only dismisses it.
	 */
	private void showNotEnoughPoints() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(
				R.string.redeem_alert__not_enough_title));
		alertDialogBuilder.setMessage(getResources().getString(
				R.string.redeem_not_enough_points));
		alertDialogBuilder.setPositiveButton(
				getResources().getString(R.string.okay),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void showRedeemAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(
				R.string.redeem_alert_title));
		alertDialogBuilder.setMessage(getRedeemMessage());
		alertDialogBuilder.setPositiveButton(
				getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, redeem
						redeem();
					}
				});
		alertDialogBuilder.setNegativeButton(
				getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void showRedeemError() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(
				R.string.error_title));
		alertDialogBuilder.setMessage(getResources().getString(
				R.string.redeem_error));
		alertDialogBuilder.setPositiveButton(
				getResources().getString(R.string.okay),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void showRedeemSuccess() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(
				R.string.redeem_success_alert_title));
		alertDialogBuilder.setMessage(getResources().getString(
				R.string.redeem_success_alert_message));
		alertDialogBuilder.setPositiveButton(
				getResources().getString(R.string.okay),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private String getRedeemMessage() {
		return getResources().getString(R.string.redeem_message);
	}

	/**
	 * The toast appears at once, before the server answers; the string passed to execute is not
	 * read by the task.
	 */
	private void redeem() {

		Toast.makeText(getApplicationContext(),
				getResources().getString(R.string.redeem_request_sent),
				Toast.LENGTH_LONG).show();

		RedeemAsync ra = new RedeemAsync();
		ra.execute("");

	}

	/**
	 * Sends a Rewards/redeemPoints packet whose Param holds catalog_id, email and practice_key,
	 * and returns the IsSuccess flag. The JSONClient call blocks, so this runs from RedeemAsync's
	 * background thread.
	 */
	private boolean redeemOnServer() {
		boolean successful = false;
		JSONObject packet = JSONClient.getPacket("Rewards", "redeemPoints");
		JSONObject o = new JSONObject();

		try {
			String email = getUserAccount().getEmail();
			String practice_key = getUserAccount().key;

			o.put("catalog_id", reward.getCatalogId());
			o.put("email", email);
			o.put("practice_key", practice_key);
			// If building the parameters throws, the error is printed and the packet is still
			// sent.
			packet.put("Param", o);
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONClient client = new JSONClient(getApplicationContext());
		JSONObject object = client.Com(packet);
		try {
			// A missing field or a null response throws here, is printed, and leaves the result
			// false.
			successful = object.getBoolean("IsSuccess");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return successful;
	}

	private AccountItem getUserAccount() {
		return myAccount;
	}

	/**
	 * Opens the account database, reads its account and closes it; sendEmail uses its phone and
	 * email.
	 */
	private AccountItem getMainAccount() {
		AccountDB adb = new AccountDB(getApplicationContext());
		adb.open();
		AccountItem account = adb.getAccount();
		adb.close();
		return account;
	}

	/**
	 * success is written in doInBackground and read in onPostExecute; AsyncTask runs the second on
	 * the UI thread after the first finishes.
	 */
	private class RedeemAsync extends AsyncTask<String, String, String> {
		boolean success = false;

		protected String doInBackground(String... params) {
			success = redeemOnServer();
			if (success) {
				// The email request is sent only after the server confirms the redeem.
				sendEmail();
			}

			return null;
		}

		protected void onPostExecute(String result) {
			if (success) {
				// Deducts the cost locally, then re-runs the fill to the new percentage and
				// refreshes the texts, which also stops the pulse if points now fall short.
				rh.removePoints(reward.getPoints());
				animateProgress();
				setPointsIndicators();
				showRedeemSuccess();
			} else {
				showRedeemError();
			}
		}
	}

	/**
	 * Builds the body from myAccount's name and email and the main account's phone and email, and
	 * wraps it in a reward-redeem EmailHelper. It sends it on the calling background thread; the
	 * response is ignored and exceptions are printed.
	 */
	private void sendEmail() {
		JSONObject packet = JSONClient.getPacket("Emails", "SendEmail");

		AccountItem mainAccount = getMainAccount();

		String body = getEmailBody(myAccount.getName() + " "
				+ myAccount.getLastName(), mainAccount.getPhone(),
				mainAccount.getEmail(), myAccount.getEmail());

		EmailHelper helper = new EmailHelper(EmailHelper.TYPE_REWARD_REDEEM, myAccount, body);

		try {
			packet.put("Param", helper.getJSON());
			JSONClient client = new JSONClient(getApplicationContext());
			client.Com(packet);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lays out the name with the has-redeemed line, then item, description and value lines, then
	 * phone, patient ID and email lines; sendEmail passes myAccount's email as patient_id.
	 */
	private String getEmailBody(String name, String phone, String user_email,
			String patient_id) {
		String e = "";

		e += name;
		e += " " + getResources().getString(R.string.email_has_redeemed)
				+ "\n\n";

		e += getResources().getString(R.string.item_w_colon) + " "
				+ reward.getTitle() + "\n";
		e += getResources().getString(R.string.description_w_colon) + " "
				+ reward.getDescription() + "\n";
		e += getResources().getString(R.string.value_w_colon) + " "
				+ reward.getPoints();
		e += "\n\n";

		e += getResources().getString(R.string.phone_w_colon) + " ";
		e += phone + "\n";
		e += getResources().getString(R.string.patient_id_w_colon) + " ";
		e += patient_id + "\n";

		e += getResources().getString(R.string.email_w_colon) + " ";
		e += user_email;

		return e;
	}

	private AccountItem getAccountItem() {
		return this.myAccount;
	}

	private ClientItem getClientItem() {
		ClientItem cInfo;
		ClientDB cdb = new ClientDB(this);
		cdb.open();
		cInfo = cdb.getClient();
		cdb.close();

		return cInfo;
	}

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	// Fades an image in the first time its URI is displayed
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so the set of already faded URIs is shared by all instances and lasts as long as
		 * the process; the synchronized wrapper guards concurrent access.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A failed load gives a null bitmap, which is skipped and not recorded, so a later
			// successful load still fades in.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
