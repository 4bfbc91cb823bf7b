package ru.selrenix.nosmoke;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;

public class Utility {
	
	/**
	 * SimpleDateFormat is not thread-safe; this shared instance should be used from one thread
	 * only.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	
	
	// Получает текущее время
	public static String getCurrentTime(String timeformat) {
		
		Format formatter = new SimpleDateFormat(timeformat);
		return formatter.format(new Date());
	}

	// Получить интервал в днях между два timestamp в миллисекундах
	public static long getIntervalBetweenDays(long start, long end) {
		// Counts whole days only: 1.5 days gives 1.
		return Days.daysBetween(new DateTime(start), new DateTime(end)).getDays();		
	}

	// Получить интервал в минутах между два timestamp в миллисекундах
	public static long getIntervalBetweenMinutes(long time1, long time2) {
		// Truncates: 150,000 ms gives 2.
		return (time2 - time1)/(60*1000);		
	}

	// Обнуляет секунды и миллисекунды в timestamp
	public static long getMillisOfDateAndTimeWithoutSeconds(long millis) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);		

		return cal.getTimeInMillis();
	}

	// Получает дату без времени
	public static String getFormattedDate(long milliseconds) {
		Date date = new Date(milliseconds);
		String formattedDate = dateFormat.format(date);

		return formattedDate;
	}

	public static String getFormattedTime(long milliseconds) {
		Date date = new Date(milliseconds);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		// GMT makes a duration print without the zone offset: 3,723,000 ms gives 01:02:03; 24 h or
		// more wraps.
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String formattedTime = timeFormat.format(date);

		return formattedTime;
	}
	
	// Форматирует время без секунд, округляя до минут
	public static String getShortFormattedTime(long milliseconds) {
		Date date = new Date(milliseconds);
		// Rounds at 30 s: 89 s gives 00:01, 90 s gives 00:02.
		date = DateUtils.round(date, Calendar.MINUTE);
		
		SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");
		shortTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
        return shortTimeFormat.format(date);
	}
	
	// Время следующего сигнала: предыдущий сигнал плюс интервал, без секунд
	public static long getNextAlarmTime(long prevAlarmTimeInMillis, long todayIntervalInMillis) {
		
		long pat = Utility.getMillisOfDateAndTimeWithoutSeconds(prevAlarmTimeInMillis);
		// The interval is trimmed as if it were a timestamp, so 90,500 ms becomes 60,000.
		long ti = Utility.getMillisOfDateAndTimeWithoutSeconds(todayIntervalInMillis);
		
		return pat + ti;
	}

	// Получить дату без времени
	public static long getDateWithTrimmedTime(long millis) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(millis);
		// Midnight in the device's default time zone.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);		

		return cal.getTimeInMillis();
	}
	
    // Считает, сколько осталось до алярма
	public static String calcTimeLeftToAlarm(long currentTime, long alarmTime) {
		// A past alarm gives a negative diff, which prints as a time before midnight: -60,000 ms
		// gives 23:59.
		long diff = alarmTime - currentTime;
		
		return getShortFormattedTime(diff);
    }
    
	// Считает, сколько прошло с предыдущего сигнала
	public static  String calcTimePassedFromAlarm(long previousAlarmTime, long currentTime) {
		// Arguments are swapped so the difference is currentTime minus previousAlarmTime.
		return Utility.calcTimeLeftToAlarm(previousAlarmTime, currentTime);
    }

    // Переводит миллисекунды в минуты
    public static int getMinutesFromMillis(long millis) {    	
    	// Long division truncates before the rounding: 119,999 ms gives 1.
    	return Math.round(millis/(1000l*60l));
    }
	
}
