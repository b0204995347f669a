package com.brarotro.scrittura.util;

import com.brarotro.tools.remote.OutputLogger;
import com.brarotro.tools.util.HolidaysUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Utility class that calculates the number of weekdays between two dates.
 */
public final class CalculateDays {
	
	/**
	 * Adds whole days as fixed 24-hour spans of milliseconds, so across a daylight-saving change
	 * the result can land an hour off the same clock time. The long cast keeps large day counts
	 * from overflowing int: 30 days is 2,592,000,000 ms.
	 */
	public static java.util.Date addDays(Date startD, int days) {
    	long secs; 
        secs = startD.getTime();		
    	secs += (long) days * 24 * 3600 * 1000;
		Date dt = new Date();
		dt.setTime(secs);
        return dt;
    }
    
    /**
     * Given a start date, add a given number of business days. Business days are
     * Mon, Tue, Wed, Thu and Fri; Sat and Sun are not counted as business days.
     */
    public static java.util.Date addBusDays(Date startD, int days) {
    	// Uses the default time zone and locale; the time of day of startD is kept in the result.
    	GregorianCalendar cal = new GregorianCalendar();
    	// set the correct date
    	cal.setTime(startD);
    	
    	// Each 5 business days is one calendar week, so 12 business days becomes 1 week (7
    	// calendar days) plus 2 remaining days.
    	int weeks = days / 5;
    	int remDays = days % 5;
   
    	// skip the whole weeks first
   		cal.add(Calendar.DATE, (7 * weeks));
    
      	int dow = cal.get(Calendar.DAY_OF_WEEK);
      	// map the day of the week to Monday = 0 ... Sunday = 6
      	if (dow == Calendar.MONDAY) dow = 0;	//Monday 	
      	else if (dow == Calendar.TUESDAY) dow = 1;	//	Tuesday
      	else if (dow == Calendar.WEDNESDAY) dow = 2;	//Wednesday
      	else if (dow == Calendar.THURSDAY) dow = 3;
      	else if (dow == Calendar.FRIDAY) dow = 4;
      	else if (dow == Calendar.SATURDAY) dow = 5;	
      	else dow = 6; //Sunday
      			
      	// If the remaining days would run past Friday, two extra days step over the weekend.
      	// Example: Thursday (3) plus 2 gives 5, so Thursday moves on to Monday instead of
      	// Saturday.
      	if ((dow + remDays) >= 5) {
      		cal.add(Calendar.DATE, 2);      	
      	}
      	// A start on Saturday or Sunday is not moved to a weekday first, so a weekend start can
      	// give a weekend result.
      	cal.add(Calendar.DATE, remDays);
      	
      	// A negative days value takes Java's truncating division and remainder, so -7 gives weeks
      	// -1 and remDays -2.
      	return cal.getTime();
      }
    
    /**
     * Given a start date and an end date, return the number of weekdays from the start
     * date up to, but not including, the end date. Sat and Sun are not counted.
     */
    public static int calculateDays(Date startD, Date endD) {
    	// Walks one calendar day at a time, so the cost grows with the span length. Returns 0 when
    	// the end is not after the start.
    	int days = 0;
    	Calendar start = new GregorianCalendar();
    	Calendar end   = new GregorianCalendar();
    	start.setTime( startD );
    	end.setTime  ( endD );
    	int endyy = end.get(Calendar.YEAR);
    	int endmm = end.get(Calendar.MONTH);
    	int enddd = end.get(Calendar.DAY_OF_MONTH);
    	while ( end.after( start )) {
    		int startyy = start.get(Calendar.YEAR);
    		int startmm = start.get(Calendar.MONTH);
    		int startdd = start.get(Calendar.DAY_OF_MONTH);
    		int startdofw = start.get(Calendar.DAY_OF_WEEK);
    		// Only the calendar date is compared, so the end date is skipped whatever its time of
    		// day. Days before it count even when the start's time of day is later than the end's.
    		if ((endyy == startyy ) &&
    		   (endmm == startmm ) &&
    		   (enddd == startdd ))  {
      		   // the end date itself is not counted
      		   }
    		else {
    			if ((startdofw!=Calendar.SATURDAY) && (startdofw!=Calendar.SUNDAY))
      		       days++;
    		}       
      		start.add(Calendar.DATE, 1);  
      	}    
      	return days;    
      }
			
	/**
	 * Same walk as calculateDays(Date, Date), except that with isIncludeWeekends set every day
	 * before the end date counts.
	 */
	public static int calculateDays(Date startD, Date endD, boolean isIncludeWeekends) {
    	int days = 0;
    	Calendar start = new GregorianCalendar();
    	Calendar end   = new GregorianCalendar();
    	start.setTime( startD );
    	end.setTime  ( endD );
    	int endyy = end.get(Calendar.YEAR);
    	int endmm = end.get(Calendar.MONTH);
    	int enddd = end.get(Calendar.DAY_OF_MONTH);
    	while ( end.after( start )) {
    		int startyy = start.get(Calendar.YEAR);
    		int startmm = start.get(Calendar.MONTH);
    		int startdd = start.get(Calendar.DAY_OF_MONTH);
    		int startdofw = start.get(Calendar.DAY_OF_WEEK);
    		if ((endyy == startyy ) &&
    		   (endmm == startmm ) &&
    		   (enddd == startdd ))  {
      		   // the end date itself is not counted
      		   }
    		else {
    			if (isIncludeWeekends) 
      		       days++;
      		    else if ((startdofw!=Calendar.SATURDAY) && (startdofw!=Calendar.SUNDAY))
      		       days++;
    		}       
      		start.add(Calendar.DATE, 1);  
      	}    
      	return days;    
      }  		     
      
    /**
     * Like calculateDays, but weekdays that HolidaysUtil reports as holidays are also left out.
     */
    public static int calculateBusinessDays(Date startD, Date endD) {
    	int days = 0;
    	Calendar start = new GregorianCalendar();
    	Calendar end   = new GregorianCalendar();
    	start.setTime( startD );
    	end.setTime  ( endD );
    	int endyy = end.get(Calendar.YEAR);
    	int endmm = end.get(Calendar.MONTH);
    	int enddd = end.get(Calendar.DAY_OF_MONTH);
    	while ( end.after( start )) {
    		int startyy = start.get(Calendar.YEAR);
    		int startmm = start.get(Calendar.MONTH);
    		int startdd = start.get(Calendar.DAY_OF_MONTH);
    		int startdofw = start.get(Calendar.DAY_OF_WEEK);
    		if ((endyy == startyy ) &&
    		   (endmm == startmm ) &&
    		   (enddd == startdd ))  {
      		   // the end date itself is not counted
      		   }
    		else {
    			if ((startdofw!=Calendar.SATURDAY) && (startdofw!=Calendar.SUNDAY)){
      		       // Called with the start date, including its time of day, for each weekday in
      		       // the span.
      		       if (!HolidaysUtil.isHoliday(start.getTime())) {
      		       	days++;
                   }            
      		    }
    		}       
      		start.add(Calendar.DATE, 1);  
      	}    
      	return days;    
      } 
      
     /**
      * Same as calculateBusinessDays(Date, Date), but holidays are checked for the given location.
      */
     public static int calculateBusinessDays(Date startD, Date endD, String location) {
    	int days = 0;
    	Calendar start = new GregorianCalendar();
    	Calendar end   = new GregorianCalendar();
    	start.setTime( startD );
    	end.setTime  ( endD );
    	int endyy = end.get(Calendar.YEAR);
    	int endmm = end.get(Calendar.MONTH);
    	int enddd = end.get(Calendar.DAY_OF_MONTH);
    	while ( end.after( start )) {
    		int startyy = start.get(Calendar.YEAR);
    		int startmm = start.get(Calendar.MONTH);
    		int startdd = start.get(Calendar.DAY_OF_MONTH);
    		int startdofw = start.get(Calendar.DAY_OF_WEEK);
    		if ((endyy == startyy ) &&
    		   (endmm == startmm ) &&
    		   (enddd == startdd ))  {
      		   // the end date itself is not counted
      		   }
    		else {
    			if ((startdofw!=Calendar.SATURDAY) && (startdofw!=Calendar.SUNDAY)){
      		       if (!HolidaysUtil.isHoliday(start.getTime(), location)) {
      		       	days++;
                   }            
      		    }
    		}       
      		start.add(Calendar.DATE, 1);  
      	}    
      	return days;    
      } 
      
      /**
       * Prints calculated values next to labels naming the expected result so they can be checked
       * by eye. The first call has equal dates and returns 0.
       */
      public static void main(String argc[])  {
      	calculateDays(new Date(), new Date(), true);
      	//
      	Calendar cal = new GregorianCalendar(2001, Calendar.NOVEMBER, 1);
      	Calendar cal2 = new GregorianCalendar(2001, Calendar.NOVEMBER, 15);
      	// November 1, 2001 up to November 15 covers two full weeks without the end date, giving 10
      	// weekdays.
      	OutputLogger.println("10 = " + calculateDays( cal.getTime() , cal2.getTime()));
      	//
       	cal = new GregorianCalendar(2001, Calendar.NOVEMBER, 1);
      	cal2 = new GregorianCalendar(2001, Calendar.NOVEMBER, 3);
      	OutputLogger.println("2 = " + calculateDays( cal.getTime() , cal2.getTime()));
      	//
      	cal = new GregorianCalendar(2001, Calendar.NOVEMBER, 4);
      	cal2 = new GregorianCalendar(2001, Calendar.NOVEMBER, 8);
      	OutputLogger.println("3 = " + calculateDays( cal.getTime() , cal2.getTime()));
      	//
      	 	cal = new GregorianCalendar(2002, Calendar.MARCH, 7);
      	 	Date dt = addDays(cal.getTime(), 7);  
        	OutputLogger.println("+7 = " + dt);
        	
        cal = new GregorianCalendar(2002, Calendar.MARCH, 7);
      	dt = addDays(cal.getTime(), 9);  
        OutputLogger.println("+9 = " + dt);
        
        cal = new GregorianCalendar(2002, Calendar.MARCH, 7);
      	dt = addDays(cal.getTime(), 23);  
        OutputLogger.println("+23 = " + dt);
        
        cal = new GregorianCalendar(2002, Calendar.MARCH, 7);
      	// Five business days from Thursday March 7, 2002 is exactly one week on, Thursday March
      	// 14.
      	dt = addBusDays(cal.getTime(), 5);  
        OutputLogger.println("+5b = " + dt);
      	
      	cal = new GregorianCalendar(2002, Calendar.MARCH, 7);
      	dt = addBusDays(cal.getTime(), 7);  
        OutputLogger.println("+7b = " + dt);
        
        cal = new GregorianCalendar(2002, Calendar.MARCH, 7);
      	dt = addBusDays(cal.getTime(), 10);  
        OutputLogger.println("+10b = " + dt);
        
        cal = new GregorianCalendar(2002, Calendar.MARCH, 7);
      	dt = addBusDays(cal.getTime(), 13);  
        OutputLogger.println("+13b = " + dt);
        
        cal = new GregorianCalendar(2002, Calendar.MARCH, 7);
      	dt = addBusDays(cal.getTime(), 14);  
        OutputLogger.println("+14b = " + dt);
      }
      
}
