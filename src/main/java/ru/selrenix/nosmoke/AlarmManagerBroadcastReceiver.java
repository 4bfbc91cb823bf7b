/*
 * Drives a home-screen widget and the smoking alarm from preferences in the SMOKE_SET file. Each
 * broadcast rebuilds the widget's RemoteViews and reads the stored state. When the plan is
 * running, it compares the current minute with the next alarm minute, which is derived from the
 * previous alarm and today's interval. On a match it rolls the day over if needed, counts a
 * cigarette, moves the alarm forward and opens AlarmShow, and then renewWidgetInfo redraws the
 * four counters. The interval grows linearly from the start interval towards the end interval
 * across the planned period; in other states only the paused values are shown.
 */
package ru.selrenix.nosmoke;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

	private float smokeIncreaseInterval;
	private long smokeSetIntervalInMillis, smokeSetIntervalEndInMillis, prevAlarmTimeInMillis,
			todayIntervalInMillis, alarmTimeInMillisIgnSec, currentTimeInMillisIgnSec, 
			currentDateInMillisTrimTime, prevAlarmDateInMillisTrimTime, dateStartInMillis,
			endDateInMillis;
	private String smokeSetIntervalStr, smokeSetIntervalEndStr, endDateStr, currentDate,
			stateApp;
	/**
	 * Public so AlarmShow.enableReceiver can prefill them on the shared instance Main.amBR;
	 * renewWidgetInfo recomputes each of them on the next running broadcast.
	 */
	public String timeLeftToAlarm, timePassedFromAlarm, smokePercentage;
	public int smokedAmount, smokedAmountToday;
	private int reportsSmokeTotal;
	/**
	 * firstTime is true only during a startFirst broadcast; it keeps renewWidgetInfo from counting
	 * an overdue alarm right after the plan starts.
	 */
	private Boolean giveSound, firstTime;
	private RemoteViews remoteViews;
	private ComponentName thiswidget;
	private SharedPreferences sp;
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;
		sp = context.getSharedPreferences("SMOKE_SET", Context.MODE_PRIVATE);
		// A missing state means nothing has started yet, so it defaults to startFirst.
		stateApp = sp.getString("state", "startFirst");
		prevAlarmDateInMillisTrimTime = sp.getLong("prev_alarm_date_in_millis", Configure.DEFAULT_DATE_IN_MILLISECONDS);
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		thiswidget = new ComponentName(context, Main.class);

		// Intent for app open on widget touch -------------------------------
		Intent configureIntent = new Intent(context, ConfigureShow.class);
		PendingIntent configurePendingIntent = PendingIntent.getActivity(context, 0, configureIntent, 0);
		// Attached before any branch, so a tap opens ConfigureShow in every state, stopped
		// included.
		remoteViews.setOnClickPendingIntent(R.id.widbut, configurePendingIntent);

		AppWidgetManager.getInstance(context).updateAppWidget(thiswidget, remoteViews);

		if (stateApp.equals("stop")) {
			
			renewWidgetInfoSleep();
			// renewWidgetInfoSleep has already pushed light-gray text; these overrides and the
			// second update make a stopped plan show in darker gray.
			remoteViews.setTextColor(R.id.widcount1, Color.GRAY);
			remoteViews.setTextColor(R.id.widcount2, Color.GRAY);
			remoteViews.setTextColor(R.id.widcount3, Color.GRAY);
			remoteViews.setTextColor(R.id.widcount4, Color.GRAY);
			AppWidgetManager.getInstance(context).updateAppWidget(thiswidget, remoteViews);
			
		} else {

			// Calculate current time ignoring seconds
			currentTimeInMillisIgnSec = Utility.getMillisOfDateAndTimeWithoutSeconds(System.currentTimeMillis());
			// Both current values are taken once per broadcast, so every comparison below uses the
			// same minute; loadPrefs needs currentTimeInMillisIgnSec for its default
			// previous-alarm time, which is why it runs after this.
			currentDateInMillisTrimTime = Utility.getDateWithTrimmedTime(currentTimeInMillisIgnSec);
			currentDate = Utility.getCurrentTime("dd.MM.yyyy");

			loadPrefs();

			giveSound = false;
			firstTime = false;

			// Writing back the loaded previous alarm time persists the one-minute-ago default on a
			// first run, and updateAlarmTime then gives the alarm minute that the state handlers
			// compare against.
			savePrevAlarmTime();
			updateAlarmTime();

			if (stateApp.equals("start")) {
				onStateRun(context);
			} else if (stateApp.equals("startFirst")) {
				firstTime = true;
				doStartFirstControl();
			} else {
				// Any other state, such as the pause that AlarmShow.enableReceiver writes once the
				// end date has passed, shows the paused view in gray.
				renewWidgetInfoSleep();
				remoteViews.setTextColor(R.id.widcount1, Color.GRAY);
				remoteViews.setTextColor(R.id.widcount2, Color.GRAY);
				remoteViews.setTextColor(R.id.widcount3, Color.GRAY);
				remoteViews.setTextColor(R.id.widcount4, Color.GRAY);
				AppWidgetManager.getInstance(context).updateAppWidget(thiswidget, remoteViews);
			}

		} // end else if !stateApp.equals("stop")

	}

	/**
	 * Both values are dates with the time trimmed, so any difference means the calendar day
	 * changed since the last alarm.
	 */
	private boolean isNewDay() {
		return currentDateInMillisTrimTime != prevAlarmDateInMillisTrimTime;
	}

	
	private void onStateRun(Context context) {
		// Acts only on an exact minute match; a missed minute is handled by the catch-up test in
		// renewWidgetInfo instead.
		if (currentTimeInMillisIgnSec == alarmTimeInMillisIgnSec) {
			
			// On the first alarm of a new day, the interval is recomputed for that day's position
			// in the plan, today's counter restarts at zero and the new date is adopted before it
			// is stored on the next line.
			if (isNewDay()) {
				// day rolled over. starting new day
				todayIntervalInMillis = calcTodayIntervalBetweenCigs();
				smokeIncreaseInterval = calcSmokeIncreaseInterval();
				saveTodayIntervalAndSmokeIncreaseInterval(todayIntervalInMillis, smokeIncreaseInterval);
				sp.edit().putLong("rep_smoked_amount_today", 0).commit();
				prevAlarmDateInMillisTrimTime = currentDateInMillisTrimTime;
			
			}
			
			sp.edit().putLong("prev_alarm_date_in_millis", prevAlarmDateInMillisTrimTime).commit();
			// The alarm itself becomes the previous alarm, so the next alarm is computed from this
			// minute.
			prevAlarmTimeInMillis = currentTimeInMillisIgnSec;
			savePrevAlarmTime();
			updateAlarmTime();
			smokedAmountIncrement();
			smokedAmountTodayIncrement();
			showAlarmDialog(context);
		}
		if (giveSound == true) {
			if (firstTime == false) {
				reportsSmokeTotal = reportsSmokeTotal + 1;
				sp.edit().putInt("rep_smoke_total", reportsSmokeTotal).commit();
			}
		}
		renewWidgetInfo();
	}

	private void showAlarmDialog(Context context) {
		// The PendingIntent is sent at once; if it has been cancelled, the exception is printed
		// and no dialog appears.
		Intent intent = new Intent(context, AlarmShow.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		try {
			pendingIntent.send(context, 0, intent);
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	private void updateAlarmTime() {
		// A zero interval means none is loaded. Java evaluates the default argument first, so
		// calcTodayIntervalBetweenCigs runs and commits smoke_this_day_in_millis before getLong
		// reads it back, whatever was stored.
		if( todayIntervalInMillis == 0 ) {
			todayIntervalInMillis = sp.getLong("smoke_this_day_in_millis", calcTodayIntervalBetweenCigs());
		}
		alarmTimeInMillisIgnSec = Utility.getNextAlarmTime(prevAlarmTimeInMillis, todayIntervalInMillis);
	}

	private void loadPrefs() {
		// Defaults are a 5-minute start interval, a 24-hour end interval and a previous alarm one
		// minute before now; today's interval defaults to 0 so updateAlarmTime knows to compute
		// it.
		dateStartInMillis = sp.getLong("date_start", Configure.DEFAULT_DATE_IN_MILLISECONDS);
		endDateInMillis = sp.getLong("set_end_date_in_millis", Configure.DEFAULT_DATE_IN_MILLISECONDS);
		endDateStr = Utility.getFormattedDate(endDateInMillis);
		prevAlarmTimeInMillis = sp.getLong("prev_alarm_time_in_millis", currentTimeInMillisIgnSec - 60 * 1000);
		smokeSetIntervalInMillis = sp.getLong("smoke_set_interval", 5 * 60 * 1000);
		smokeSetIntervalStr = Utility.getFormattedTime(smokeSetIntervalInMillis);
		smokeSetIntervalEndInMillis = sp.getLong("set_smoke_end_interval_in_millis", 24 * 60 * 60 * 1000);
		smokeSetIntervalEndStr = Utility.getFormattedTime(smokeSetIntervalEndInMillis);
		reportsSmokeTotal = sp.getInt("rep_smoke_total", 0);
		todayIntervalInMillis = sp.getLong("smoke_this_day_in_millis", 0);
	}

	private void doStartFirstControl() {
		// Runs when the state is startFirst: it stores the first day's interval and daily
		// increase, switches both the stored and the in-memory state to start, then runs the
		// normal minute check with firstTime still set.
		todayIntervalInMillis = calcTodayIntervalBetweenCigs();
		smokeIncreaseInterval = calcSmokeIncreaseInterval();
		saveTodayIntervalAndSmokeIncreaseInterval(todayIntervalInMillis, smokeIncreaseInterval);
		changeStatusToStart();
		stateApp = "start";
		onStateRun(context);
	}

	private float calcSmokeIncreaseInterval() {
		// Daily growth of the interval in minutes, the gap between the start and end intervals
		// spread over the planned days; a 60-minute gap over 30 days gives 2.0. Float division by
		// a zero day count yields Infinity or NaN rather than an exception.
		float intervalBetweenMinutes = Utility.getIntervalBetweenMinutes(smokeSetIntervalInMillis,
				smokeSetIntervalEndInMillis);
		int amountDaysInPeriod = (int) Utility.getIntervalBetweenDays(dateStartInMillis, endDateInMillis);
		return intervalBetweenMinutes / amountDaysInPeriod;
	}

	private long calcTodayIntervalBetweenCigs() {

		// Integer division drops any seconds from the start interval.
		long startIntervalMinutes = sp.getLong("smoke_set_interval", 5 * 60 * 1000) / (60 * 1000);

		// to know how much more days to work
		long daysToFinish = Utility.getIntervalBetweenDays(currentDateInMillisTrimTime,
				endDateInMillis);
		// to know how much days is passed
		long passedDays = Utility.getIntervalBetweenDays(
				Utility.getDateWithTrimmedTime(dateStartInMillis), currentDateInMillisTrimTime);
		long endIntervalMinutes;
		long endIntervalInMillis;

		if (daysToFinish > 0) {

			float increaseInterval = calcSmokeIncreaseInterval();
			endIntervalMinutes = Math.round(startIntervalMinutes + passedDays * increaseInterval);
			endIntervalInMillis = endIntervalMinutes * 60 * 1000;
			sp.edit().putLong("smoke_this_day_in_millis", endIntervalInMillis).commit();

		} else {
			endIntervalInMillis = sp.getLong("set_smoke_end_interval_in_millis", 24 * 60 * 60 * 1000);
			sp.edit().putLong("smoke_this_day_in_millis", endIntervalInMillis).commit();
		}
		return endIntervalInMillis;
	}

	private String calcTaskComplete() {

		long dateWithTrimmedTime = Utility.getDateWithTrimmedTime(dateStartInMillis);
		double passedDays = Utility.getIntervalBetweenDays(dateWithTrimmedTime, currentDateInMillisTrimTime);
		double allDaysInPeriod = Utility.getIntervalBetweenDays(dateWithTrimmedTime, endDateInMillis);

		double percent = passedDays / allDaysInPeriod * 100;
		if (percent > 100) percent = 100;
		String task_completed = String.format("%.1f %s", percent, "%");

		sp.edit().putString("task_completed_percentage", task_completed).commit();

		if (task_completed != null)	return task_completed; else	return "";

	}

	private void savePrevAlarmTime() {
		sp.edit().putLong("prev_alarm_time_in_millis", prevAlarmTimeInMillis).commit();
	}

	public void saveTodayIntervalAndSmokeIncreaseInterval (long ti, float sii) {
		// Both values go through one editor and one commit, so they are written together.
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("smoke_this_day_in_millis", ti);
		editor.putFloat("smoke_increase_interval", sii);
		editor.commit();
	}

	private void changeStatusToStart() {
		sp.edit().putString("state", "start").commit();
	}

	private void renewWidgetInfoSleep() {

		// Computed only when none is stored: in "stop" the plan's fields were never loaded.
		if( todayIntervalInMillis == 0 ) {
			todayIntervalInMillis = sp.contains("smoke_this_day_in_millis") ? sp.getLong("smoke_this_day_in_millis", 0) : calcTodayIntervalBetweenCigs();
		}

		String defTimeLeft = Utility.getFormattedTime(alarmTimeInMillisIgnSec - currentTimeInMillisIgnSec);
		String defPassedFromAlarm = Utility.getFormattedTime(currentTimeInMillisIgnSec - prevAlarmTimeInMillis);
		timeLeftToAlarm = sp.getString("smoke_paused_time_left_to_alarm", defTimeLeft);
		timePassedFromAlarm = sp.getString("smoke_paused_alarm_time", defPassedFromAlarm);

		if (sp.getBoolean("task_completed", false)) {

			remoteViews.setTextViewText(R.id.widcount1, "--");
			remoteViews.setTextViewText(R.id.widcount2, "--");
			remoteViews.setTextViewText(R.id.widcount3, "--");
			remoteViews.setTextViewText(R.id.widcount4, "100%");

		} else {

			remoteViews.setTextViewText(R.id.widcount1, timePassedFromAlarm);
			remoteViews.setTextViewText(R.id.widcount2, timeLeftToAlarm);
			remoteViews.setTextViewText(R.id.widcount3, "--");
			remoteViews.setTextViewText(R.id.widcount4, "--");

		}

		remoteViews.setTextColor(R.id.widcount1, Color.LTGRAY);
		remoteViews.setTextColor(R.id.widcount2, Color.LTGRAY);
		remoteViews.setTextColor(R.id.widcount3, Color.LTGRAY);
		remoteViews.setTextColor(R.id.widcount4, Color.LTGRAY);

		// Request to update the widget
		AppWidgetManager.getInstance(context).updateAppWidget(thiswidget, remoteViews);

	}

	private void renewWidgetInfo() {

		loadPrefs();
		
		// AlarmShow sets this flag when the user dismisses the dialog. The countdown restarts from
		// now; the cigarette was already counted at the alarm minute. The flag is then cleared so
		// this happens once per dismissal.
		if( sp.getBoolean(AlarmShow.ENABLE_RECEIVER_TIME_RESET, false) ) {
			prevAlarmTimeInMillis = currentTimeInMillisIgnSec;
			savePrevAlarmTime();
			updateAlarmTime();
			sp.edit().putBoolean(AlarmShow.ENABLE_RECEIVER_TIME_RESET, false).commit();
		}
		
		// Catch-up for a missed exact minute, such as while AlarmShow had the receiver disabled:
		// an overdue alarm is counted once and the next one is scheduled from now. firstTime skips
		// this on the startFirst broadcast.
		if(currentTimeInMillisIgnSec >= alarmTimeInMillisIgnSec && !firstTime) {
			
			prevAlarmTimeInMillis = currentTimeInMillisIgnSec;
			savePrevAlarmTime();
			updateAlarmTime();
			smokedAmountIncrement();
			smokedAmountTodayIncrement();
		}

		timeLeftToAlarm 	= Utility.calcTimeLeftToAlarm(currentTimeInMillisIgnSec, alarmTimeInMillisIgnSec);
		timePassedFromAlarm = Utility.calcTimePassedFromAlarm(prevAlarmTimeInMillis, currentTimeInMillisIgnSec);
		smokedAmount 		= (int) sp.getLong("rep_smoked_amount", 0);
		smokedAmountToday 	= (int) sp.getLong("rep_smoked_amount_today", 0);
		smokePercentage 	= calcTaskComplete();
		
		// Stored so the paused view can keep showing the last running values.
		sp.edit().putString("smoke_paused_time_left_to_alarm", timeLeftToAlarm).commit();
		sp.edit().putString("smoke_paused_alarm_time", timePassedFromAlarm).commit();

		remoteViews.setTextViewText(R.id.widcount1, timePassedFromAlarm);
		remoteViews.setTextViewText(R.id.widcount2, timeLeftToAlarm);
		remoteViews.setTextViewText(R.id.widcount3, String.valueOf(smokedAmountToday));
		remoteViews.setTextViewText(R.id.widcount4, smokePercentage);

		remoteViews.setTextColor(R.id.widcount1, Color.LTGRAY);
		remoteViews.setTextColor(R.id.widcount2, Color.LTGRAY);
		remoteViews.setTextColor(R.id.widcount3, Color.LTGRAY);
		remoteViews.setTextColor(R.id.widcount4, Color.LTGRAY);

		// Request to update the widget

		AppWidgetManager.getInstance(context).updateAppWidget(thiswidget, remoteViews);
	}
	
	private void smokedAmountIncrement(){
		// Read, increment and commit on the lifetime count; the daily counter below is reset to 0
		// by onStateRun on a new day.
		long rsa = sp.getLong("rep_smoked_amount", 0);
		rsa = rsa + 1;
		sp.edit().putLong("rep_smoked_amount", rsa).commit();
	}
	
	private void smokedAmountTodayIncrement(){
		long rsa = sp.getLong("rep_smoked_amount_today", 0);
		rsa = rsa + 1;
		sp.edit().putLong("rep_smoked_amount_today", rsa).commit();
	}
}
