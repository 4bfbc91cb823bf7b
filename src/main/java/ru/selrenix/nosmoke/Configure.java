/*
 * Widget setup screen for a schedule whose interval moves from a start value to an end value over
 * the days up to an end date. onCreate loads stored values from the SMOKE_SET preferences, shows
 * them and wires the buttons. Each picker is a dialog fragment that hands the chosen value to a
 * Handler, which updates the matching field, its label and its button image. Save checks the end
 * date, adjusts the end interval, derives a per-day delta, writes it all through saveSettings(),
 * pushes the widget layout and returns RESULT_OK with the widget id.
 */
package ru.selrenix.nosmoke;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class Configure extends FragmentActivity {
	
	public static final String TAG = "NS: ";
	
	// The four STATE_ values are stored under the STATE_OF_APP key; saving this screen always
	// writes STATE_START_FIRST.
	public static final String STATE_START_FIRST = "startFirst";
	public static final String STATE_RUN = "start";
	public static final String STATE_PAUSE = "pause";
	public static final String STATE_STOP = "stop";
	// Name of the SharedPreferences file that holds every key below.
	public static final String SMOKE_SET = "SMOKE_SET";
	public static final String STATE_OF_APP = "state";
	public static final String SMOKE_INTERVAL = "interval";
	public static final String DATE_START = "date_start";
	public static final String REPORTS_SMOKED_AMOUNT = "rep_smoked_amount";
	public static final String REPORTS_SMOKED_AMOUNT_TODAY = "rep_smoked_amount_today";
	public static final String REPORTS_SMOKE_TOTAL = "rep_smoke_total";
	public static final String SMOKE_INTERVAL_THIS_DAY_IN_MILLISECONDS = "smoke_this_day_in_millis";
	public static final String SMOKE_DELTA_INTERVAL = "delta_interval"; 
	public static final String SMOKE_INCREASE_INTERVAL = "smoke_increase_interval"; 
	public static final String WIDGET_INSTALLED = "widget_installed";
	public static final String WIDGET_LAUNCHED = "widget_launched";
	public static final String IS_AFTER_PAUSE = "is_after_pause";
	public static final String TASK_COMPLETED_PERCENTAGE = "task_completed_percentage";
	public static final String SMOKE_PAUSED_TIME_LEFT_TO_ALARM = "smoke_paused_time_left_to_alarm";
	public static final String SMOKE_PAUSED_TIME_PASSED_FROM_ALARM = "smoke_paused_alarm_time";
	// 86340000 ms is 23 hours 59 minutes, one minute short of MAX_SMOKE_INTERVAL_IN_MILLISECONDS;
	// save uses it as the end interval when throw-at-all is checked.
	public static final long SMOKE_INTERVAL_THROW_AT_ALL_IN_MILLISECONDS = 86340000l;
	public static final String THROW_AT_ALL = "throw_at_all";
	public static final long ONE_MINUTE_IN_MILLISECONDS = 60000l;
	public static final long DEFAULT_DATE_IN_MILLISECONDS = 1356991200000l;
	public static final String PREVIOUS_ALARM_TIME = "prev_alarm_time";
	public static final String PREVIOUS_ALARM_DATE = "prev_alarm_date";
	public static final String PREVIOUS_ALARM_TIME_IN_MILLISECONDS = "prev_alarm_time_in_millis";
	public static final String PREVIOUS_ALARM_DATE_IN_MILLISECONDS = "prev_alarm_date_in_millis";
	public static final String SET_END_DATE_IN_MILLISECONDS = "set_end_date_in_millis";
	// 300000 ms is 5 minutes, also the default start and end interval in onCreate when nothing is
	// stored; the maximum below is 24 hours.
	public static final long MIN_SMOKE_INTERVAL_IN_MILLISECONDS = 300000l;
	public static final long MAX_SMOKE_INTERVAL_IN_MILLISECONDS = 86400000l;
	public static final String CURRENT_DATE_IN_MILLISECONDS = "cur_day";
	public static final String TIME_DIALOG_SMOKE_INTERVAL_IN_MILLISECONDS = "time_dialog_interval_in_millis";
	public static final String SET_SMOKE_START_INTERVAL_IN_MILLISECONDS = "smoke_set_interval";
	public static final String SET_SMOKE_END_INTERVAL_IN_MILLISECONDS = "set_smoke_end_interval_in_millis";
	// 360000 ms is 6 minutes.
	public static final long MIN_SMOKE_END_INTERVAL_IN_MILLISECONDS = 360000l;
	public static final String IS_MUSIC_DISABLED = "music_playing";
	public static final String MUSIC_MELODY = "music_melody";
	public static final String VIBRATE = "vibrate";
	// Stays 0, the int default, when the launching intent has no extras.
	private int mAppWidgetId;
	private Configure context;
	private AppWidgetManager appWidgetManager;
	// A fresh widget layout built in onCreate and pushed as is on save.
	private RemoteViews views;
	private SharedPreferences sp;
	
	// Chosen end date in epoch ms; onCreate raises a stored past date to the current time.
	private long dateEnd;
	private long dateStart;
	// Taken once in onCreate; saveSettings stores its time as CURRENT_DATE_IN_MILLISECONDS, so
	// that value is when the screen opened, not when Save was pressed.
	private Date now;
	private long dateCurrent;
	
	private long setSmokeIntervalInMillis;
	private long setSmokeIntervalEndInMillis;
	// Change in interval per day, written to SMOKE_DELTA_INTERVAL.
	private float smokeDeltaInterval;
	
	private Button bSave;
	private Button bSetSmokeInterval;
	private Button bSetSmokeIntervalEnd;
	private Button bSetEndDate;
	private CheckBox cbThrowAtAll;
	
	private TextView tvShowSetSmokeInterval;
	private TextView tvShowSetSmokeIntervalEnd;
	private TextView tvShowSetEndDate;
	
	// Runs when the date picker reports back; the key read here has the same value as
	// SET_END_DATE_IN_MILLISECONDS, which the click listener uses to pass the current date in. Its
	// Handler() is bound to the looper of the thread that builds the activity.
	private Handler dateEndHandler = new Handler(){ 
		public void handleMessage(Message m){
			Bundle b = m.getData();
			// Setting a real date here also replaces the not-specified text in dateEndStr, which
			// is what lets Save pass its first check.
			dateEnd = b.getLong("set_end_date_in_millis");
			dateEndStr = Utility.getFormattedDate(dateEnd);
			tvShowSetEndDate.setText("("+dateEndStr+")");
			bSetEndDate.setBackgroundResource(R.drawable.edit);	
		}
	};
	
	private String setSmokeIntervalStr = "";
	private String setSmokeIntervalEndStr = "";
	// Also serves as the unset flag: Save compares it with the notSpecified string.
	private String dateEndStr = "";
	// Kept in step with the checkbox by setCheckedThrowAtAll; Save reads this field, not the
	// checkbox.
	private boolean isCheckedThrowAtAll = false;
	
	// The key read here has the same value as TIME_DIALOG_SMOKE_INTERVAL_IN_MILLISECONDS; the end
	// handler below reads the same key but fills the end-interval fields.
	private Handler hourSmokeIntervalAtStartHandler = new Handler(){
		public void handleMessage(Message msg){
			Bundle b = msg.getData();
			setSmokeIntervalInMillis = b.getLong("time_dialog_interval_in_millis");
			setSmokeIntervalStr = Utility.getFormattedTime(setSmokeIntervalInMillis);
			tvShowSetSmokeInterval.setText("("+setSmokeIntervalStr+")");
			bSetSmokeInterval.setBackgroundResource(R.drawable.edit);	
		}
	};
	
	private Handler hourSmokeIntervalAtEndHandler = new Handler(){
		public void handleMessage(Message msg){
			Bundle b = msg.getData();
			setSmokeIntervalEndInMillis = b.getLong("time_dialog_interval_in_millis");
			setSmokeIntervalEndStr = Utility.getFormattedTime(setSmokeIntervalEndInMillis);
			tvShowSetSmokeIntervalEnd.setText("("+setSmokeIntervalEndStr+")");
			bSetSmokeIntervalEnd.setBackgroundResource(R.drawable.edit);	
		}
	};
	
	// The current value is passed in so the picker opens on it. The start and end time pickers use
	// the tags "time_picker" and "time_picker_end", which onCreate() reads.
	private OnClickListener setSmokeIntervalClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Bundle b = new Bundle();
			b.putLong("time_dialog_interval_in_millis", setSmokeIntervalInMillis);
			TimePickerDialogFragment timePicker = new TimePickerDialogFragment(hourSmokeIntervalAtStartHandler);
			timePicker.setArguments(b);
	        FragmentManager fm = getSupportFragmentManager();
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.add(timePicker, "time_picker");
	        ft.commit();
		}
	};
	
	private OnClickListener setSmokeIntervalEndClick = new OnClickListener(){
		@Override
		public void onClick(View view) {
			Bundle b = new Bundle();
			b.putLong("time_dialog_interval_in_millis", setSmokeIntervalEndInMillis);
			TimePickerDialogFragment timePicker = new TimePickerDialogFragment(hourSmokeIntervalAtEndHandler);
			timePicker.setArguments(b);
	        FragmentManager fm = getSupportFragmentManager();
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.add(timePicker, "time_picker_end");
	        ft.commit();
		}
	};
	
	// The fragment tag "date_picker" is the one onCreate looks up to hand the handler back to a
	// recreated picker.
	private OnClickListener setEndDateClick = new OnClickListener(){
		@Override
		public void onClick(View view) {
			Bundle b = new Bundle();
			b.putLong(SET_END_DATE_IN_MILLISECONDS, dateEnd);
			DatePickerDialogFragment datePicker = new DatePickerDialogFragment(dateEndHandler);
			datePicker.setArguments(b);
	        FragmentManager fm = getSupportFragmentManager();
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.add(datePicker, "date_picker");
	        ft.commit();
		}
	};
	
	private OnClickListener setThrowAtAll = new OnClickListener(){
		@Override
		public void onClick(View view) {
			setCheckedThrowAtAll((CheckBox)view);
		}
		
	};
	
	private OnClickListener saveSettings = new OnClickListener(){
		public void onClick(View view) {
			dateCurrent = System.currentTimeMillis();
			// An end date never picked or stored still shows the not-specified text, so saving is
			// refused.
			if(dateEndStr.equals(getResources().getString(R.string.notSpecified))){
				Toast.makeText(Configure.this, getResources().getString(R.string.EnterTheEndDateOfThePeriod), Toast.LENGTH_SHORT).show();
			}
			else if(Utility.getDateWithTrimmedTime(dateEnd) <= Utility.getDateWithTrimmedTime(dateCurrent)){
				Toast.makeText(Configure.this, getResources().getString(R.string.PeriodEndDateMustBeGreaterThanToday), Toast.LENGTH_SHORT).show();
			}
			else{
				if(isCheckedThrowAtAll){
					setSmokeIntervalEndInMillis = SMOKE_INTERVAL_THROW_AT_ALL_IN_MILLISECONDS;
				}
				else{
					// The end interval must end up larger than the start. For example, with a
					// start of 30 minutes and an end of 20 minutes, the end becomes 31 minutes.
					if(setSmokeIntervalEndInMillis <= setSmokeIntervalInMillis){
						setSmokeIntervalEndInMillis = setSmokeIntervalInMillis + ONE_MINUTE_IN_MILLISECONDS;
					}
				}
				long smokingPeriod = Utility.getIntervalBetweenDays(dateCurrent, dateEnd);
				float intervalBetweenMinutes = Utility.getIntervalBetweenMinutes(setSmokeIntervalInMillis, setSmokeIntervalEndInMillis);
				// The float divided by a long gives a float: the getIntervalBetweenMinutes result
				// spread over the day count from getIntervalBetweenDays.
				smokeDeltaInterval = intervalBetweenMinutes/smokingPeriod;
				// The fields must be final before this call, because saveSettings writes them as
				// they stand.
				saveSettings();
				appWidgetManager.updateAppWidget(mAppWidgetId, views);
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				// The result is set before the dialog shows, so it holds even if the screen stays
				// open for a while.
				setResult(RESULT_OK, resultValue);
				// On a first setup (WIDGET_INSTALLED false or absent) the screen shows a help
				// dialog and only closes when Ok is tapped. Cancelling the dialog leaves the
				// screen open.
				boolean isWidgetInstalled = sp.getBoolean(WIDGET_INSTALLED, false);
				if(isWidgetInstalled == false){
					AlertDialog.Builder builder = new AlertDialog.Builder(Configure.this);
					builder.setTitle(R.string.AlertDialogHeader);
					// The three branches together cover every SDK level, so a message is always
					// set.
					if(Build.VERSION.SDK_INT < 11){
						builder.setMessage(getResources().getString(R.string.AlertDialogMessage));
					}
					else if(Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <=13){
						builder.setMessage(getResources().getString(R.string.AlertDialogMessageHoneycomb));
					}
					else if(Build.VERSION.SDK_INT > 13){
						builder.setMessage(getResources().getString(R.string.AlertDialogMessageICS));
					}
					builder.setCancelable(true);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					     @Override
						public void onClick(DialogInterface dialog, int which) {
					          finish();
					         }
					});
					builder.show();
				}
				else{
					finish();
				}
			}
		}
	};
	// Writes the whole setup in one commit. It overwrites tracking values with their starting
	// values: state STATE_START_FIRST, interval, today's interval and report total at 0. It also
	// resets the melody to the device's default ringtone, sound on and vibration on. DATE_START
	// keeps its stored value, or the open time if none was stored.
	private void saveSettings(){
		Uri melodyUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		String melodyStr = melodyUri.toString();
		SharedPreferences.Editor ed = sp.edit();
		ed.putLong(SET_END_DATE_IN_MILLISECONDS, dateEnd);
		ed.putLong(CURRENT_DATE_IN_MILLISECONDS, now.getTime());
		ed.putLong(SET_SMOKE_START_INTERVAL_IN_MILLISECONDS, setSmokeIntervalInMillis);
		ed.putLong(SET_SMOKE_END_INTERVAL_IN_MILLISECONDS, setSmokeIntervalEndInMillis);
		ed.putFloat(SMOKE_DELTA_INTERVAL, smokeDeltaInterval);
		ed.putString(STATE_OF_APP, STATE_START_FIRST);
		ed.putLong(DATE_START, dateStart);
		ed.putFloat(SMOKE_INTERVAL, 0);
		ed.putLong(SMOKE_INTERVAL_THIS_DAY_IN_MILLISECONDS, 0);
		ed.putInt(REPORTS_SMOKE_TOTAL, 0);
		ed.putString(MUSIC_MELODY, melodyStr);
		ed.putBoolean(IS_MUSIC_DISABLED, false);
		ed.putBoolean(VIBRATE, true);
		ed.putBoolean(THROW_AT_ALL, isCheckedThrowAtAll);
		// commit() writes at once and synchronously, so the widget update that follows can rely on
		// the stored values.
		ed.commit();
	}
	
	@SuppressLint({ "UseValueOf", "UseValueOf" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.configure);
		now = new Date();
		long nowTime = now.getTime();
		sp = getSharedPreferences(SMOKE_SET, MODE_PRIVATE);
		// Using nowTime as the default makes "no stored value" detectable: only an absent key
		// returns exactly nowTime.
		dateEnd = sp.getLong(SET_END_DATE_IN_MILLISECONDS, nowTime);
		if(dateEnd == nowTime){
			dateEndStr = getResources().getString(R.string.notSpecified);
		}
		else{	
			// This text is only a placeholder that marks a stored date; the block below replaces
			// it with a formatted date.
			dateEndStr = Utility.getFormattedTime(dateEnd);
		}
		dateStart = sp.getLong(DATE_START, nowTime);
	
		setSmokeIntervalInMillis = sp.getLong(SET_SMOKE_START_INTERVAL_IN_MILLISECONDS, MIN_SMOKE_INTERVAL_IN_MILLISECONDS);
		setSmokeIntervalStr = Utility.getFormattedTime(setSmokeIntervalInMillis);
		// With neither interval stored, start and end are both 5 minutes, so Save would move the
		// end to 6 minutes unless throw-at-all is checked.
		setSmokeIntervalEndInMillis = sp.getLong(SET_SMOKE_END_INTERVAL_IN_MILLISECONDS, MIN_SMOKE_INTERVAL_IN_MILLISECONDS);
		setSmokeIntervalEndStr = Utility.getFormattedTime(setSmokeIntervalEndInMillis);
		bSave = (Button)findViewById(R.id.setbutt);
		bSetSmokeInterval = (Button)findViewById(R.id.seticon12);
		bSetSmokeIntervalEnd = (Button)findViewById(R.id.seticon32);
		bSetEndDate = (Button)findViewById(R.id.seticon22);
		cbThrowAtAll = (CheckBox)findViewById(R.id.checkBoxThrowAtAll);
    	
		tvShowSetSmokeInterval = (TextView)findViewById(R.id.settext12);
		tvShowSetSmokeIntervalEnd = (TextView)findViewById(R.id.settext32);
		tvShowSetEndDate = (TextView)findViewById(R.id.settext22);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        appWidgetManager = AppWidgetManager.getInstance(context);            
		views = new RemoteViews(context.getPackageName(), R.layout.widget); 
		
		// Skipped when no end date is stored, so the label keeps the not-specified text.
		if(dateEndStr.equals(getResources().getString(R.string.notSpecified)) == false){
			if(nowTime > dateEnd){
				dateEnd = nowTime;
			}
			dateEndStr = Utility.getFormattedDate(dateEnd);
		}

		tvShowSetEndDate.setText("("+dateEndStr+")");
		tvShowSetSmokeInterval.setText("("+setSmokeIntervalStr+")");
		tvShowSetSmokeIntervalEnd.setText("("+setSmokeIntervalEndStr+")");
		// setChecked does not fire the click listener, and that listener is not attached yet. The
		// explicit call below is therefore what syncs isCheckedThrowAtAll and the row's look with
		// the stored flag.
		cbThrowAtAll.setChecked(sp.getBoolean(THROW_AT_ALL, false));
		setCheckedThrowAtAll(cbThrowAtAll);
		bSave.setOnClickListener(saveSettings);
		bSetSmokeInterval.setOnClickListener(setSmokeIntervalClick);
		bSetSmokeIntervalEnd.setOnClickListener(setSmokeIntervalEndClick);
		bSetEndDate.setOnClickListener(setEndDateClick);
		cbThrowAtAll.setOnClickListener(setThrowAtAll);
		// A picker open when the screen was recreated comes back through its empty constructor,
		// without a handler; it is handed this screen's one.
		FragmentManager fm = getSupportFragmentManager();
		DatePickerDialogFragment datePicker = (DatePickerDialogFragment) fm.findFragmentByTag("date_picker");
		if(datePicker != null) datePicker.mHandler = dateEndHandler;
		TimePickerDialogFragment timePicker = (TimePickerDialogFragment) fm.findFragmentByTag("time_picker");
		if(timePicker != null) timePicker.mHandler = hourSmokeIntervalAtStartHandler;
		timePicker = (TimePickerDialogFragment) fm.findFragmentByTag("time_picker_end");
		if(timePicker != null) timePicker.mHandler = hourSmokeIntervalAtEndHandler;
	}
	
	// When the box is checked, the end-interval row drops to half opacity and the row and its
	// button are marked not clickable. When unchecked, both are restored to full opacity and
	// clickable. It also sets isCheckedThrowAtAll to the box's state.
	private void setCheckedThrowAtAll(CheckBox checkbox){
		RelativeLayout rlSetting3 = (RelativeLayout) findViewById(R.id.setting3);
		// Same view as bSetSmokeIntervalEnd.
		Button bSetEndInterval = (Button) findViewById(R.id.seticon32);
		if(checkbox.isChecked() == false){
			rlSetting3.setClickable(true);
			// View.setAlpha exists only from SDK 11. Older versions fake it with a zero-length
			// AlphaAnimation whose fillAfter keeps the end opacity.
			if(Build.VERSION.SDK_INT < 11)
			 {
			 	AlphaAnimation alpha = new AlphaAnimation(0.5F, 1.0F);
			 	alpha.setDuration(0);
			 	alpha.setFillAfter(true);
			 	rlSetting3.startAnimation(alpha);
			 }
			 else
			 {
			 	rlSetting3.setAlpha(1f);
			 }
			bSetEndInterval.setClickable(true);
			isCheckedThrowAtAll = false;
		}
		else{
			rlSetting3.setClickable(false);
			if(Build.VERSION.SDK_INT < 11)
			 {
			 	AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.5F);
			 	alpha.setDuration(0);
			 	alpha.setFillAfter(true);
			 	rlSetting3.startAnimation(alpha);
			 }
			 else
			 {
			 	rlSetting3.setAlpha(0.5f);
			 }
			bSetEndInterval.setClickable(false);
			isCheckedThrowAtAll = true;
		}
	}
}
