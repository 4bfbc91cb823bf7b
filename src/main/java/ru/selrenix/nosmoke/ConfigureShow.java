/*
 * Shows the saved quit-smoking settings and lets the user pause, resume, stop or restart the
 * countdown. It also edits the alert options: melody, vibration and the no-sound flag. Everything
 * is read from and written to the "SMOKE_SET" preferences. onCreate loads the current state string
 * and the melody, then setComponentView wires each button by that state. Each state button writes
 * the new state and redraws every home-screen widget of the Main provider directly through
 * RemoteViews before closing. The music dialog keeps its choices in fields until Save commits them
 * together with the picked ringtone.
 */
package ru.selrenix.nosmoke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

public class ConfigureShow extends Activity {

	private Button bStartPause, bStop, bMusicSet, bToReports,
	btnSave, btnCancel, btnPickMelody;
	private CheckBox cbPlaying, cbVibrating;

	private ComponentName thiswidget;
	private RemoteViews remoteViews;
	private AppWidgetManager manager;

	private SharedPreferences sp;

	private TextView tvSmokeInterval, tvEndDate, tvSmokeIntervalEnd;

	/**
	 * Read once in onCreate, defaulting to "stop", and used to choose which listeners are wired;
	 * the buttons change the stored state but never this field, so each screen acts on the state
	 * it opened with.
	 */
	private String stateApp;
	/**
	 * Request codes that let onActivityResult tell the ringtone picker's result apart from the
	 * Configure screen's result.
	 */
	private static final int ACTIVITY_SET_RINGTONE = 0;
	private static final int CHANGE_SET = 1;

	private Uri uriRingtone;
	private String uriRingtoneStr;

	private Dialog musicDialog;

	/**
	 * vibrating and noPlaying hold the music dialog's pending choices until Save; the Show pair
	 * hold the stored values loaded each time the dialog opens.
	 */
	private Boolean vibrating, noPlaying, vibratingShow, noPlayingShow;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.configure_show);

		sp = getSharedPreferences("SMOKE_SET", MODE_PRIVATE);
		stateApp = sp.getString("state", "stop");

		vibrating = true;
		noPlaying = false;

		// The system default ringtone is the fallback when "music_melody" was never saved; the
		// string form is kept beside the parsed Uri because Save writes the string.
		Uri defMelodyUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		String melodyStr = defMelodyUri.toString();

		uriRingtoneStr = sp.getString("music_melody", melodyStr);
		uriRingtone = Uri.parse(uriRingtoneStr);


		setComponentView();
	}

	private void setComponentView() {

		bStartPause = (Button)findViewById(R.id.Pause);
		bStop = (Button)findViewById(R.id.Stop);
		bMusicSet = (Button)findViewById(R.id.Melody);
		bToReports = (Button)findViewById(R.id.btnToRep);

		tvSmokeInterval = (TextView) findViewById(R.id.countSmoke1);
		tvSmokeIntervalEnd = (TextView) findViewById(R.id.countSmoke3);
		tvEndDate = (TextView) findViewById(R.id.countSmoke2);

		// Defaults are only displayed, never written: 24*60*60*1000 = 86,400,000 ms (one day) and
		// 6*60*1000 = 360,000 ms (six minutes).
		tvSmokeInterval.setText(Utility.getFormattedTime(sp.getLong("smoke_set_interval",24 * 60 * 60 * 1000)));
		tvSmokeIntervalEnd.setText(Utility.getFormattedTime(sp.getLong("set_smoke_end_interval_in_millis", 6 * 60 * 1000)));
		tvEndDate.setText(Utility.getFormattedDate(sp.getLong("set_end_date_in_millis", Configure.DEFAULT_DATE_IN_MILLISECONDS)));
		
		bToReports.setOnClickListener(new OnClickListener() {	

			@Override
			public void onClick(View v) {	
				// reports are available only while the countdown is running
				if (stateApp.equals("start")) {				
					Intent i = new Intent(ConfigureShow.this, Reports.class);
					startActivity(i);
				} else {
					Toast mess = Toast.makeText(ConfigureShow.this, getResources().
							getString(R.string.ReportsCanBeViewedOnlyInTheApp),
							Toast.LENGTH_LONG);
					// Halving the toast's default offsets pulls it closer to the centre point set
					// by the gravity.
					mess.setGravity(Gravity.CENTER, (mess.getXOffset())/2, (mess.getYOffset())/2);
					mess.show();
				}	

			}
		});

		bMusicSet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {					
				// Reread from preferences on every opening, so the checkboxes show saved values
				// rather than unsaved field values, and Save starts from the same values.
				vibratingShow = sp.getBoolean("vibrate", true);
				noPlayingShow = sp.getBoolean("music_playing", false);
				vibrating = vibratingShow;
				noPlaying = noPlayingShow;

				// A new dialog and new view references are created on each click; the Save and
				// Cancel listeners dismiss whatever musicDialog currently holds, so they act on
				// the latest dialog.
				musicDialog = new Dialog(ConfigureShow.this);
				musicDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				musicDialog.setContentView(R.layout.music_dialog);
				musicDialog.setCancelable(true);

				btnSave = (Button)musicDialog.findViewById(R.id.btnSave);
				btnCancel = (Button)musicDialog.findViewById(R.id.btnCancel);
				btnPickMelody = (Button)musicDialog.findViewById(R.id.btnPickMelody);
				cbVibrating = (CheckBox)musicDialog.findViewById(R.id.checkBoxVibrate);
				cbPlaying = (CheckBox)musicDialog.findViewById(R.id.checkBoxNoSound);

				cbVibrating.setChecked(vibratingShow);
				cbPlaying.setChecked(noPlayingShow);

				btnSave.setOnClickListener(saveMusicSettings);
				btnCancel.setOnClickListener(cancelMusicSettings);
				btnPickMelody.setOnClickListener(dialogPickMelody);
				cbVibrating.setOnCheckedChangeListener(vibrateSettings);
				cbPlaying.setOnCheckedChangeListener(playingSettings);

				musicDialog.show();
				
			}
		});
		
		// Once "task_completed" is true the start/pause button is disabled in every state, while
		// Stop keeps its listener.
		if (sp.getBoolean("task_completed", false)) 
			bStartPause.setEnabled(false);			
		
		if (stateApp.equals("start")) {
			bStartPause.setBackgroundResource(R.drawable.btn_update_pause);
			bStartPause.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {				
					changeStatus("pause");

					remoteViews = new RemoteViews(getPackageName(),
							R.layout.widget);
					thiswidget = new ComponentName(ConfigureShow.this,
							Main.class);
					manager = AppWidgetManager
							.getInstance(ConfigureShow.this);

					// The widget shows the values stored under the paused keys, or "00:00" when
					// absent; the two lower counters show "--" and all four turn grey to mark the
					// pause.
					String timeLeftToAlarm = sp.getString("smoke_paused_time_left_to_alarm", "00:00");
					String timePassedFromAlarm = sp.getString("smoke_paused_alarm_time", "00:00");

					remoteViews.setTextViewText(R.id.widcount1, timePassedFromAlarm);
					remoteViews.setTextViewText(R.id.widcount2, timeLeftToAlarm);
					remoteViews.setTextViewText(R.id.widcount3, "--");
					remoteViews.setTextViewText(R.id.widcount4, "--");

					remoteViews.setTextColor(R.id.widcount1, Color.GRAY);
					remoteViews.setTextColor(R.id.widcount2, Color.GRAY);
					remoteViews.setTextColor(R.id.widcount3, Color.GRAY);
					remoteViews.setTextColor(R.id.widcount4, Color.GRAY);

					// Updating by ComponentName replaces the views of every placed instance of the
					// Main widget at once.
					manager.updateAppWidget(thiswidget, remoteViews);

					finish();
				}
			});
			bStop.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d("NS: : ", "bStop");
					changeStatus("stop");

					remoteViews = new RemoteViews(getPackageName(),
							R.layout.widget);
					thiswidget = new ComponentName(ConfigureShow.this,
							Main.class);
					manager = AppWidgetManager
							.getInstance(ConfigureShow.this);

					remoteViews.setTextViewText(R.id.widcount1, "00:00");
					remoteViews.setTextViewText(R.id.widcount2, "00:00");
					remoteViews.setTextViewText(R.id.widcount3, "0");
					remoteViews.setTextViewText(R.id.widcount4, "0");

					remoteViews.setTextColor(R.id.widcount1, Color.GRAY);
					remoteViews.setTextColor(R.id.widcount2, Color.GRAY);
					remoteViews.setTextColor(R.id.widcount3, Color.GRAY);
					remoteViews.setTextColor(R.id.widcount4, Color.GRAY);

					manager.updateAppWidget(thiswidget, remoteViews);

					// Runs after the widget redraw; it also removes "state", so the "stop" just
					// written is gone and later reads fall back to the "stop" default.
					clearSharedPrefsSettings();

					finish();
				}
			});


			/**
			 * State - STOP
			 */
			} else if (stateApp.equals("stop")) {
				bStartPause.setBackgroundResource(R.drawable.btn_update_play);	
				bStartPause.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d("NS: : ", "bStartPause from STATE_STOP to ConfigureShow");
						Intent i = new Intent(ConfigureShow.this, Configure.class);
						// Configure is started for a result: only RESULT_OK closes this screen, so
						// backing out of Configure returns here.
						startActivityForResult(i, CHANGE_SET);
					}
				});


				/**
				 * State - PAUSE
				 */
			} else if (stateApp.equals("pause")) {
				bStartPause.setBackgroundResource(R.drawable.btn_update_play);	
				bStartPause.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Log.d("NS: : ", "bStartPause from STATE_PAUSE to STATE_RUN");				

						// Committed before the FORCED_UPDATE broadcast is sent, so a receiver
						// handling that broadcast can already read the flag.
						sp.edit().putBoolean("is_after_pause", true).commit();

						changeStatus("start");

						remoteViews = new RemoteViews(getPackageName(),
								R.layout.widget);
						thiswidget = new ComponentName(ConfigureShow.this,
								Main.class);
						manager = AppWidgetManager
								.getInstance(ConfigureShow.this);

						// This path changes no texts, only the colours to light grey; the counters
						// are left to whatever handles the broadcast.
						Intent forcedUpdateIntent = new Intent("ru.selrenix.nosmoke.FORCED_UPDATE");
						ConfigureShow.this.sendBroadcast(forcedUpdateIntent);

						remoteViews.setTextColor(R.id.widcount1, Color.LTGRAY);
						remoteViews.setTextColor(R.id.widcount2, Color.LTGRAY);
						remoteViews.setTextColor(R.id.widcount3, Color.LTGRAY);
						remoteViews.setTextColor(R.id.widcount4, Color.LTGRAY);

						manager.updateAppWidget(thiswidget, remoteViews);

						finish();
					}
				});

				bStop.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only the state is rewritten here; clearSharedPrefsSettings is not called
						// on this path, so the stored dates, intervals and report counters remain.
						changeStatus("stop");

						remoteViews = new RemoteViews(getPackageName(),
								R.layout.widget);
						thiswidget = new ComponentName(ConfigureShow.this,
								Main.class);
						manager = AppWidgetManager
								.getInstance(ConfigureShow.this);

						remoteViews.setTextViewText(R.id.widcount1, "00:00");
						remoteViews.setTextViewText(R.id.widcount2, "00:00");
						remoteViews.setTextViewText(R.id.widcount3, "0");
						remoteViews.setTextViewText(R.id.widcount4, "0");

						remoteViews.setTextColor(R.id.widcount1, Color.GRAY);
						remoteViews.setTextColor(R.id.widcount2, Color.GRAY);
						remoteViews.setTextColor(R.id.widcount3, Color.GRAY);
						remoteViews.setTextColor(R.id.widcount4, Color.GRAY);

						manager.updateAppWidget(thiswidget, remoteViews);

						finish();

					}
				});
			} else {
				// Any state other than start, stop or pause makes both buttons simply close the
				// screen.
				bStartPause.setBackgroundResource(R.drawable.btn_update_pause);	
				bStartPause.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();

					}
				});
				bStop.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();

					}
				});
			}		

		// The flag is committed before the greeting is shown, so it appears only once even if it
		// is dismissed without pressing Ok.
		boolean isWidgetLaunched = sp.getBoolean("widget_launched", false);

		if (!isWidgetLaunched) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.WidgetGreetingsDialogHeader);
			builder.setMessage(getResources().getString(R.string.WidgetGreetingsDialogMessage));
			builder.setCancelable(true);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {				

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			Editor editor = sp.edit();
			editor.putBoolean("widget_launched", true);
			editor.commit();

			builder.show();
		}

	}

	/**
	 * Removes only the countdown and report keys listed; "widget_launched", "music_melody",
	 * "vibrate", "music_playing", "task_completed" and "is_after_pause" survive.
	 */
	private void clearSharedPrefsSettings() {
		Editor editor = getSharedPreferences("SMOKE_SET", MODE_PRIVATE).edit();
		editor.remove("date_start");
		editor.remove("set_end_date_in_millis");
		editor.remove("cur_day");
		editor.remove("smoke_set_interval");
		editor.remove("set_smoke_end_interval_in_millis");
		editor.remove("delta_interval");
		editor.remove("state");
		editor.remove("interval");
		editor.remove("smoke_this_day_in_millis");
		editor.remove("rep_smoke_total");
		editor.remove("rep_smoked_amount");
		editor.remove("rep_smoked_amount_today");
		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {

		if (requestCode == CHANGE_SET) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		} else if (requestCode == ACTIVITY_SET_RINGTONE) {
			if (resultCode == RESULT_OK) {
				// The picked melody is kept only in memory; it is persisted when Save is pressed,
				// so picking and then cancelling leaves the stored melody unchanged.
				uriRingtone = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				uriRingtoneStr = uriRingtone.toString();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * commit writes synchronously before the caller redraws the widget and finishes; the stateApp
	 * field is not updated.
	 */
	private void changeStatus(String state) {
		Editor editor = sp.edit();
		editor.putString("state", state);
		editor.commit();
	}

	/**
	 * Writes the melody string and both flags from the fields; "music_playing" receives noPlaying,
	 * which mirrors cbPlaying (the checkBoxNoSound view).
	 */
	private OnClickListener saveMusicSettings = new OnClickListener() {

		@Override
		public void onClick(View v) {
				Editor editor = sp.edit();
				editor.putString("music_melody", uriRingtoneStr);
				editor.putBoolean("music_playing", noPlaying);
				editor.putBoolean("vibrate", vibrating);
				editor.commit();
				musicDialog.dismiss();			
			
		}
	};

	/**
	 * Pending field values are not reset, but the next opening reloads them from preferences.
	 */
	private OnClickListener cancelMusicSettings = new OnClickListener() {

		@Override
		public void onClick(View v) {
			musicDialog.dismiss();			
		}
	};

	private OnClickListener dialogPickMelody = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			// The silent entry is hidden and the current melody is preselected in the picker.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uriRingtone);
			startActivityForResult(intent, ACTIVITY_SET_RINGTONE);			
		}
	};

	private CompoundButton.OnCheckedChangeListener vibrateSettings = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			// Reads the checkbox itself rather than isChecked; both give the same value.
			vibrating = cbVibrating.isChecked();
		}
	};

	private CompoundButton.OnCheckedChangeListener playingSettings = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			noPlaying = cbPlaying.isChecked();
		}
	};
}
