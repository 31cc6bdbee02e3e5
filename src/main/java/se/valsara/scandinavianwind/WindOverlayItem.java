/*
 * A map marker that carries a spot id (default -1) and a status string along with the position,
 * title and snippet passed to OverlayItem.
 */
package se.valsara.scandinavianwind;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class WindOverlayItem extends OverlayItem{
	private int windspotid = -1;
	private String status = "";
	
	public WindOverlayItem(GeoPoint gp, String title, String snippet, int windspotid, String status)
	{
		super(gp,title,snippet);
		this.windspotid = windspotid;
		this.status = status;
	}
	
	public int getId()
	{
		return windspotid;
	}
	
	public String getStatus()
	{
		return status;
	}
}
