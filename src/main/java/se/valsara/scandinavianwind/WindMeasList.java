/*
 * Keeps a list of readings, which may contain nulls, together with one list-level timestamp, and
 * saves and restores them as a semicolon-separated string headed by version "1" and the timestamp.
 */
package se.valsara.scandinavianwind;

import java.util.ArrayList;
import java.util.Iterator;

public class WindMeasList {
	public ArrayList<WindMeas> meas;	
	public WindTimeStamp timestamp = null;
	
	/**
	 * Fills len null slots so callers can set(index) without growing the list.
	 */
	public WindMeasList(int len)
	{
		meas = new ArrayList<WindMeas>(len);
		for ( int t = 0; t < len; t++)
			meas.add(null);
	}
	
	public WindMeasList()
	{
		meas = new ArrayList<WindMeas>();
	}
	
	/**
	 * Format "1;timestamp;meas...". A null measurement saved as an empty field comes back as null,
	 * trailing ones included.
	 */
	public WindMeasList(String savestring)
	{
		meas = new ArrayList<WindMeas>();
		// A limit of -1 keeps trailing empty fields, so trailing null readings survive.
		String parts[] = savestring.split(";", -1);
		if (parts.length >= 2)
		{
			if (parts[0].equals("1"))
			{
				timestamp = new WindTimeStamp(parts[1]);				
				for(int t = 2; t < parts.length; t++)
					meas.add(parts[t].length() > 0 ? new WindMeas(parts[t]) : null);
			}
		}
	}
	
	/**
	 * Returns "" when timestamp is null. Null readings become empty fields, so timestamp T with
	 * [m, null] gives "1;T;<m>;".
	 */
	public String toSaveString()
	{
		String res = "";
		int version = 1;
		
		
		if (timestamp != null)
		{
			res += version;
			res += ";";
			res += timestamp.toSaveString();
			
			for(Iterator<WindMeas> itr = meas.iterator(); itr.hasNext();)
			{
				WindMeas wm = itr.next();
				res += ";";
				if (wm != null)
					res += wm.toSaveString();
			}
		}
		
		return res;
	}
}
