/*
 * Checks the widget provider, Main. Placing the first widget schedules the repeating alarm and
 * sets widget_installed, and disabling clears both. onUpdate draws the widget from the state in
 * the preferences and the countdown values held on Main.amBR. Widgets are created through the
 * shadowed widget manager, so the provider has handled the new widget by the time its view is
 * read.
 */
package ru.selrenix.nosmoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class MainTest extends SmokeTestBase {

	@Test
	public void placingTheFirstWidgetStartsTheAlarmAndRemovingTheLastStopsIt() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(Main.class, R.layout.widget);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// RTC_WAKEUP, repeating every 60000 ms, which is one tick a minute, aimed at
		// AlarmManagerBroadcastReceiver.
		assertEquals(60000, alarm.interval);
		assertEquals(AlarmManagerBroadcastReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(sp.getBoolean("widget_installed", false));

		// DISABLED, as sent when the last widget goes, cancels the alarm and clears the flag.
		widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(sp.getBoolean("widget_installed", true));
	}

	@Test
	public void widgetDrawsByStateAndItsTapOpensTheControlScreen() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(Main.class, R.layout.widget);
		View widget = shadowOf(manager).getViewFor(id);
		TextView left = widget.findViewById(R.id.widcount2), count = widget.findViewById(R.id.widcount3);
		// With no state saved, the widget shows zeros in gray.
		assertEquals("00:00", left.getText().toString());
		assertEquals("0", count.getText().toString());
		assertEquals(Color.GRAY, left.getCurrentTextColor());

		sp.edit().putString("state", "start").commit();
		// onUpdate takes the text from these fields, not from the preferences, so setting them
		// directly controls what is drawn.
		Main.amBR.timeLeftToAlarm = "00:42";
		Main.amBR.smokedAmount = 3;
		shadowOf(manager).getAppWidgetProviderFor(id).onUpdate(app, manager, new int[] { id });
		assertEquals("00:42", left.getText().toString());
		assertEquals("3", count.getText().toString());
		// start draws the text in light gray; pause keeps the last text but turns it gray.
		assertEquals(Color.LTGRAY, left.getCurrentTextColor());

		sp.edit().putString("state", "pause").commit();
		shadowOf(manager).getAppWidgetProviderFor(id).onUpdate(app, manager, new int[] { id });
		assertEquals("00:42", left.getText().toString());
		assertEquals(Color.GRAY, left.getCurrentTextColor());

		widget.findViewById(R.id.widbut).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ConfigureShow.class.getName(), started.getComponent().getClassName());
	}
}
