/*
 * Checks Utility's time helpers in UTC against values worked out by hand.
 */
package ru.selrenix.nosmoke;

import static org.junit.Assert.*;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;

public class UtilityTest {

	@Before
	public void setUpZone() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		DateTimeZone.setDefault(DateTimeZone.UTC);
	}

	@Test
	public void shortTimeRoundsAtHalfAMinute() {
		// 89 s rounds down to one minute, and 90 s rounds up to two.
		assertEquals("00:01", Utility.getShortFormattedTime(89000));
		assertEquals("00:02", Utility.getShortFormattedTime(90000));
	}

	@Test
	public void nextAlarmTrimsTheIntervalToWholeMinutes() {
		// The 90.5 s interval is cut to 60 s, giving 120000 + 60000.
		assertEquals(180000, Utility.getNextAlarmTime(120000, 90500));
	}

	@Test
	public void daysBetweenCountsWholeDaysOnly() {
		// 1.5 days counts as one day.
		assertEquals(1, Utility.getIntervalBetweenDays(0, 129600000));
	}

	@Test
	public void aPastAlarmPrintsAsATimeBeforeMidnight() {
		// A target one minute in the past wraps round the clock to 23:59.
		assertEquals("23:59", Utility.calcTimeLeftToAlarm(120000, 60000));
	}
}
