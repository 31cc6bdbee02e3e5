/*
 * Checks the app's core data rules with no screen involved. It covers a measurement list saved to
 * a string and read back, compass names for a wind direction, forecast periods taken from chart
 * URLs, own-spot ids and how they survive a restart, the region map a spot falls in, and a failing
 * fetch.
 */
package se.valsara.scandinavianwind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/** The rules that charts, alerts and stored spots rest on: stored measurements, directions, periods, spot ids and regions. */
public class RulesTest extends AppTest {

	/**
	 * Builds a measurement whose speed range runs from the given value to two above it. So meas(8,
	 * 90) has windto 10, which the round trip below checks.
	 */
	private static WindMeas meas(float from, float dir) {
		WindMeas wm = new WindMeas();
		wm.windfrom = from;
		wm.windto = from + 2;
		wm.dir = dir;
		wm.timestamp = new WindTimeStamp(1700000000000L, 3);
		return wm;
	}

	@Test
	public void measurementsSaveAndComeBackWithEmptySlots() {
		// Three slots, with slot 0 never set: the saved string must keep the gap, so that slot
		// comes back as null rather than the list shifting.
		WindMeasList wms = new WindMeasList(3);
		wms.timestamp = new WindTimeStamp();
		wms.timestamp.setFromUrl("x/20261216_0600_20261216_1200_Wind.png");
		wms.meas.set(1, meas(8, 90));
		wms.meas.set(2, meas(4, -100));
		WindMeasList back = new WindMeasList(wms.toSaveString());
		assertEquals(3, back.meas.size());
		assertNull(back.meas.get(0));
		assertEquals(10, back.meas.get(1).windto, 0);
		assertEquals(wms.meas.get(2).timestamp.getDate(), back.meas.get(2).timestamp.getDate());
		// newPeriod returning false means the restored stamp lies in the same forecast period as
		// the original.
		assertFalse(back.timestamp.newPeriod(wms.timestamp));
		assertEquals(wms.toSaveString(), back.toSaveString());
		// A list with no stamp and no slots saves to an empty string.
		assertEquals("", new WindMeasList().toSaveString());
		// Stamped, but not measured yet.
		WindMeasList unmeasured = new WindMeasList(2);
		unmeasured.timestamp = wms.timestamp;
		assertEquals(unmeasured.toSaveString(), new WindMeasList(unmeasured.toSaveString()).toSaveString());
	}

	@Test
	public void directionsNameWhereTheWindComesFrom() {
		// The name is the opposite of dir: 0 gives S, 90 gives W and 225 gives NE. -100 acts as
		// 260, so it gives E, and 350 is nearest to 0, so it gives S.
		assertEquals("S", meas(0, 0).getDirStr());
		assertEquals("W", meas(0, 90).getDirStr());
		assertEquals("E", meas(0, -100).getDirStr());
		assertEquals("NE", meas(0, 225).getDirStr());
		assertEquals("S", meas(0, 350).getDirStr());
	}

	@Test
	public void timeStampsTakeUpdateThenForecastFromUrlAndTellNewPeriods() {
		WindTimeStamp a = new WindTimeStamp();
		// The folder part gives the update time and the file name gives the forecast time, both
		// read as UTC hours. So 0600 and 1500 lie 32400000 ms apart, as the two expected values
		// do.
		a.setFromUrl("../20261216_0600/20261216_1500_Wind.png");
		assertEquals(1797400800000L, a.getUpdateDate().getTime());
		assertEquals(1797433200000L, a.getDate().getTime());
		WindTimeStamp b = new WindTimeStamp();
		b.setFromUrl("../20261216_1200/20261216_1500_Wind.png");
		// A different update hour, an empty stamp and the same hours a week earlier each count as
		// a new period.
		assertTrue(a.newPeriod(b));
		assertTrue(a.newPeriod(new WindTimeStamp()));
		WindTimeStamp weekBefore = new WindTimeStamp();
		weekBefore.setFromUrl("../20261209_0600/20261209_1500_Wind.png");
		assertTrue(a.newPeriod(weekBefore));
		// 14:30 in GMT+1 falls in the period based at 13:00.
		assertEquals(13, new WindTimeStamp(1797427800000L, 0).getBaseHour());
	}

	@Test
	public void ownSpotIdsGoBelowTheLowestAndRemovedSpotsStayRemoved() {
		WindSpotSetting listed = new WindSpotSetting("Visby");
		listed.setId(3);
		app.getWindSpotSettings();
		app.addWindSpotSetting(listed);
		// With only the listed id 3 present, the first own spot gets -2. Once an own spot holds
		// -5, the next one gets -6, one below the lowest.
		assertEquals(-2, addOwnSpot("Anholt", 56.7, 11.5).id);
		WindSpotSetting five = addOwnSpot("Læsø", 57.3, 11.0);
		five.id = -5;
		app.saveState();
		assertEquals(-6, addOwnSpot("Hals", 57.0, 10.3).id);
		// Removes Visby, the listed spot at index 0. After the restart only the three own spots
		// remain, and id 3 finds no spot.
		app.getWindSpotSettings().remove(0);
		app.setWindSpotSettings(app.getWindSpotSettings());
		WindApp restarted = restartedApp();
		assertEquals(3, restarted.getWindSpotSettings().size());
		assertEquals("Anholt", restarted.getWindSpot(-2).getName());
		assertNull(restarted.getWindSpot(3));
	}

	@Test
	public void spotsTakeTheirRegionsMapAndOutsideHaveNone() {
		// Amager falls in the first region's map and Visby in the second. Helsinki lies outside
		// every region, so it has no map URI and no measurement.
		WindSpot amager = new WindSpot(1, "Amager Strand", 55.66, 12.65, app.getWindMaps());
		assertSame(app.getWindMaps().get(0), amager.getWindMap());
		assertSame(app.getWindMaps().get(1), new WindSpot(2, "Visby", 57.64, 18.29, app.getWindMaps()).getWindMap());
		WindSpot helsinki = new WindSpot(5, "Helsinki", 60.15, 24.95, app.getWindMaps());
		assertNull(helsinki.getMapWebURI());
		assertNull(helsinki.getWindMeas(null));
	}

	@Test
	public void fetchingAMissingPageFails() {
		// Only an IOException passes; a fetch that returns normally reaches fail().
		try {
			new HttpFetcher().fetchHttpBytes("http://www.dmi.dk/fileadmin/SeaForecast/nowhere.png");
			fail();
		} catch (IOException e) {
		}
	}
}
