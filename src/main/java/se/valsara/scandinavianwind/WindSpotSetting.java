/*
 * Mutable record of one spot in the user's list, holding its position, its flags and its alert
 * rules. The constructor's defaults are id -1, a minimum wind of 8, and all eight directions.
 * alertwinddirs is a comma-separated list of direction names, and WindSpotActivity reads and
 * writes it in the same order, N through NW.
 */
package se.valsara.scandinavianwind;

public class WindSpotSetting {
	public String name;
	public double lat;
	public double lon;
	public boolean own;
	public boolean isclosest;
	public int id;
	public String state;
	public float alertminwind;
	public String alertwinddirs;
	
	public WindSpotSetting(String name) {
		this.lat=0.0;
		this.lon=0.0;
		this.name=name;
		this.own=false;
		this.id=-1;
		this.state="";
		this.alertminwind=8;
		this.alertwinddirs="N,NE,E,SE,S,SW,W,NW";
		this.isclosest=false;
	}
	
	public void setName(String name) {
		this.name=name;
	}
	
	public void setPosition(double lat, double lon) {
		this.lon=lon;
		this.lat=lat;
	}
	
	public void setOwnSpot(boolean own) {
		this.own=own;
	}
	
	public void setClosestSpot(boolean isclosest) {
		this.isclosest=isclosest;
	}
	
	public void setId(int id) {
		this.id=id;
	}
	
	public void setState(String state) {
		this.state=state;
	}
	
	public void setAlertMinWind(float minwind) {
		this.alertminwind=minwind;
	}
	
	public void setAlertWindDirs(String alertwinddirs) {
		this.alertwinddirs=alertwinddirs;
	}

}
