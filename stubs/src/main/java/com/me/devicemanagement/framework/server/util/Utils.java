// Stand-in for the framework's date utilities.
package com.me.devicemanagement.framework.server.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Utils {

	public static String getDate(long time, String format) {
		return new SimpleDateFormat(format).format(new Date(time));
	}

	public static String getEventTime(Long time) {
		return time == null ? "--" : getDate(time, "MMM dd, yyyy hh:mm a");
	}

	public static Object getTime(Long time, String format) {
		return time == null ? "--" : getDate(time, format);
	}

	public static Map getStartAndEndDates(String period) {
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		if ("yesterday".equalsIgnoreCase(period)) {
			start.add(Calendar.DATE, -1);
		}
		Map dates = new HashMap();
		dates.put("startDate", start.getTimeInMillis());
		dates.put("endDate", start.getTimeInMillis() + 24L * 60 * 60 * 1000 - 1);
		return dates;
	}
}
