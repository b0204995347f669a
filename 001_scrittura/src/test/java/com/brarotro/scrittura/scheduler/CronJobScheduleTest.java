/*
 * Checks computeNextRun, which gives the first time after the start and within the end that
 * matches the schedule's minute, hour and weekday fields, or null when none does.
 */
package com.brarotro.scrittura.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class CronJobScheduleTest {

	/**
	 * Parsed in the JVM's default time zone, like the expectations, so they agree in any zone.
	 */
	private static Date at(String time) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
	}

	@Test
	public void nextRunIsTheFirstMatchingMinuteInTheWindow() throws Exception {
		// 2026-12-14 is a Monday
		CronJobSchedule everyFive = new CronJobSchedule("*/5", "9-17", "", "", "1-5");
		assertEquals(at("2026-12-14 09:05:00"), everyFive.computeNextRun(at("2026-12-14 09:00:00"), at("2026-12-15 09:00:00")));
		// 17:55:30 is past the day's last match at 17:55, so the next run is 09:00 on the
		// following weekday.
		assertEquals(at("2026-12-15 09:00:00"), everyFive.computeNextRun(at("2026-12-14 17:55:30"), at("2026-12-16 00:00:00")));
		assertNull(everyFive.computeNextRun(at("2026-12-14 09:05:00"), at("2026-12-14 09:09:59")));
		// Minute 30 of hour 0 on weekday 7 is first met on the Sunday six days after the start.
		assertEquals(at("2026-12-20 00:30:00"), new CronJobSchedule("30", "0", "", "", "7").computeNextRun(at("2026-12-14 00:00:00"), at("2026-12-21 00:00:00")));
	}
}
