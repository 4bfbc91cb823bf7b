/*
 * Fills in the settings screen, Configure, and checks how its save validates a plan and stores it.
 * The screen is opened either as a widget's configure step, with a widget id it must hand back, or
 * from the launcher. pickTime and pickDate drive the screen's picker dialogs, and bindWidgetZero
 * registers widget id 0 with the Main provider before the launcher-path tests. Times are picked as
 * hours and minutes and stored in milliseconds, and the end date is checked against today.
 */
package ru.selrenix.nosmoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class ConfigureTest extends SmokeTestBase {

	private Configure open(Intent intent) {
		return Robolectric.buildActivity(Configure.class, intent).setup().get();
	}

	private Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).setClass(app, Configure.class);
	}

	/** Button 0: the picker is already open. */
	private void pickTime(Configure configure, int button, int hour, int minute) {
		if (button != 0) configure.findViewById(button).performClick();
		// Drains posted main-looper work so the dialog the click opened is the latest one. The
		// idle after the positive button lets the screen show the picked time.
		idle();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void pickDate(Configure configure, int button, long millis) {
		if (button != 0) configure.findViewById(button).performClick();
		idle();
		// Calendar uses the default zone, UTC from the base class, and a zero-based month, which
		// onDateSet also takes.
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(millis);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calls the date listener directly with a null view, in place of turning the picker's
		// wheels.
		shadowOf(dialog).getOnDateSetListenerCallback().onDateSet(null, date.get(Calendar.YEAR),
				date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		idle();
	}

	private void bindWidgetZero() {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, Main.class);
		// Registers id 0 as a bound widget of the Main provider in the shadowed manager.
		shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(0, info);
	}

	@Test
	public void widgetConfigureSavesThePlanAndReturnsTheWidget() {
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Main.class, R.layout.widget);
		Configure configure = open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, Configure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// A start interval of 1:30 and an end interval of 2:30, stored below as 5400000 and
		// 9000000 ms.
		pickTime(configure, R.id.seticon12, 1, 30);
		pickTime(configure, R.id.seticon32, 2, 30);
		pickDate(configure, R.id.seticon22, now + 10 * DAY);
		// Each chosen value is echoed in brackets beside its row.
		assertEquals("(01:30:00)", ((TextView) configure.findViewById(R.id.settext12)).getText().toString());
		assertEquals("(" + Utility.getFormattedDate(now + 10 * DAY) + ")",
				((TextView) configure.findViewById(R.id.settext22)).getText().toString());

		configure.findViewById(R.id.setbutt).performClick();

		// A saved plan begins in startFirst, which the first forced update turns into start.
		assertEquals("startFirst", sp.getString("state", null));
		assertEquals(5400000, sp.getLong("smoke_set_interval", 0));
		assertEquals(9000000, sp.getLong("set_smoke_end_interval_in_millis", 0));
		// 60 more minutes over the whole days left (9, as the period ends earlier in the day)
		assertEquals(60f / 9, sp.getFloat("delta_interval", 0), 0.001);
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// The result carries the same widget id, as the widget configure step requires.
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(configure.isFinishing());
	}

	@Test
	public void saveIsRefusedWithoutAnEndDate() {
		// No end date is saved or picked, so save shows a toast and writes no state.
		open(launcher()).findViewById(R.id.setbutt).performClick();
		assertEquals(app.getString(R.string.EnterTheEndDateOfThePeriod), ShadowToast.getTextOfLatestToast());
		assertFalse(sp.contains("state"));
	}

	@Test
	public void throwAtAllDimsTheEndRowAndSavesOneMinuteShortOfADay() {
		bindWidgetZero();
		sp.edit().putLong("set_end_date_in_millis", now + 10 * DAY).commit();
		Configure configure = open(launcher());
		configure.findViewById(R.id.checkBoxThrowAtAll).performClick();
		// Throw-at-all dims the end-interval row to half opacity and makes its picker icon
		// unclickable.
		assertEquals(0.5f, configure.findViewById(R.id.setting3).getAlpha(), 0);
		assertFalse(configure.findViewById(R.id.seticon32).isClickable());

		configure.findViewById(R.id.setbutt).performClick();
		// 86340000 ms is 23 h 59 min, one minute short of a day.
		assertEquals(86340000, sp.getLong("set_smoke_end_interval_in_millis", 0));
		assertTrue(sp.getBoolean("throw_at_all", false));
	}

	@Test
	public void launcherSaveRaisesAnEqualEndIntervalAndWithNoWidgetShowsHowToAddIt() {
		bindWidgetZero();
		sp.edit().putLong("set_end_date_in_millis", now + 10 * DAY).commit();
		Configure configure = open(launcher());
		configure.findViewById(R.id.setbutt).performClick();
		// Nothing was picked, so the start interval is the 5-minute default. The end interval,
		// equal to it, is raised by one minute to 6 minutes.
		assertEquals(300000, sp.getLong("smoke_set_interval", 0));
		assertEquals(360000, sp.getLong("set_smoke_end_interval_in_millis", 0));
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The how-to dialog keeps the screen open until its positive button is pressed; idling
		// after that lets the screen finish.
		assertEquals(app.getString(R.string.AlertDialogMessageICS), shadowOf(dialog).getMessage().toString());
		assertFalse(configure.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(configure.isFinishing());
	}

	@Test
	public void datePickerTurnsAPastDateIntoTodayWhichSaveRefuses() {
		bindWidgetZero();
		Configure configure = open(launcher());
		// A date 400 days back is replaced by today, which save then refuses as not later than
		// today.
		pickDate(configure, R.id.seticon22, now - 400 * DAY);
		assertEquals("(" + Utility.getFormattedDate(now) + ")",
				((TextView) configure.findViewById(R.id.settext22)).getText().toString());

		configure.findViewById(R.id.setbutt).performClick();
		assertEquals(app.getString(R.string.PeriodEndDateMustBeGreaterThanToday), ShadowToast.getTextOfLatestToast());
		assertFalse(sp.contains("state"));
	}

	@Test
	public void pickersRecreatedWithTheScreenHandTheirValueToTheNewScreen() {
		ActivityController<Configure> screen = Robolectric.buildActivity(Configure.class, launcher()).setup();
		// The picker is open when the screen is recreated. The restored picker, used without a
		// click (button 0), must still write into the new screen's fields.
		screen.get().findViewById(R.id.seticon32).performClick();
		idle();
		Configure configure = screen.recreate().get();
		idle();
		pickTime(configure, 0, 2, 30);
		assertEquals("(02:30:00)", ((TextView) configure.findViewById(R.id.settext32)).getText().toString());

		configure.findViewById(R.id.seticon22).performClick();
		idle();
		configure = screen.recreate().get();
		idle();
		pickDate(configure, 0, now + 10 * DAY);
		assertEquals("(" + Utility.getFormattedDate(now + 10 * DAY) + ")",
				((TextView) configure.findViewById(R.id.settext22)).getText().toString());
	}
}
