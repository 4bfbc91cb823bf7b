/*
 * Edits a duration by presenting it as a clock time on a 24-hour TimePickerDialog. The interval
 * from the time_dialog_interval_in_millis argument is added to midnight to get the initial hour
 * and minute. On confirm, the chosen time minus midnight is sent back under the same key in a
 * Message through the Handler passed to the constructor. onCreateDialog reads both the arguments
 * and that Handler.
 */
package ru.selrenix.nosmoke;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/*
 * Диалог выбора интервала в часах и минутах.
 * Выбранный интервал в миллисекундах передаётся через Handler.
 */

public class TimePickerDialogFragment extends DialogFragment {

	private static final String TAG = "NS: ";
	Handler mHandler;
	int mHour;
	int mMinute;
		
    public TimePickerDialogFragment() {   
    }
    
    public TimePickerDialogFragment(Handler h) {
    	super();
    	mHandler = h;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	// Falls back to 5 minutes when the caller sets no interval.
    	long time = getArguments().getLong("time_dialog_interval_in_millis", 5*60*1000);
    	// Тут я сохраняю время 0 часов 0 минут
		Calendar defCal = new GregorianCalendar(2013, 0, 1);
		defCal.set(Calendar.HOUR_OF_DAY, 0);
		defCal.set(Calendar.MINUTE, 0);
		defCal.set(Calendar.SECOND, 0);
		defCal.set(Calendar.MILLISECOND, 0);
		// Полночь плюс интервал, секунды и миллисекунды обнуляются
		Calendar cal = new GregorianCalendar(2013, 0, 1);
		// Adding the interval to midnight turns it into a clock reading, e.g. 90 minutes gives
		// 01:30; intervals of 24 hours or more roll past the day, so only the hour-of-day part is
		// shown.
		cal.setTimeInMillis(cal.getTimeInMillis() + time);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
		mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);        
        
        TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				mHour = hourOfDay;
                mMinute = minute;
                Bundle b = new Bundle();
                // Интервал - разница между выбранным временем и полуночью
                cal.set(Calendar.HOUR_OF_DAY, mHour);
        		cal.set(Calendar.MINUTE, mMinute);

        		// Example: picking 01:30 gives 1.5 h = 5,400,000 ms, since both calendars have
        		// zero seconds and milliseconds.
        		long delta = cal.getTimeInMillis() - defCal.getTimeInMillis();
                
                b.putLong("time_dialog_interval_in_millis", delta);
                
                // Only the bundle carries data; the message has no what code, so the receiving
                // Handler must read the interval from getData().
                Message m = new Message();
                m.setData(b);
                mHandler.sendMessage(m);
			}	
		};
        
        // The last argument selects 24-hour mode, so hours 0–23 map directly onto interval hours.
        return new TimePickerDialog(getActivity(), callBack, mHour, mMinute, true);
    }    
}
