/*
 * Holds one reading: a speed band from windfrom to windto, a direction in degrees and a timestamp.
 * It converts the direction to a compass label and the whole reading to and from a colon-separated
 * "1:from:to:dir:timestamp" string.
 */
package se.valsara.scandinavianwind;

public class WindMeas {	
	/**
	 * Negative angles are shifted into 0–360, then each label covers 45° centred on a multiple of
	 * 45. For example, 90 gives (22.5 + 90) / 45 = 2.5, index 2, "W", and 350 gives index 8, "S".
	 */
	public String getDirStr()
	{
		String dirs[] = {"S","SW","W","NW","N","NE","E","SE","S"};
		String res = "";
		double tmpdir = dir;
		if (tmpdir < 0)
			tmpdir = tmpdir + 360.0;
		int ind = (int)((22.5 + tmpdir)/45.0);
		if (ind < dirs.length)
			res = dirs[ind];
			
		return res;
	}
	
	public float windfrom;
	public float windto;
	public float dir;
	public WindTimeStamp timestamp;
	
	public WindMeas()
	{}
	
	/**
	 * The timestamp text may itself contain colons, so the parts from index 4 on are joined again.
	 * Fewer than 5 parts or a version other than "1" leaves zeros and a null timestamp.
	 */
	public WindMeas(String savestring)
	{
		String parts[] = savestring.split(":");
		if (parts.length >= 5)
		{
			if (parts[0].equals("1"))
			{
				windfrom = Float.parseFloat(parts[1]);
				windto = Float.parseFloat(parts[2]);
				dir = Float.parseFloat(parts[3]);
				
				String timestampstring = "";
				for (int t = 4; t < parts.length; t++){
					timestampstring += parts[t];
					if (t+1 < parts.length)
						timestampstring += ":";
				}
				timestamp = new WindTimeStamp(timestampstring);
			}
		}
	}
	
	/**
	 * Expects timestamp to be set.
	 */
	public String toSaveString()
	{
		int version = 1;
		String res = "";
		res += version;
		res += ":";
		res += windfrom;
		res += ":";
		res += windto;
		res += ":";
		res += dir;
		res += ":";
		res += timestamp.toSaveString();
		return res;
	}
}
