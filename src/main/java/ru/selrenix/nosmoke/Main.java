/*
 * Drives the home-screen widget that mirrors the tracker's counters. When the first widget
 * instance appears, it schedules a repeating wake-up broadcast to AlarmManagerBroadcastReceiver,
 * starting three seconds later and repeating every Configure.ONE_MINUTE_IN_MILLISECONDS, and sets
 * widget_installed in the SMOKE_SET preferences. When the last instance is removed, it cancels
 * that alarm and clears the flag. Each update redraws every instance from the static amBR fields,
 * styled by the stored state value. Enabling and disabling build matching intents, so the cancel
 * finds the scheduled PendingIntent.
 */
package ru.selrenix.nosmoke;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

public class Main extends AppWidgetProvider {

	private RemoteViews views;
	private SharedPreferences sp;
	private String stateApp;
	
	/**
	 * Shared static receiver whose public fields supply the widget text; onUpdate only reads them,
	 * and nothing in this class writes them.
	 */
	public static AlarmManagerBroadcastReceiver amBR = new AlarmManagerBroadcastReceiver();

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		AlarmManager am;
		PendingIntent pi;
		
		am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		// The same explicit intent and request code 0 are built again in onDisabled, so both
		// resolve to one PendingIntent and the cancel there matches this alarm.
		pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3*1000, Configure.ONE_MINUTE_IN_MILLISECONDS, pi);
		
		SharedPreferences en_sp = context.getSharedPreferences("SMOKE_SET", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = en_sp.edit();
        spEditor.putBoolean("widget_installed", true);
        spEditor.commit();		
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// One RemoteViews is built per update and reused for every id in the loop, so all
		// instances show identical content.
		views = new RemoteViews(context.getPackageName(), R.layout.widget);
		
		Intent intent = new Intent(context, ConfigureShow.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.widbut, pendingIntent);
		
		sp = context.getSharedPreferences("SMOKE_SET", Context.MODE_PRIVATE);
		// A missing state defaults to "stop", which takes the last branch and shows zeroed
		// counters.
		stateApp = sp.getString("state", "stop");
		
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			if (stateApp.equals("start")) {
				views.setTextViewText(R.id.widcount1, amBR.timePassedFromAlarm);
				views.setTextViewText(R.id.widcount2, amBR.timeLeftToAlarm);
				views.setTextViewText(R.id.widcount3, String.valueOf(amBR.smokedAmount));
				views.setTextViewText(R.id.widcount4, String.valueOf(amBR.smokePercentage));
				views.setTextColor(R.id.widcount1, Color.LTGRAY);
				views.setTextColor(R.id.widcount2, Color.LTGRAY);
				views.setTextColor(R.id.widcount3, Color.LTGRAY);
				views.setTextColor(R.id.widcount4, Color.LTGRAY);
			} else if (stateApp.equals("pause")) {
				views.setTextColor(R.id.widcount1, Color.GRAY);
				views.setTextColor(R.id.widcount2, Color.GRAY);
				views.setTextColor(R.id.widcount3, Color.GRAY);
				views.setTextColor(R.id.widcount4, Color.GRAY);
			} else {
				views.setTextViewText(R.id.widcount1, "00:00");
				views.setTextViewText(R.id.widcount2, "00:00");
				views.setTextViewText(R.id.widcount3, "0");
				views.setTextViewText(R.id.widcount4, "0");
				views.setTextColor(R.id.widcount1, Color.GRAY);
				views.setTextColor(R.id.widcount2, Color.GRAY);
				views.setTextColor(R.id.widcount3, Color.GRAY);
				views.setTextColor(R.id.widcount4, Color.GRAY);
			}		

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		
	}

	@Override
	public void onDisabled(Context context) {
		// This must match the intent and request code used in onEnabled, otherwise cancel would
		// not find the repeating alarm.
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		
		SharedPreferences en_sp = context.getSharedPreferences("SMOKE_SET", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = en_sp.edit();
        spEditor.putBoolean("widget_installed", false);
        spEditor.commit();
		
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

}
