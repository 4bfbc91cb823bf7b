/*
 * Opens the control screen, ConfigureShow, in each plan state and checks its buttons, dialogs and
 * what they write to the preferences. open() seeds a plan of 5 to 90 minutes ending in ten days
 * and builds the screen through resume, so the fields and any greeting dialog are already showing.
 * The Pause button pauses or resumes depending on the state, and from stop it opens the settings
 * screen. Resuming sends a broadcast, so that test idles the main looper before reading the
 * preferences.
 */
package ru.selrenix.nosmoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ConfigureShowTest extends SmokeTestBase {

	private ConfigureShow open(String state) {
		// Every call commits to the same preferences, so a second open() in one test sees what the
		// first screen saved; the greeting test relies on this.
		sp.edit().putString("state", state).putLong("smoke_set_interval", 5 * MINUTE)
				.putLong("set_smoke_end_interval_in_millis", 90 * MINUTE)
				.putLong("set_end_date_in_millis", today + 10 * DAY).commit();
		return Robolectric.buildActivity(ConfigureShow.class).setup().get();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void controlScreenShowsThePlanAndPauses() {
		ConfigureShow control = open("start");
		// Intervals are shown as hh:mm:ss, with 5 minutes as 00:05:00 and 90 minutes as 01:30:00.
		assertEquals("00:05:00", text(control, R.id.countSmoke1));
		assertEquals(Utility.getFormattedDate(today + 10 * DAY), text(control, R.id.countSmoke2));
		assertEquals("01:30:00", text(control, R.id.countSmoke3));
		assertEquals(app.getString(R.string.WidgetGreetingsDialogMessage),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// In start state, Pause stores pause and closes the screen.
		control.findViewById(R.id.Pause).performClick();
		assertEquals("pause", sp.getString("state", null));
		assertTrue(control.isFinishing());
	}

	@Test
	public void greetingShowsOnlyOnTheFirstOpening() {
		open("stop");
		// Clearing the recorded dialogs leaves only what the second opening shows, and that must
		// be nothing.
		ShadowAlertDialog.reset();
		open("stop");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void reportsOpenOnlyWhileRunning() {
		// In pause, reports are refused with a toast and no activity starts; in start, the Reports
		// screen opens.
		open("pause").findViewById(R.id.btnToRep).performClick();
		assertEquals(app.getString(R.string.ReportsCanBeViewedOnlyInTheApp), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		open("start").findViewById(R.id.btnToRep).performClick();
		assertEquals(Reports.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resumeSendsTheForcedUpdateThatTheReceiverRuns() {
		ConfigureShow control = open("pause");
		control.findViewById(R.id.Pause).performClick();
		// Idling delivers the forced update, whose receiver moves the state to start and writes
		// is_after_pause and the paused time left.
		idle();
		assertEquals("start", sp.getString("state", null));
		assertTrue(sp.getBoolean("is_after_pause", false));
		assertTrue(sp.contains("smoke_paused_time_left_to_alarm"));
		assertTrue(control.isFinishing());
	}

	@Test
	public void stopWhileRunningClearsThePlan() {
		sp.edit().putString("music_melody", "content://melody").putLong("rep_smoked_amount", 4).commit();
		// Stop removes the plan and report keys but keeps the chosen melody.
		open("start").findViewById(R.id.Stop).performClick();
		assertFalse(sp.contains("state"));
		assertFalse(sp.contains("set_end_date_in_millis"));
		assertFalse(sp.contains("rep_smoked_amount"));
		assertEquals("content://melody", sp.getString("music_melody", null));
	}

	@Test
	public void startFromStopOpensSettingsAndASavedPlanClosesTheScreen() {
		ConfigureShow control = open("stop");
		control.findViewById(R.id.Pause).performClick();
		// From stop, Pause opens Configure for a result and the screen stays open; only an OK
		// result closes it.
		ShadowActivity.IntentForResult settings = shadowOf(control).getNextStartedActivityForResult();
		assertEquals(Configure.class.getName(), settings.intent.getComponent().getClassName());
		assertFalse(control.isFinishing());

		shadowOf(control).receiveResult(settings.intent, Activity.RESULT_OK, new Intent());
		assertTrue(control.isFinishing());
	}

	@Test
	public void soundDialogSavesTheBoxesAndThePickedMelody() {
		ConfigureShow control = open("start");
		control.findViewById(R.id.Melody).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Each click toggles a box from its saved state. No-sound turns on and is stored as
		// music_playing true; vibrate, on by default, turns off.
		dialog.findViewById(R.id.checkBoxNoSound).performClick();
		dialog.findViewById(R.id.checkBoxVibrate).performClick();
		dialog.findViewById(R.id.btnPickMelody).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(control).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		// Hands back a picked ringtone URI as the picker would; saving writes it to music_melody.
		shadowOf(control).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
				.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://melody/2")));

		dialog.findViewById(R.id.btnSave).performClick();
		assertEquals("content://melody/2", sp.getString("music_melody", null));
		assertTrue(sp.getBoolean("music_playing", false));
		assertFalse(sp.getBoolean("vibrate", true));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void soundDialogCancelWritesNothingAndTheNextSaveKeepsTheSavedBoxes() {
		ConfigureShow control = open("start");
		control.findViewById(R.id.Melody).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.checkBoxVibrate).performClick();
		dialog.findViewById(R.id.btnCancel).performClick();
		// Cancel wrote nothing, so vibrate is still absent.
		assertFalse(sp.contains("vibrate"));

		sp.edit().putBoolean("music_playing", true).commit();
		control.findViewById(R.id.Melody).performClick();
		// The reopened dialog loads its boxes from the preferences, not from the cancelled clicks.
		// Saving therefore keeps vibrate on and the sound off.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
		assertTrue(sp.getBoolean("vibrate", false));
		assertTrue(sp.getBoolean("music_playing", false));
	}
}
