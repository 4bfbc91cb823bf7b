/*
 * Shows a date picker for the end date, starting on the date stored in the fragment arguments, and
 * rejects past dates by snapping them to today. The chosen date goes back to the owner as a
 * Message on the supplied Handler, keyed "set_end_date_in_millis".
 */
package ru.selrenix.nosmoke;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerDialogFragment extends DialogFragment {
	
	/**
	 * Plain fields holding the current selection and today's date as the lower bound, both split
	 * into Calendar fields with zero-based months.
	 */
	int mDay, mYear, mMonth, mYearMin, mDayMin, mMonthMin;
	Handler mHandler;
	
	/**
	 * The system recreates fragments through this constructor; Configure.onCreate() then sets
	 * mHandler.
	 */
	public DatePickerDialogFragment(){
		
	}
	
	public DatePickerDialogFragment(Handler handler) {
		mHandler = handler;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments Bundle must be set before the dialog is created; Bundle.getLong returns 0
		// when the key is missing.
		long endDateInMillis = getArguments().getLong("set_end_date_in_millis");
		
		final Calendar calendar = new GregorianCalendar();			
		calendar.setTimeInMillis(endDateInMillis);
		
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mMonth = calendar.get(Calendar.MONTH);
		mYear = calendar.get(Calendar.YEAR);
		
		GregorianCalendar currentDate = new GregorianCalendar();
		
		mDayMin = currentDate.get(Calendar.DAY_OF_MONTH);
		mMonthMin = currentDate.get(Calendar.MONTH);
		mYearMin = currentDate.get(Calendar.YEAR);
		
		OnDateSetListener callBack = new OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						
						mDay = dayOfMonth;
						mMonth = monthOfYear;
						mYear = year;
						
						// a date in the past is replaced with today
						if (mYear < mYearMin) {
							mYear = mYearMin;
							mMonth = mMonthMin;
							mDay = mDayMin;	
						} else if (mMonth < mMonthMin && mYear == mYearMin) {
							mYear = mYearMin;
							mMonth = mMonthMin;
							mDay = mDayMin;	
						} else if (mDay < mDayMin && mMonth == mMonthMin && mYear == mYearMin) {
							mYear = mYearMin;
							mMonth = mMonthMin;
							mDay = mDayMin;	
						}							
						
						// Only the date fields are overwritten, so the time of day carried by the
						// original end date is preserved in the result.
						calendar.set(Calendar.DAY_OF_MONTH, mDay);
						calendar.set(Calendar.MONTH, mMonth);
						calendar.set(Calendar.YEAR, mYear);					
						
						Bundle bundle = new Bundle();
						bundle.putLong("set_end_date_in_millis", calendar.getTimeInMillis());
						Message message = new Message();
						message.setData(bundle);							
						mHandler.sendMessage(message);	
					}
				};
		
		// The picker opens on the stored end date, not on today.
		return new DatePickerDialog(getActivity(), callBack, mYear, mMonth, mDay);
	}
}
