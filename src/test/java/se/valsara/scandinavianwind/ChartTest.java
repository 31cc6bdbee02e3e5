/*
 * Checks the forecast path from the replacement server to the stored measurements. Region lines
 * give each spot its own 24 hours, the measurements come back after a restart without network, and
 * WindMap.Measure loads hours out of order and tries again for an hour whose direction image was
 * missing.
 */
package se.valsara.scandinavianwind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ChartTest extends AppTest {

	@Test
	public void mainScreenChartsShowEachRegionsForecast() throws Exception {
		// The catch-all line and the baltic line give Amager 8-10 from W and Visby 4 from N, as
		// asserted below.
		forecast("* 0 9 270", "baltic 0 5 0");
		WindSpotSetting amager = addOwnSpot("Amager Strand", 55.66, 12.65);
		WindSpotSetting visby = addOwnSpot("Visby", 57.64, 18.29);
		MainWindAlertActivity activity = Robolectric.buildActivity(MainWindAlertActivity.class).setup().get();
		ViewGroup spots = (ViewGroup) activity.findViewById(R.id.spotLayout);
		// Waits until both spot views hold a chart; the state is saved before a chart is handed
		// over.
		waitFor(() -> ReflectionHelpers.getField(spots.getChildAt(0), "chart") != null
				&& ReflectionHelpers.getField(spots.getChildAt(1), "chart") != null);
		// getState gives the stored measurements, and WindMeasList parses them back.
		WindMeasList a = new WindMeasList(app.getWindSpot(amager.id).getState());
		WindMeasList v = new WindMeasList(app.getWindSpot(visby.id).getState());
		assertEquals(24, a.meas.size());
		for (int t = 0; t < 24; t++) {
			assertEquals(8, a.meas.get(t).windfrom, 0);
			assertEquals(10, a.meas.get(t).windto, 0);
			assertEquals("W", a.meas.get(t).getDirStr());
			assertEquals(4, v.meas.get(t).windfrom, 0);
			assertEquals("N", v.meas.get(t).getDirStr());
		}

		// After a restart, with the forecast site gone, the stored measurements come back.
		System.setProperty("http.proxyPort", "1");
		WindSpot restarted = restartedApp().getWindSpot(visby.id);
		WindMeasList stored = restarted.getWindMeas(null);
		assertEquals("N", stored.meas.get(23).getDirStr());
		assertNotNull(restarted.CreateChart(stored));
	}

	@Test
	public void hoursMeasuredOutOfOrderOrWithoutDirectionImage() throws Exception {
		// Measure's hour index t reads the image 6 + t hours after the run.
		forecast("* 0 9 270", "* 9 9 NaN");
		// Hour 2 is measured before hour 1, and hour 3 has no direction image in this forecast, so
		// for hour 3 Measure gives null instead of a measurement without a direction.
		WindMap danmark = app.getWindMaps().get(0);
		assertEquals("W", danmark.Measure(2, 55.66, 12.65).getDirStr());
		assertEquals("W", danmark.Measure(1, 55.66, 12.65).getDirStr());
		assertNull(danmark.Measure(3, 55.66, 12.65));
		// Once the site has the direction image, the hour is loaded again.
		forecast("* 0 9 270");
		assertEquals("W", danmark.Measure(3, 55.66, 12.65).getDirStr());
	}
}
