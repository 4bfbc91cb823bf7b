/*
 * Shared setup for the Robolectric tests. It pins the clock, zone and locale, then takes the
 * application's SMOKE_SET preferences, with now as the current minute and today as its midnight.
 */
package ru.selrenix.nosmoke;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Fixes the zone and locale, and keeps each test clear of a minute's (and so a day's) edge, since
 * the app reads the real clock.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SmokeTestBase {

	static final long MINUTE = 60000L, DAY = 86400000L;

	Application app;
	SharedPreferences sp;
	long now, today;

	@Before
	public void setUpClock() throws InterruptedException {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		DateTimeZone.setDefault(DateTimeZone.UTC);
		Locale.setDefault(Locale.US);
		// The milliseconds already gone in the current minute.
		long second = System.currentTimeMillis() % MINUTE;
		// More than 55 s into the minute, sleep until 100 ms past the next minute, so now cannot
		// go stale during a test.
		if (second > 55000) Thread.sleep(MINUTE - second + 100);
		app = RuntimeEnvironment.getApplication();
		sp = app.getSharedPreferences("SMOKE_SET", Context.MODE_PRIVATE);
		// now is the current time trimmed to the minute, and today is that day's midnight in UTC.
		now = Utility.getMillisOfDateAndTimeWithoutSeconds(System.currentTimeMillis());
		today = Utility.getDateWithTrimmedTime(now);
	}

	void idle() {
		// Runs every task already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
