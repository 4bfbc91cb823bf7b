/*
 * Runs the per-minute receiver, AlarmManagerBroadcastReceiver, against hand-built plans in the
 * shared preferences and checks the counts, times and widget text it writes. plan() seeds a 20-day
 * plan in a chosen state, and placeWidget() puts a widget on the shadowed home screen so its
 * countdown text can be read. tick() calls onReceive directly as one alarm minute. The HomeScreen
 * shadow is installed for the whole class so that the receiver's provider-wide widget update
 * reaches the placed widget.
 */
package ru.selrenix.nosmoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Config(shadows = AlarmTickTest.HomeScreen.class)
public class AlarmTickTest extends SmokeTestBase {

	/** The home screen's part that Robolectric leaves out: a provider's update reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards to the id-based overload with every id bound to the provider, so each
			// placed widget's view is redrawn.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * The plan's start interval; the end interval is seven times this, 70 minutes, so over 20 days
	 * the interval grows by 3 minutes a day.
	 */
	private static final long INTERVAL = 10 * MINUTE;

	/** A plan of 10 to 70 minutes over 20 days, begun 10 days ago, in the given state. */
	private SharedPreferences.Editor plan(String state) {
		return sp.edit().putString("state", state)
				.putLong("date_start", today - 10 * DAY)
				.putLong("set_end_date_in_millis", today + 10 * DAY)
				.putLong("smoke_set_interval", INTERVAL)
				.putLong("set_smoke_end_interval_in_millis", 7 * INTERVAL);
	}

	/** The countdown view of a widget placed as the home screen does. */
	private TextView placeWidget() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(Main.class, R.layout.widget);
		return shadowOf(manager).getViewFor(id).findViewById(R.id.widcount2);
	}

	private void tick() {
		// Called directly on the test thread, so everything the receiver writes is visible at once
		// without idling the looper.
		new AlarmManagerBroadcastReceiver().onReceive(app, new Intent());
	}

	@Test
	public void forcedUpdateStartsTheFirstRunWithoutCounting() {
		TextView left = placeWidget();
		plan("startFirst").commit();
		app.sendBroadcast(new Intent("ru.selrenix.nosmoke.FORCED_UPDATE"));
		// The broadcast is delivered through the main looper, so it must be idled before the
		// assertions.
		idle();

		assertEquals("start", sp.getString("state", null));
		// 10 minutes plus 10 days of 3 more minutes each
		assertEquals(40 * MINUTE, sp.getLong("smoke_this_day_in_millis", 0));
		// The widget shows 00:39, one minute under the 40-minute interval. Nothing is counted and
		// no alarm screen opens on this first run.
		assertEquals("00:39", left.getText().toString());
		assertEquals("00:01", sp.getString("smoke_paused_alarm_time", null));
		assertEquals(0, sp.getLong("rep_smoked_amount", 0));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void atTheAlarmMinuteOneCigaretteIsCountedAndTheAlarmOpens() {
		// The previous alarm is exactly one interval back and dated today, so this tick falls on
		// the alarm minute of the same day.
		plan("start").putLong("smoke_this_day_in_millis", INTERVAL)
				.putLong("prev_alarm_time_in_millis", now - INTERVAL)
				.putLong("prev_alarm_date_in_millis", today)
				.putLong("rep_smoked_amount", 7).putLong("rep_smoked_amount_today", 2).commit();
		tick();

		assertEquals(8, sp.getLong("rep_smoked_amount", 0));
		assertEquals(3, sp.getLong("rep_smoked_amount_today", 0));
		// The counted alarm becomes the new start of the countdown, which is 10 minutes again.
		assertEquals(now, sp.getLong("prev_alarm_time_in_millis", 0));
		assertEquals(INTERVAL, sp.getLong("smoke_this_day_in_millis", 0));
		assertEquals("00:10", sp.getString("smoke_paused_time_left_to_alarm", null));
		assertEquals(AlarmShow.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNewDayRecomputesTheIntervalAndZeroesTodaysCount() {
		// The previous alarm date is yesterday, so the tick first recomputes today's interval
		// before counting this alarm.
		plan("start").putLong("smoke_this_day_in_millis", INTERVAL)
				.putLong("prev_alarm_time_in_millis", now - INTERVAL)
				.putLong("prev_alarm_date_in_millis", today - DAY)
				.putLong("rep_smoked_amount_today", 5).commit();
		tick();

		assertEquals(40 * MINUTE, sp.getLong("smoke_this_day_in_millis", 0));
		assertEquals(today, sp.getLong("prev_alarm_date_in_millis", 0));
		// Today's count of 5 is zeroed, then this alarm adds one, giving 1.
		assertEquals(1, sp.getLong("rep_smoked_amount_today", 0));
		assertEquals("00:40", sp.getString("smoke_paused_time_left_to_alarm", null));
	}

	@Test
	public void theTimeResetFlagRestartsTheCountdownOnceWithoutCountingAgain() {
		// the alarm minute counted this cigarette before the dialog was dismissed
		plan("start").putLong("smoke_this_day_in_millis", INTERVAL)
				.putLong("prev_alarm_time_in_millis", now - 3 * MINUTE)
				.putLong("rep_smoked_amount", 1).putLong("rep_smoked_amount_today", 1)
				.putBoolean(AlarmShow.ENABLE_RECEIVER_TIME_RESET, true).commit();
		// With the flag set, the tick moves prev_alarm_time to now and restarts the 10-minute
		// countdown, but counts nothing and clears the flag.
		tick();
		assertEquals(now, sp.getLong("prev_alarm_time_in_millis", 0));
		assertEquals("00:10", sp.getString("smoke_paused_time_left_to_alarm", null));
		assertEquals(1, sp.getLong("rep_smoked_amount", 0));
		assertEquals(1, sp.getLong("rep_smoked_amount_today", 0));
		assertFalse(sp.getBoolean(AlarmShow.ENABLE_RECEIVER_TIME_RESET, true));

		// A second tick in the same minute finds no time gone since the reset, so the count stays
		// at 1.
		tick();
		assertEquals(1, sp.getLong("rep_smoked_amount", 0));
	}

	@Test
	public void stopAndPauseDrawTheSleepView() {
		TextView left = placeWidget();
		for (String state : new String[] { "stop", "pause" }) {
			// Text and colour are reset before each pass, so the assertions prove that this pass's
			// tick drew the widget.
			left.setText("");
			left.setTextColor(Color.WHITE);
			// Three intervals have passed since the last alarm, yet in stop and pause nothing is
			// counted: the widget shows the saved 00:07 in gray and no alarm opens.
			plan(state).putLong("smoke_this_day_in_millis", INTERVAL)
					.putLong("prev_alarm_time_in_millis", now - 3 * INTERVAL)
					.putString("smoke_paused_time_left_to_alarm", "00:07").commit();
			tick();
			assertEquals(state, sp.getString("state", null));
			assertEquals("00:07", left.getText().toString());
			assertEquals(Color.GRAY, left.getCurrentTextColor());
			assertEquals(INTERVAL, sp.getLong("smoke_this_day_in_millis", 0));
			assertEquals(0, sp.getLong("rep_smoked_amount", 0));
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}
}
