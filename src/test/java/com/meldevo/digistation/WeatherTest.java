/*
 * Runs WeatherUpdateService against the local weather server. It checks what a reading stores and
 * draws, and how the per-widget timers start, stop and survive checks. A reading is taken as
 * present once its currentUpd-<id> key appears. Timer behaviour is judged only from the app's log
 * lines under the DigiStation tag, through Launcher.logged and Launcher.count.
 */
package com.meldevo.digistation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.Launcher;

public class WeatherTest extends LauncherTests {

	@Test
	public void readingDrawsDialAndIsStored() throws Exception {
		// RO stations are requested by place name, so "Buc Centru" is sent as loc, not as an ICAO
		// code; the stored location is the full name that the server returns.
		read(20, DigiStation.class, "RO", "Buc Centru", R.id.btn_celsius);
		// A delta of 0 means the stored numbers must equal the server's exactly.
		assertEquals(752.5f, prefs.getFloat("currentPres-20", 0), 0);
		assertEquals(21.5f, prefs.getFloat("currentTemp-20", 0), 0);
		assertEquals(48f, prefs.getFloat("currentHumid-20", 0), 0);
		assertEquals("1", prefs.getString("currentIcon-20", null));
		assertEquals("http://weather.example/link/%lang%/%icao", prefs.getString("currentURL-20", null));
		assertEquals("Bucuresti Centru", prefs.getString("currentLoc-20", null));
		// 752.5 mmHg is expected to pick the medium dial of the small widget.
		assertEquals("digistationsmall_med", home.picture(20, "scale_view"));
		assertEquals("icon_1", home.picture(20, "icon_view"));
		for (String needle : new String[] {"needle_view", "needle_small_temp_view", "needle_small_humid_view", "needle_main_view"})
			assertNotNull(needle, ((ImageView) home.view(20, needle)).getDrawable());
	}

	@Test
	public void pressureWindowsAndIconsOfOtherCountries() throws Exception {
		start(21, DigiStationLarge.class, "DE", "EDDF", R.id.btn_celsius);
		start(22, DigiStationLarge.class, "GB", "EGCC", R.id.btn_celsius);
		start(23, DigiStationLarge.class, "GB", "EGLL", R.id.btn_celsius);
		// All three widgets are started before one shared await, so their readings may arrive in
		// any order.
		home.await(() -> prefs.contains("currentUpd-21") && prefs.contains("currentUpd-22") && prefs.contains("currentUpd-23"));
		assertEquals("digistationlarge_small", home.picture(21, "scale_view"));
		assertEquals("icon_metar_3cloud_fog", home.picture(21, "icon_view"));
		assertEquals("digistationlarge_smallest", home.picture(22, "scale_view"));
		assertEquals("icon_metar_3cloud_lightrain", home.picture(22, "icon_view"));
		assertEquals("digistationlarge_med", home.picture(23, "scale_view"));
		assertEquals("icon_metar_n_2cloud_norain", home.picture(23, "icon_view"));
	}

	@Test
	public void replyThatCannotBeReadStoresNothing() throws Exception {
		// XXXX is in no station row, so the server answers with its error text. Id 29 is expected
		// to fail as well, and neither id may store anything.
		start(24, DigiStationLarge.class, "GB", "XXXX", R.id.btn_celsius);
		start(29, DigiStation.class, "DE", "EDDH", R.id.btn_celsius);
		// Both replies must have come in, as two "Got weather signal" lines, before missing keys
		// prove anything. The extra idle lets any work posted by the replies run first.
		assertTrue(home.await(() -> home.count("Got weather signal") == 2));
		Launcher.idle();
		assertFalse(prefs.contains("currentUpd-24"));
		// getFloat with a default of 700 passes only when no pressure was stored or exactly 700
		// was.
		assertEquals(700f, prefs.getFloat("currentPres-24", 700f), 0);
		assertFalse(prefs.contains("currentUpd-29"));
		// "none" means the icon view has no drawable, or one without a resource id.
		assertEquals("none", home.picture(29, "icon_view"));
	}

	@Test
	public void widgetThatNoLongerExistsStopsItsTimer() throws Exception {
		// No place call is made, so preferences exist for 25 but no widget is bound to it. The
		// service must notice this and stop the timer by itself. 25 is not in widgets, so
		// stopTimers sends it no stop.
		configured(25, "GB", "EGLL", R.id.btn_celsius, R.id.btn_english);
		app.startService(serviceIntent(25));
		home.runServices();
		assertTrue(home.await(() -> home.logged("Timer Stopped for ID=25")));
		assertTrue(home.logged("no widget found with ID=25"));
	}

	@Test
	public void destroyedServiceStopsItsTimers() throws Exception {
		// This builds its own service instance outside Launcher, so a single start followed by
		// destroy must be enough to stop timer 28.
		Robolectric.buildService(WeatherUpdateService.class, serviceIntent(28)).create().startCommand(0, 1).destroy();
		assertTrue(home.logged("Timer Stopped for ID=28"));
	}

	@Test
	public void stopRequestWinsOverCheck() throws Exception {
		app.startService(serviceIntent(26));
		// Both flags ride on one intent; stop must be handled and the check must never even be
		// logged.
		app.startService(serviceIntent(26).putExtra(WeatherUpdateService.EXTRA_FLAG_REQUEST_STOP, 1).putExtra(WeatherUpdateService.EXTRA_FLAG_REQUEST_CHECK, 1));
		home.runServices();
		assertTrue(home.logged("Timer Stopped for ID=26"));
		assertFalse(home.logged("Got flag EXTRA_FLAG_REQUEST_CHECK"));
	}

	@Test
	public void checkLeavesExistingUpdaterAlone() throws Exception {
		// Added by hand, since no place call does it, so that stopTimers stops this timer after
		// the test.
		widgets.add(27);
		app.startService(serviceIntent(27));
		app.startService(serviceIntent(27).putExtra(WeatherUpdateService.EXTRA_FLAG_REQUEST_CHECK, 1));
		home.runServices();
		// A check for an id that already has an updater must not create a second one: exactly one
		// creation line and no stop.
		assertEquals(1, home.count("creating new object UpdateWeather for widgetId=27"));
		assertFalse(home.logged("Timer Stopped for ID=27"));
	}
}
