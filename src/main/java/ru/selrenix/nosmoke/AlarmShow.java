/*
 * Full-screen alarm shown when a cigarette is due. While it is up, it disables
 * AlarmManagerBroadcastReceiver and holds a wake lock, and it plays the chosen melody and
 * vibrates, as the settings allow, for at most 90 seconds. Dismissing with the button, or
 * destroying the activity, re-enables the receiver and raises ENABLE_RECEIVER_TIME_RESET, so the
 * receiver restarts the countdown from that moment. If the end date has passed and throw_at_all is
 * set, it also pauses the plan and marks the task completed.
 */
package ru.selrenix.nosmoke;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class AlarmShow extends Activity {

	private MediaPlayer mediaPlayer;
	private Vibrator vibrator;
	private Uri uriRingtone;
	private Boolean vibrating, isMusicEnabled;
	PowerManager pm;
	WakeLock wl;
	private SharedPreferences sp;
	/**
	 * Ninety seconds, after which DelayedStopper silences the alarm and releases the wake lock.
	 */
	private static final int RINGTONE_TIME = 90000;
	/**
	 * Preference recording whether the receiver is enabled, so onDestroy re-enables it only when
	 * the button has not already done so.
	 */
	private static final String IS_RECEIVER_ENABLED = "receiver enabled";
	public static final String ENABLE_RECEIVER_TIME_RESET = "enable_receiver_time_reset";
	public static final String TASK_COMPLETED = "task_completed";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keeps a touch outside the dialog from closing it; the method exists only from Honeycomb
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(false);
        }
        
        sp = getSharedPreferences("SMOKE_SET", Context.MODE_PRIVATE);
        
        // Disabled first so no alarm broadcast is handled while this dialog is showing;
        // enableReceiver undoes it.
        disableReceiver();
        
        aquireWakeLock();
        
        // requestWindowFeature must be called before setContentView, which is why setWindowFlags
        // runs here.
        setWindowFlags();
        
        setContentView(R.layout.smoke_dialog);
                
        loadPrefsValues();
        
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        
        // Alternating off and on durations in milliseconds, starting with a zero delay; repeating
        // from index 0 keeps it going until vibrator.cancel.
        long [] pattern = {
        		0, 200, 500, 200, 200, 500, 200, 500, 200, 200, 500, 200, 500, 200, 200, 500, 200, 500, 200, 200, 500
        };
        
        String uriStr = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
        // A stored melody URI is used if present; otherwise the system's default ringtone.
        uriRingtone = Uri.parse(sp.getString("music_melody", uriStr));
        
        mediaPlayer = MediaPlayer.create(this, uriRingtone);

        // create() gives null when the melody can't be played (none set, or removed).
        if( isMusicEnabled && mediaPlayer != null ) {
        	
            final TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // During a call, the melody plays at 15% volume and vibration is turned off; because
            // vibrating is now false, stopAlarm will not cancel the vibrator either.
            if( tel.getCallState() == TelephonyManager.CALL_STATE_IDLE ) {
                mediaPlayer.setVolume(1f, 1f); 
            } else {
                mediaPlayer.setVolume(0.15f, 0.15f);
                vibrating = false;
            }
        	
        	if(vibrating) vibrator.vibrate(pattern, 0);        	
        	
        	mediaPlayer.start();
            
        	new Handler().postDelayed(new DelayedStopper(), RINGTONE_TIME);
        	
        } else {
        	// Without a playable melody, vibration runs alone, and the stopper still ends it and
        	// releases the wake lock after 90 seconds.
        	if(vibrating) vibrator.vibrate(pattern, 0);
        	new Handler().postDelayed(new DelayedStopper(), RINGTONE_TIME);

        }
        
        Button btnStopShow = (Button) findViewById(R.id.btnStopShow);
        btnStopShow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Re-enabling sets the time-reset flag, so the receiver restarts the countdown from
                // now.
                enableReceiver();
            	stopAlarm();
                releaseWakeLock();
                finish();
            }
        });
        
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Re-acquires the lock if DelayedStopper has already released it, so the screen stays
    	// awake while the dialog is in front again.
    	if(!wl.isHeld()) wl.acquire();
    }

	class DelayedStopper implements Runnable {
		public void run() {
			stopAlarm();
			releaseWakeLock();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
    }
    
    @Override 
    protected void onDestroy() {
        super.onDestroy();
        // Covers leaving the dialog without the button; enableReceiver also raises the time-reset
        // flag, so the countdown restarts either way.
        if(sp.getBoolean(IS_RECEIVER_ENABLED, false) == false) {
        	enableReceiver();
        }
        releaseWakeLock();
        // Null afterwards, so a DelayedStopper still pending finds no released player.
        if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
    }
    
    private void loadPrefsValues() {
    	vibrating = sp.getBoolean("vibrate", true);
        // Music plays when music_playing is false or unset.
        isMusicEnabled = !sp.getBoolean("music_playing", false);		
	}

	private void setWindowFlags() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	private void aquireWakeLock() {
    	pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "NoSmoke");
        wl.acquire();
	}

	private void releaseWakeLock() {
		// The isHeld check avoids releasing a lock that is not held, which would throw; any other
		// failure is only printed.
		try {
        	if (wl.isHeld()){
        	    wl.release();	
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void disableReceiver() {
		
        ComponentName receiver = new ComponentName(getApplicationContext(), AlarmManagerBroadcastReceiver.class);        
        PackageManager pm = getApplicationContext().getPackageManager();
        pm.setComponentEnabledSetting(receiver,	PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
        		PackageManager.DONT_KILL_APP);
        // Main.amBR is the shared receiver instance; it is unregistered here and registered again
        // by enableReceiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(Main.amBR);
        sp.edit().putBoolean(IS_RECEIVER_ENABLED, false).commit();
    
	}

	private void enableReceiver() {
        ComponentName receiver = new ComponentName(getApplicationContext(), AlarmManagerBroadcastReceiver.class);        
        PackageManager pm = getApplicationContext().getPackageManager();
        pm.setComponentEnabledSetting(receiver,	PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(Main.amBR,
        		new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        // The previous alarm becomes the current minute, and the widget fields start at 00:00
        // elapsed with the full day's interval left until the receiver recomputes them.
        sp.edit().putLong("prev_alarm_time_in_millis",
    			Utility.getMillisOfDateAndTimeWithoutSeconds(System.currentTimeMillis())).commit();
        Main.amBR.timeLeftToAlarm = Utility.getShortFormattedTime(sp.getLong("smoke_this_day_in_millis", 0));
        Main.amBR.timePassedFromAlarm = "00:00";
        Main.amBR.smokedAmount = (int) sp.getLong("rep_smoked_amount_today", 0);
        Main.amBR.smokePercentage = sp.getString("task_completed_percentage", "0.0%");
        sp.edit().putBoolean(IS_RECEIVER_ENABLED, true).commit();
        sp.edit().putBoolean(ENABLE_RECEIVER_TIME_RESET, true).commit();
        
        // With no stored end date, the default of 0 is always in the past, so only throw_at_all
        // decides. When both hold, the state moves to pause and the task is marked completed, so
        // the receiver shows the paused view with 100%.
        long endDateInMillis = sp.getLong("set_end_date_in_millis", 0);
        long curTimeInMillis = System.currentTimeMillis();
        if(curTimeInMillis > endDateInMillis && sp.getBoolean("throw_at_all", false)) {
        	sp.edit().putString("state", "pause").commit();
        	sp.edit().putBoolean(TASK_COMPLETED, true).commit();
        }
	}

	private void stopAlarm() {
        // These checks cover the cases where no player was created or no vibration was started.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
        if (vibrating) vibrator.cancel();
	}

}
