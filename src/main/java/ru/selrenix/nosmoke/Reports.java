/*
 * Read-only report screen that loads counters and dates from the SMOKE_SET preferences. It derives
 * days elapsed, days remaining, the total smoked, and an estimate of what would have been smoked
 * without the app. It writes these into four text views, and its button just closes the activity.
 * initializeViews runs after setContentView because findViewById needs the inflated layout, and
 * the text views stay null until it has run.
 */
package ru.selrenix.nosmoke;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Reports extends Activity {
	
	private static final String TAG = "NS_REPORTS";
	
	private TextView tvDaysFromBegin;
	private TextView tvDaysToEnd;
	private TextView tvTotalSmoked;
	private TextView tvTotalSmokedWithoutApp;
	private Button bToSet;
	
	private SharedPreferences sp;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.reports);
        
        sp = getSharedPreferences("SMOKE_SET", Context.MODE_PRIVATE);
        
        initializeViews();
        
        long smokedAmount = sp.getLong("rep_smoked_amount", 0);
        long endDateInMillis = sp.getLong("set_end_date_in_millis", Configure.DEFAULT_DATE_IN_MILLISECONDS);
        long beginDateMillis = sp.getLong("cur_day", Configure.DEFAULT_DATE_IN_MILLISECONDS);
        // Midnight of today in local time, so day counts compare calendar dates rather than clock
        // times.
        long currentDateMillis = Utility.getDateWithTrimmedTime(System.currentTimeMillis());
        
        // Defaults apply when the keys are absent: 10 ms, which becomes 0 minutes, and 5 minutes
        // for the starting interval.
        long todayIntervalInMillis = sp.getLong("smoke_this_day_in_millis", 10);
        long smokeStartIntervalInMillis = sp.getLong("smoke_set_interval", 5*60*1000);
        
		// Joda counts whole days, so the result is negative when the end comes before the start,
		// as happens for daysLeft once the end date has passed.
		long daysWork = Utility.getIntervalBetweenDays(beginDateMillis, currentDateMillis);
		long daysLeft = Utility.getIntervalBetweenDays(currentDateMillis, endDateInMillis);
		
        long smokedToday = sp.getLong("rep_smoked_amount_today", 0);
        // Everything smoked before today, which is kept unscaled in the estimate below.
        long smokedToYesterday = smokedAmount - smokedToday;        

        long todayIntervalMinutes = Utility.getMinutesFromMillis(todayIntervalInMillis);
        long smokeStartIntervalMinutes = Utility.getMinutesFromMillis(smokeStartIntervalInMillis);
        
        // Сегодняшнее количество пересчитывается по отношению текущего интервала к начальному
        long reportsSmokeTotalNoApp = smokedToYesterday + smokedToday * todayIntervalMinutes/smokeStartIntervalMinutes;
        
        tvDaysFromBegin.setText(String.valueOf(daysWork));
        tvDaysToEnd.setText(String.valueOf(daysLeft));
        tvTotalSmoked.setText(String.valueOf(smokedAmount));
        // Example: total 20, today 4, today's interval 30 min, start interval 10 min gives 16 +
        // 4*30/10 = 28; multiplying before dividing keeps integer truncation to the final step.
        tvTotalSmokedWithoutApp.setText(String.valueOf(reportsSmokeTotalNoApp));
        
        bToSet.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
        
    }
    
    /**
     * Binds the four report fields and the close button; must follow setContentView.
     */
    private void initializeViews() {
    	tvDaysFromBegin = (TextView)findViewById(R.id.reportcount1);
    	tvDaysToEnd = (TextView)findViewById(R.id.reportcount2);
    	tvTotalSmoked = (TextView)findViewById(R.id.reportcount3);
    	tvTotalSmokedWithoutApp = (TextView)findViewById(R.id.reportcount4);
    	bToSet = (Button)findViewById(R.id.btnToSet);    	
    }
}
