/*
 * Full-screen confirmation shown after reward points are earned. It reads the points, title and
 * subtitle from the extras and shows the points with an endless pulse. Title and subtitle replace
 * the layout text only when non-empty, and a sound plays once. A tap anywhere goes back with a
 * fade transition.
 */
package com.zentarel.dental;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RewardSuccessActivity extends Activity implements View.OnClickListener {

	/**
	 * Extra keys the caller uses to pass the title, subtitle and points.
	 */
	public static final String TITLE_KEY = "title";
	public static final String SUBTITLE_KEY = "subtitle";
	public static final String POINTS_EARNED_KEY = "points_earned";

	/**
	 * Duration in ms of each grow or shrink half of the pulse.
	 */
	private static final int PULSE_ANIMATION_SPEED = 700;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reward_scan_success);

		RelativeLayout rl_reward_scan_success = (RelativeLayout) findViewById(R.id.rl_reward_scan_success);
		rl_reward_scan_success.setOnClickListener(this);

		// Defaults stay when there are no extras; getString may still return null, hence the
		// checks below.
		int points = 0;
		String title = "";
		String subtitle = "";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				points = extras.getInt(POINTS_EARNED_KEY, 0);
				title = extras.getString(TITLE_KEY);
				subtitle = extras.getString(SUBTITLE_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		TextView tv_reward_points_gained = (TextView) findViewById(R.id.tv_reward_points_gained);
		tv_reward_points_gained.setText(points + "");
		tv_reward_points_gained
				.startAnimation(getPulseAnim(tv_reward_points_gained, false));

		if (title != null && !title.equalsIgnoreCase("")) {
			TextView tv_title = (TextView) findViewById(R.id.tv_reward_points_success);
			tv_title.setText(title);
		}

		if (subtitle != null && !subtitle.equalsIgnoreCase("")) {
			TextView tv_subtitle = (TextView) findViewById(R.id.tv_reward_points_success_subtitle);
			tv_subtitle.setText(subtitle);
		}

		playSound();
	}

	private void playSound() {
		// The player comes from a raw resource; releasing it on completion frees it after one
		// play.
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(),
				R.raw.reward_success);
		// The player is released once the sound has played.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
	}

	/**
	 * Alternates scale 1.0 to 1.2 and back about the center every 700 ms without end; on each
	 * start it makes the view visible and clickable.
	 */
	private AnimationSet getPulseAnim(final View v, final boolean reverse) {
		AnimationSet set = new AnimationSet(true);

		float bigger = (float) 1.2;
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
				v.setVisibility(View.VISIBLE);
				v.setClickable(true);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				v.startAnimation(getPulseAnim(v, !reverse));
			}
		});
		return set;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_reward_scan_success:
			// A tap on the background goes through onBackPressed so the same fade transition
			// applies.
			onBackPressed();

			break;
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
		// Replaces the default exit transition with a fade; it takes effect because it follows the
		// back handling directly.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

	}
}
