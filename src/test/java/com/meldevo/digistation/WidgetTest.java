/*
 * Checks both widget providers the way Android drives them: update broadcasts, removal, and taps
 * that arrive as a bare intent carrying only the widget id. Before a reading, behaviour depends on
 * the settings that configured writes. After one, it depends on the stored reading keys, which
 * stored can write directly with a chosen age. Tap summaries come from the latest Robolectric
 * toast. Started services and activities are read from the application's shadow.
 */
package com.meldevo.digistation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.Launcher;

public class WidgetTest extends LauncherTests {

	@Test
	public void smallWidgetUpdateStartsServiceOnceConfigured() throws Exception {
		AppWidgetProviderInfo info = place(10, DigiStation.class);
		home.broadcast(info, AppWidgetManager.ACTION_APPWIDGET_UPDATE, 10);
		// Before any settings are saved, an update must start no service.
		assertNull(nextService());

		configured(10, "GB", "EGLL", R.id.btn_fahrenheit, R.id.btn_english);
		home.broadcast(info, AppWidgetManager.ACTION_APPWIDGET_UPDATE, 10);
		Intent service = nextService();
		assertEquals(10, service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertFalse(service.getBooleanExtra(WeatherUpdateService.EXTRA_FLAG_IS_LARGE, true));
		assertEquals(View.VISIBLE, home.view(10, "fahrenheit_overlay_view").getVisibility());
	}

	@Test
	public void largeWidgetUpdateStartsService() throws Exception {
		AppWidgetProviderInfo info = place(11, DigiStationLarge.class);
		configured(11, "GB", "EGLL", R.id.btn_celsius, R.id.btn_english);
		home.broadcast(info, AppWidgetManager.ACTION_APPWIDGET_UPDATE, 11);
		assertTrue(nextService().getBooleanExtra(WeatherUpdateService.EXTRA_FLAG_IS_LARGE, false));
		// Celsius hides the Fahrenheit mark, and the link area anm_view exists only in the large
		// layout.
		assertEquals(View.INVISIBLE, home.view(11, "fahrenheit_overlay_view").getVisibility());
		assertNotNull(home.view(11, "anm_view"));
	}

	@Test
	public void tapShowsSummaryAndAsksForCheck() throws Exception {
		read(12, DigiStation.class, "RO", "Buc Centru", R.id.btn_celsius);
		// The drawable is kept so the test can tell that the tap redrew the needle as a new
		// object.
		Drawable needle = ((ImageView) home.view(12, "needle_main_view")).getDrawable();
		home.view(12, "scale_view").performClick();
		Launcher.idle();
		// The age line follows from the epoch the server sends, which is now minus the age column
		// of the station's row.
		assertEquals("Bucuresti Centru: Sunny sky\nPressure: 752.5 mmHg\nTemperature: 21.5 \u00b0C\nHumidity: 48.0%\nUpdated 10 minutes ago",
				ShadowToast.getTextOfLatestToast());
		// The tap copies the current pressure into currentManPres-<id>.
		assertEquals(752.5f, prefs.getFloat("currentManPres-12", 0), 0);
		assertNotSame(needle, ((ImageView) home.view(12, "needle_main_view")).getDrawable());
		// A tap also asks the service for a check, through REQUEST_CHECK set to 1.
		assertEquals(1, nextService().getIntExtra(WeatherUpdateService.EXTRA_FLAG_REQUEST_CHECK, 0));

		// The AndroidAppWidgetManager shadow applies a partial update only to the view shown at
		// that moment. The icon and the click handler must therefore come from a full update to
		// survive this rebuild.
		shadowOf(home.manager).reconstructWidgetViewAsIfPhoneWasRotated(12);
		assertEquals("icon_1", home.picture(12, "icon_view"));
		// performClick returns true only when a click listener is set.
		assertTrue(home.view(12, "scale_view").performClick());
	}

	@Test
	public void largeWidgetTapsOnDialAndLinkArea() throws Exception {
		read(13, DigiStationLarge.class, "GB", "EGLL", R.id.btn_celsius);
		home.view(13, "scale_view").performClick();
		Launcher.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("London Heathrow: Scattered"));
		// On the large widget a tap on the dial shows the summary but opens no browser.
		assertNull(shadowOf((Application) app).getNextStartedActivity());

		home.view(13, "anm_view").performClick();
		Launcher.idle();
		Intent browser = shadowOf((Application) app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The language and ICAO markers in the stored link template are expected to be filled in
		// with EN and EGLL.
		assertEquals("http://weather.example/link/EN/EGLL", browser.getData().toString());
	}

	@Test
	public void removedWidgetStopsItsTimer() throws Exception {
		AppWidgetProviderInfo info = start(14, DigiStationLarge.class, "GB", "EGLL", R.id.btn_celsius);
		home.broadcast(info, AppWidgetManager.ACTION_APPWIDGET_DELETED, 14);
		home.runServices();
		assertTrue(home.logged("Timer Stopped for ID=14"));
	}

	@Test
	public void tapBeforeReadingShowsNothing() throws Exception {
		AppWidgetProviderInfo info = place(15, DigiStation.class);
		configured(15, "GB", "EGLL", R.id.btn_celsius, R.id.btn_english);
		// No reading is stored yet, so no toast appears, but the check is still requested.
		tap(info, 15);
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(1, nextService().getIntExtra(WeatherUpdateService.EXTRA_FLAG_REQUEST_CHECK, 0));
	}

	@Test
	public void tapSummaryInRomanian() throws Exception {
		AppWidgetProviderInfo info = place(16, DigiStation.class);
		configured(16, "RO", "Cluj-Napoca", R.id.btn_celsius, R.id.btn_romanian);
		// An age of 3725 s is 3600 + 120 + 5, which reads as "one hour and 2 minutes" with the 5
		// seconds dropped.
		stored(16, "13", 3725);
		tap(info, 16);
		assertEquals("Cluj-Napoca: Ploaie intens\u0103\nPresiune: 705.0 mmHg\nTemperatur\u0103: 20.0 \u00b0C\nUmiditate: 70.0%\n"
				+ "Actualizat acum o or\u0103 \u0219i 2 minute", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapSummaryInFahrenheit() throws Exception {
		AppWidgetProviderInfo info = place(17, DigiStationLarge.class);
		configured(17, "RO", "Cluj-Napoca", R.id.btn_fahrenheit, R.id.btn_english);
		// The icon may be stored as a file name ending in .png. At 20 °C the Fahrenheit summary
		// shows 20 × 9 / 5 + 32 = 68.0.
		stored(17, "n_1cloud_norain.png", 3725);
		tap(info, 17);
		assertEquals("Cluj-Napoca: Few clouds at night\nPressure: 705.0 mmHg\nTemperature: 68.0 \u00b0F\nHumidity: 70.0%\n"
				+ "Updated one hour and 2 minutes ago", ShadowToast.getTextOfLatestToast());
	}

	/** A click as the widget sends it: no action, the widget id. */
	void tap(AppWidgetProviderInfo info, int widgetId) throws Exception {
		// With no action set, the provider sees neither an update nor a delete, only the id, the
		// same as the click intent the widget sends.
		home.deliver(info, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
	}

	/** A full reading as UpdateWeather stores it, taken the given seconds ago. */
	void stored(int widgetId, String icon, long age) {
		// Pressure 705, temperature 20 and humidity 70 are fixed. The time is stored as whole
		// epoch seconds in a string, like the service's currentUpd key, so age sets the summary's
		// age to the second.
		prefs.edit().putFloat("currentPres-" + widgetId, 705f).putFloat("currentTemp-" + widgetId, 20f).putFloat("currentHumid-" + widgetId, 70f)
				.putString("currentIcon-" + widgetId, icon).putString("currentLoc-" + widgetId, "Cluj-Napoca")
				.putString("currentUpd-" + widgetId, Long.toString(System.currentTimeMillis() / 1000 - age)).commit();
	}
}
