// Stand-in for the maker's holiday calendar (com.brarotro.tools.util). The holidays are the lines of
// <scrittura.home>/config/holidays.txt: "yyyy-MM-dd" for every location, "yyyy-MM-dd location" for one.
package com.brarotro.tools.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Category;

public class HolidaysUtil {

	private static Category log = Category.getInstance(HolidaysUtil.class);
	private static List<String> holidays;

	public static boolean isHoliday(Date date) {
		return getHolidays().contains(day(date));
	}

	public static boolean isHoliday(Date date, String location) {
		return isHoliday(date) || getHolidays().contains(day(date) + " " + location);
	}

	private static String day(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	private static synchronized List<String> getHolidays() {
		if (holidays == null) {
			holidays = new ArrayList<String>();
			File file = new File(System.getProperty("scrittura.home", "/opt/scrittura3"), "config/holidays.txt");
			try {
				if (file.exists())
					for (String line : Files.readAllLines(file.toPath()))
						holidays.add(line.trim().replaceAll("\\s+", " "));
			} catch (IOException e) {
				log.warn("Cannot read holidays from " + file + ": " + e.getMessage());
			}
		}
		return holidays;
	}
}
