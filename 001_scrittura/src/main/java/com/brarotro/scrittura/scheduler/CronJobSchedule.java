package com.brarotro.scrittura.scheduler;

import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;

/**
 * When a cron job runs, from the min, hour, day, month and weekday attributes of its schedule element.
 * Each field is "" or "*" (any), or a comma list of values, ranges "a-b" and steps "*&#47;n" or "a-b/n".
 * Weekday 0 (or 7) is Sunday. A minute matches when every field matches.
 */
public class CronJobSchedule {

	private BitSet min, hour, day, month, weekday;

	public CronJobSchedule(String min, String hour, String day, String month, String weekday) {
		this.min = parse(min, 0, 59);
		this.hour = parse(hour, 0, 23);
		this.day = parse(day, 1, 31);
		this.month = parse(month, 1, 12);
		this.weekday = parse(weekday, 0, 7);
		// Cron also takes 7 for Sunday. Calendar's Sunday is 0 after the minus one below, so 7 is
		// folded onto 0.
		if (this.weekday.get(7))
			this.weekday.set(0);
	}

	/** The first whole minute after from and not after to that matches, or null when there is none. */
	public Date computeNextRun(Date from, Date to) {
		Calendar c = Calendar.getInstance();
		c.setTime(from);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Starts at the minute after from, so from itself never matches again. For example, from
		// 10:04:30 first tries 10:05.
		c.add(Calendar.MINUTE, 1);
		// MONTH counts from 0 and DAY_OF_WEEK from 1 (Sunday), hence the +1 and -1.
		for (; !c.getTime().after(to); c.add(Calendar.MINUTE, 1))
			if (min.get(c.get(Calendar.MINUTE)) && hour.get(c.get(Calendar.HOUR_OF_DAY))
					&& day.get(c.get(Calendar.DAY_OF_MONTH)) && month.get(c.get(Calendar.MONTH) + 1)
					&& weekday.get(c.get(Calendar.DAY_OF_WEEK) - 1))
				return c.getTime();
		return null;
	}

	private static BitSet parse(String field, int first, int last) {
		BitSet set = new BitSet();
		if (field == null || field.trim().length() == 0)
			field = "*";
		for (String item : field.trim().split(",")) {
			int step = 1;
			int slash = item.indexOf('/');
			if (slash >= 0) {
				step = Integer.parseInt(item.substring(slash + 1));
				item = item.substring(0, slash);
			}
			int from = first, to = last;
			if (!item.equals("*")) {
				int dash = item.indexOf('-');
				from = Integer.parseInt(dash < 0 ? item : item.substring(0, dash));
				// A bare number sets only itself. "5/15" runs from 5 to the field's last value:
				// minutes 5, 20, 35, 50.
				to = dash < 0 ? (slash < 0 ? from : last) : Integer.parseInt(item.substring(dash + 1));
			}
			for (int i = from; i <= to; i += step)
				set.set(i);
		}
		return set;
	}
}
