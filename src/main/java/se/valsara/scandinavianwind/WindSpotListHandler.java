/*
 * Callback that is handed a list of WindSpot objects.
 */
package se.valsara.scandinavianwind;

import java.util.ArrayList;

public interface WindSpotListHandler {
	void onWindSpotList(ArrayList<WindSpot> spots);

}
