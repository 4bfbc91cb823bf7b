/*
 * Drives the alarm screen, AlarmShow, through Robolectric and checks what it does to sound,
 * vibration, the tick receiver's enabled state, the shared preferences and the wake lock. Before
 * each test the default ringtone is made playable, and every MediaPlayer the screen creates is
 * caught in player so tests can read its playing state and volume through its shadow. The vibrator
 * is read the same way. Preferences left unset fall to the screen's defaults, so the first test
 * shows the plain path and each later test changes one setting.
 */
package ru.selrenix.nosmoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class AlarmShowTest extends SmokeTestBase {

	private MediaPlayer player;
	private ShadowVibrator vibrator;

	@Before
	public void setUpRingtone() {
		// The device's default ringtone, which the alarm plays
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo());
		// The listener overwrites player on each creation, so it holds the last player made; every
		// test opens one screen and so reads that screen's player.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
	}

	private AlarmShow open() {
		// setup() takes the screen through create, start and resume, so the alarm is already
		// sounding when the test gets it.
		return Robolectric.buildActivity(AlarmShow.class, new Intent(app, AlarmShow.class)).setup().get();
	}

	private int receiverSetting() {
		return app.getPackageManager().getComponentEnabledSetting(
				new ComponentName(app, AlarmManagerBroadcastReceiver.class));
	}

	@Test
	public void alarmRingsWithTheReceiverOffAndItsButtonRestartsTheCountdown() {
		AlarmShow alarm = open();
		// While the alarm is shown its receiver is disabled, so no ticks are delivered; the button
		// turns it back on.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverSetting());
		assertTrue(player.isPlaying());
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
		assertTrue(vibrator.isVibrating());

		alarm.findViewById(R.id.btnStopShow).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverSetting());
		// The button also leaves ENABLE_RECEIVER_TIME_RESET set, which AlarmTickTest shows makes
		// the next tick restart the countdown without counting again.
		assertTrue(sp.getBoolean(AlarmShow.ENABLE_RECEIVER_TIME_RESET, false));
		assertFalse(player.isPlaying());
		assertFalse(vibrator.isVibrating());
		assertTrue(alarm.isFinishing());
	}

	@Test
	public void closingTheAlarmAfterItWentQuietReleasesTheWakeLock() {
		ActivityController<AlarmShow> alarm = Robolectric.buildActivity(AlarmShow.class, new Intent(app, AlarmShow.class)).setup();
		// Moves the main looper clock forward 90 seconds so the delayed tasks the screen posted
		// within that span run; pausing and resuming afterwards must not drop the lock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		alarm.pause().resume();
		WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		alarm.get().onBackPressed();
		// Only the destroy that follows the back press releases the lock.
		alarm.pause().stop().destroy();
		assertFalse(lock.isHeld());
	}

	@Test
	public void aMelodyThatCannotBePlayedStillVibratesAndTheButtonWorks() {
		// No media info is registered for this URI, so the player cannot load it; vibration and
		// the button must still work.
		sp.edit().putString("music_melody", "content://melody/gone").commit();
		AlarmShow alarm = open();
		assertTrue(vibrator.isVibrating());
		alarm.findViewById(R.id.btnStopShow).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverSetting());
	}

	@Test
	public void soundOffAndVibrationOffAreObeyed() {
		// Going by these assertions, music_playing set to true turns the sound off, and vibrate
		// set to false turns vibration off.
		sp.edit().putBoolean("music_playing", true).putBoolean("vibrate", false).commit();
		open();
		assertFalse(player.isPlaying());
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void duringACallTheSoundIsQuieterAndDoesNotVibrate() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		open();
		assertTrue(player.isPlaying());
		// With the line off-hook the alarm plays at 0.15 instead of the full 1.0 seen in the first
		// test.
		assertEquals(0.15f, shadowOf(player).getLeftVolume(), 0);
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void pastTheEndDateWithThrowAtAllTheTaskIsCompleted() {
		// The end date is a day past and throw_at_all is set, so dismissing the alarm ends the
		// plan: state becomes pause, TASK_COMPLETED is stored, and the control screen then
		// disables its Pause button.
		sp.edit().putString("state", "start").putBoolean("throw_at_all", true)
				.putLong("set_end_date_in_millis", now - DAY).commit();
		open().findViewById(R.id.btnStopShow).performClick();
		assertEquals("pause", sp.getString("state", null));
		assertTrue(sp.getBoolean(AlarmShow.TASK_COMPLETED, false));

		ConfigureShow control = Robolectric.buildActivity(ConfigureShow.class).setup().get();
		assertFalse(control.findViewById(R.id.Pause).isEnabled());
	}
}
