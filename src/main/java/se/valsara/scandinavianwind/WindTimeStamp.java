package se.valsara.scandinavianwind;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Time stamp class */
public class WindTimeStamp {

	/**
	 * Periods start at 0, 6, 12 and 18 in GMT+1. Each maps to the base hour one later in
	 * basehours, at the same position.
	 */
	private int[] refreshhours = new int [] {0, 6, 12, 18};
	private int[] basehours = new int [] {1, 7, 13, 19};
	private Date date = null;				// Date for this timestamp
	private Date updatedate = null;			// Date of image used to construct timestamp
	private long millis;					// Time to use for timestamp
	private int index;							// Hour offset for time stamp
	private int day;							// Day number for current period
	private int periodindex;					// Index of period being used (0, 1, 2, 3)

	/** Constructor */
	public WindTimeStamp () {
		setup(new Date ().getTime(), 0);
	}

	/** Constructor */
	public WindTimeStamp (long millis, int index) {
		setup(millis, index);
	}

	/** Constructor */
	public WindTimeStamp (String savestring) {
		// Split from save string; check if valid
		String[] parts = savestring.split(":");
		// Only format version "2" is read; otherwise both dates stay null. A 0 written by
		// toSaveString for a missing date comes back as the epoch, not null.
		if (parts.length >= 3 && parts[0].equals("2")) {
			date = new Date (Long.parseLong(parts[1]));
			updatedate = new Date (Long.parseLong(parts[2]));
		}
	}

	/** Constructor */
	public WindTimeStamp (WindTimeStamp orig, int idx) {
		setup (orig.millis, idx);
	}

	/** Setup from milliseconds since 1970 */
	public void setup (long millis, int index) {
		this.millis = millis;
		this.index = index;
		// A fixed offset with no daylight-saving shift.
		TimeZone tz = TimeZone.getTimeZone ("GMT+1");
		Calendar cal = GregorianCalendar.getInstance (tz);
		cal.setTimeInMillis(millis);
		int nowhour = cal.get(Calendar.HOUR_OF_DAY);

		day = cal.get(Calendar.DAY_OF_YEAR);
		periodindex = 0;
		// Takes the last period start not after the current hour. Since the first is 0, one always
		// matches.
		for (int t = 0; t < 4; t++) 
			if (nowhour >= refreshhours[t])
				periodindex = t;

		cal.set(Calendar.HOUR_OF_DAY, basehours[periodindex]);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// At 14:30 GMT+1 the period is 2 and the base is 13:00; index 3 then gives 16:00 the same
		// day.
		cal.add (Calendar.HOUR_OF_DAY, index);
		date = cal.getTime();
	}

	/** Parse URL string and return date including timezone */
	private Date parseUrlString (Matcher m) {

		// Set UTC timezone
		TimeZone tz = TimeZone.getTimeZone ("GMT");
		Calendar cal = GregorianCalendar.getInstance (tz);

		// Extract fields
		int year	= Integer.parseInt(m.group(1));
		// Calendar months are zero-based.
		int month 	= Integer.parseInt(m.group(2)) - 1;
		int day 	= Integer.parseInt(m.group(3));
		int hour	= Integer.parseInt(m.group(4));
		int minute	= Integer.parseInt(m.group(5));

		// Setup calendar
		cal.clear();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// Get date and return
		return cal.getTime();
	}

	/** Set timestamp from map URL */
	public void setFromUrl (String url) {

		// Matches YYYYMMDD_HHMM. The first match in the URL is the update date and the second the
		// forecast date. With one match only the update date is set; with none nothing changes.
		final String datestring			= "(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)_(\\d\\d)(\\d\\d)";
		Pattern p = Pattern.compile(datestring);

		Matcher m = p.matcher(url);

		// First find the update date
		if (m.find())
			updatedate = parseUrlString(m);

		// Then find the timestamp 
		if (m.find())
			date = parseUrlString(m);
	}

	/** Sets time to nearest hour (rounded down) */
	public void setNowHour() {
		// Uses the device's default time zone, unlike setup.
		Calendar cal = GregorianCalendar.getInstance ();
		cal.setTime (new Date());
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		date = cal.getTime();
	}

	/** Add/remove hours to stamp */
	public void addTime (int hour) {
		Calendar cal = GregorianCalendar.getInstance ();
		cal.setTime (date);
		// A negative value moves the stamp back.
		cal.add (Calendar.HOUR, hour);
		date = cal.getTime();
	}

	/** Return true if the update time differs from the given time stamp's update time */
	public boolean newPeriod (WindTimeStamp newts) {
		// A missing update date on either side counts as a new period. Otherwise the year, month,
		// day of month and hour of the two update dates are compared in the default time zone.
		return	newts == null ||
				newts.updatedate == null || updatedate == null ? true : 
					newts.updatedate.getYear() != updatedate.getYear() ||
					newts.updatedate.getMonth() != updatedate.getMonth() ||
					newts.updatedate.getDate() != updatedate.getDate() ||
					newts.updatedate.getHours() != updatedate.getHours();
	}

	/** Get base hour for the current day, 1, 7, 13 and 19 */
	public int getBaseHour() { return basehours[periodindex]; }

	/** Get date */
	public Date getDate() { return date; }

	/** Get update date */
	public Date getUpdateDate() { return updatedate; }

	/** Return serialized date as string 
	 * Format "2:date millis:update date millis", 0 if a date is missing
	 */
	public String toSaveString () {
		long updatemillis = 0;
		long millis = 0;
		if (date != null) millis = date.getTime();
		if (updatedate != null) updatemillis = updatedate.getTime();
		return String.format("2:%d:%d", millis, updatemillis);
	}

}
