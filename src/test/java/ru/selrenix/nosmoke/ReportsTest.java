/*
 * Opens the reports screen on seeded preferences and checks its four counts and its back button.
 */
package ru.selrenix.nosmoke;

import static org.junit.Assert.*;

import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ReportsTest extends SmokeTestBase {

	private String text(Reports reports, int id) {
		return ((TextView) reports.findViewById(id)).getText().toString();
	}

	@Test
	public void reportsCountDaysAndCigarettesWithAndWithoutTheApp() {
		sp.edit().putLong("cur_day", today - 3 * DAY).putLong("set_end_date_in_millis", today + 5 * DAY)
				.putLong("rep_smoked_amount", 10).putLong("rep_smoked_amount_today", 4)
				.putLong("smoke_set_interval", 5 * MINUTE).putLong("smoke_this_day_in_millis", 10 * MINUTE).commit();
		Reports reports = Robolectric.buildActivity(Reports.class).setup().get();

		// These are the days since cur_day, the days left to the end date, and the cigarettes
		// counted with the app.
		assertEquals("3", text(reports, R.id.reportcount1));
		assertEquals("5", text(reports, R.id.reportcount2));
		assertEquals("10", text(reports, R.id.reportcount3));
		// 6 before today, and today's 4 at twice the start interval count as 8
		assertEquals("14", text(reports, R.id.reportcount4));

		reports.findViewById(R.id.btnToSet).performClick();
		// The settings button only closes the reports screen.
		assertTrue(reports.isFinishing());
	}
}
