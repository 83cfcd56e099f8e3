package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentarel.dental.data.InfoDB;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feedback survey of each feedback menu, from the home menu to the stand-in's outbox. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackSurveyTest {

	/**
	 * Answers the menu's questions in the order they come: "Y"/"N" for yes/no, a slider position
	 * for a rating, text for an open question. Returns the e-mail, after Main Menu closed the survey.
	 */
	private static JSONObject survey(MobileDentist home, String menu, String... answers) throws Exception {
		FeedbackBegin begin = (FeedbackBegin) AppointmentRequestTest.openMenu(home, menu);
		String start = ((TextView) begin.findViewById(R.id.feedbackStartText)).getText().toString();
		assertTrue(start, start.endsWith("has " + answers.length + " questions."));
		begin.findViewById(R.id.btnStartFeedback).performClick();
		Activity screen = AppRun.next(begin);
		for (String answer : answers) {
			if (screen instanceof FeedbackYesNo) {
				((RadioButton) screen.findViewById(answer.equals("Y") ? R.id.chkYes : R.id.chkNo)).setChecked(true);
				screen.findViewById(R.id.btnYesNoNext).performClick();
			} else if (screen instanceof FeedbackScale) {
				((SeekBar) screen.findViewById(R.id.inpScaleBar)).setProgress(Integer.parseInt(answer));
				screen.findViewById(R.id.btnScaleNext).performClick();
			} else {
				((EditText) screen.findViewById(R.id.inpOpenComments)).setText(answer);
				screen.findViewById(R.id.btnOpenNext).performClick();
			}
			screen = AppRun.next(screen);
		}
		assertTrue(screen instanceof FeedbackEnd);
		screen.findViewById(R.id.btnEndNext).performClick();
		screen = AppRun.next(AppRun.next(screen));
		assertTrue(screen instanceof FeedbackResults);

		screen.findViewById(R.id.btnContinue).performClick();
		while (screen != begin)
			screen = AppRun.back(screen);
		assertTrue("back at the home menu", begin.isFinishing());
		return AppointmentRequestTest.lastMail();
	}

	@Test
	public void eachFeedbackMenuSendsItsOwnQuestionsWithTheAnswers() throws Exception {
		AppRun.register("demo", "ann@demo.test");
		MobileDentist home = AppointmentRequestTest.home();
		// As the data update that the home screen starts (DataAsync, AccountProcessing) leaves them.
		InfoDB idb = new InfoDB(RuntimeEnvironment.getApplication());
		idb.open();
		idb.setSetting("processing", 1);
		idb.setSetting("finished", 1);
		idb.close();

		JSONObject mail = survey(home, "Rate Our App", "3", "N", "");
		assertEquals("Feedback", mail.getString("Subject"));
		assertEquals("appointments@demo-dental.test", mail.getString("ToEmail"));
		assertEquals("How easy is this app to use?\nResponse: 4 out of 5\n\n"
				+ "Would you recommend this app?\nResponse: N\n\n"
				+ "What should the app add?\nResponse: No Response\n\n", mail.getString("Data"));

		mail = survey(home, "Rate Your Visit", "Y", "0", "Shorter waits");
		assertEquals("Were you seen on time?\nResponse: Y\n\n"
				+ "How would you rate your visit?\nResponse: 1 out of 5\n\n"
				+ "What could we do better?\nResponse: Shorter waits\n\n", mail.getString("Data"));
	}

	@Test
	public void aChangedAnswerIsKeptOnceAndAFailedSendIsNotShownAsSent() throws Exception {
		AppRun.register("demo", "ann@demo.test");
		FeedbackBegin begin = (FeedbackBegin) AppointmentRequestTest.openMenu(AppointmentRequestTest.home(), "Rate Your Visit");
		begin.findViewById(R.id.btnStartFeedback).performClick();
		Activity yesNo = AppRun.next(begin);
		((RadioButton) yesNo.findViewById(R.id.chkYes)).setChecked(true);
		yesNo.findViewById(R.id.btnYesNoNext).performClick();
		Activity scale = AppRun.next(yesNo);
		scale.findViewById(R.id.btnScaleNext).performClick();
		Activity open = AppRun.next(scale);
		// Next, back from the review, a changed answer and Next again: only the changed answer is kept
		((EditText) open.findViewById(R.id.inpOpenComments)).setText("Sooner");
		open.findViewById(R.id.btnOpenNext).performClick();
		Activity end = AppRun.next(open);
		end.finish();
		AppRun.back(end);
		((EditText) open.findViewById(R.id.inpOpenComments)).setText("Shorter waits");
		open.findViewById(R.id.btnOpenNext).performClick();
		end = AppRun.next(open);
		assertFalse(end.getIntent().getStringArrayListExtra("feedbackAnswerList").contains("Sooner"));

		// with the server unreachable the send is told as failed, and the review screen can send again
		AppRun.failedSend(end, R.id.btnEndNext, "Your feedback could not be sent. Please try again.");
		end.findViewById(R.id.btnEndNext).performClick();
		assertTrue(AppRun.next(AppRun.next(end)) instanceof FeedbackResults);
		assertTrue(AppointmentRequestTest.lastMail().getString("Data").endsWith("Response: Shorter waits\n\n"));
	}
}
