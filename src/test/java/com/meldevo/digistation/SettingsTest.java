/*
 * Drives the DigiSettings configure screen the way a launcher opens it for a new widget, and
 * checks what the screen stores and returns. Each test places a widget with its own id and opens
 * the screen through Launcher.configure. It then works the spinners and buttons, or hands the
 * screen search and view intents. Results are read back from the per-widget preference keys ending
 * in the id, from lastCC and lastICAO, from the activity result, from the service intent the
 * screen starts and from the widget view the launcher holds.
 */
package com.meldevo.digistation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.Launcher;

public class SettingsTest extends LauncherTests {

	@Test
	public void newWidgetIsConfiguredAndSaved() throws Exception {
		DigiSettings settings = (DigiSettings) home.configure(place(1, DigiStation.class), 1).get();
		// Three countries are expected as soon as configure returns; configure has already idled
		// the main looper once.
		assertEquals(3, ((Spinner) settings.findViewById(R.id.lst_country)).getCount());
		// The city list starts on Romania's stations (see searchWithoutMatchKeepsSelection), so
		// the country is picked first. pick idles afterwards, so the cities of the new country are
		// in place before Manchester is looked for.
		Launcher.pick((Spinner) settings.findViewById(R.id.lst_country), "United Kingdom");
		Launcher.pick((Spinner) settings.findViewById(R.id.lst_city), "Manchester");
		settings.findViewById(R.id.btn_fahrenheit).performClick();
		settings.findViewById(R.id.btn_save).performClick();

		assertEquals("GB", prefs.getString("currentCC-1", null));
		assertEquals("EGCC", prefs.getString("currentICAO-1", null));
		assertEquals(R.id.btn_fahrenheit, prefs.getInt("choiceUnit-1", 0));
		assertEquals(R.id.btn_english, prefs.getInt("choiceLanguage-1", 0));
		// Besides the per-widget keys, saving writes lastCC and lastICAO;
		// lastSavedStationIsPreselected reads that pair back for the next widget.
		assertEquals("GB", prefs.getString("lastCC", null));
		assertEquals("EGCC", prefs.getString("lastICAO", null));
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// The result carries the widget id back, as a launcher expects from a configure activity
		// before it keeps the widget.
		assertEquals(1, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		Intent service = nextService();
		assertEquals(WeatherUpdateService.class.getName(), service.getComponent().getClassName());
		assertFalse(service.getBooleanExtra(WeatherUpdateService.EXTRA_FLAG_IS_LARGE, true));
		// The Fahrenheit mark is read from the widget view that the launcher holds, so saving must
		// also have updated the widget itself, not only the preferences.
		assertEquals(View.VISIBLE, home.view(1, "fahrenheit_overlay_view").getVisibility());
	}

	@Test
	public void lastSavedStationIsPreselected() throws Exception {
		// The pair is written before the screen opens, because the screen reads it when it starts.
		prefs.edit().putString("lastCC", "DE").putString("lastICAO", "EDDM").commit();
		DigiSettings settings = (DigiSettings) home.configure(place(2, DigiStation.class), 2).get();
		assertEquals("Germany", selected(settings, R.id.lst_country));
		assertEquals("Munich", selected(settings, R.id.lst_city));
	}

	@Test
	public void romanianRetitlesTheScreen() throws Exception {
		DigiSettings settings = (DigiSettings) home.configure(place(3, DigiStation.class), 3).get();
		settings.findViewById(R.id.btn_romanian).performClick();
		assertEquals("\u021aara", ((TextView) settings.findViewById(R.id.txt_country)).getText().toString());
		assertEquals("Salveaz\u0103", ((TextView) settings.findViewById(R.id.btn_save)).getText().toString());
		assertEquals(R.id.btn_romanian, settings.choiceLanguage);
	}

	@Test
	public void leavingWithoutSaveCancels() throws Exception {
		ActivityController<Activity> screen = home.configure(place(4, DigiStation.class), 4);
		// Leaving through pause, stop and destroy without a save must leave RESULT_CANCELED and
		// write no currentCC-4 key.
		screen.pause().stop().destroy();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
		assertFalse(prefs.contains("currentCC-4"));

		// Opened with no EXTRA_APPWIDGET_ID at all, the screen is expected to finish straight away
		// with RESULT_CANCELED.
		Activity withoutId = Robolectric.buildActivity(DigiSettings.class).setup().get();
		assertTrue(withoutId.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutId).getResultCode());
	}

	@Test
	public void saveOnLargeWidgetGoesToLargeProvider() throws Exception {
		DigiSettings settings = (DigiSettings) home.configure(place(5, DigiStationLarge.class), 5).get();
		settings.findViewById(R.id.btn_save).performClick();
		assertTrue(nextService().getBooleanExtra(WeatherUpdateService.EXTRA_FLAG_IS_LARGE, false));
		assertNotNull(home.view(5, "anm_view"));
	}

	@Test
	public void searchSelectsFirstMatch() throws Exception {
		ActivityController<Activity> screen = home.configure(place(6, DigiStation.class), 6);
		screen.get().findViewById(R.id.btn_search).performClick();
		// newIntent hands the query to the screen that is already open. The weather server matches
		// "ch" case-insensitively inside the ICAO code or the station name, so Munich fits as well
		// as Manchester, and the test expects Manchester to be the one taken.
		screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ch"));
		// Idling lets the search reply and the spinner changes it triggers run before the
		// selection is read.
		Launcher.idle();
		assertEquals("United Kingdom", selected(screen.get(), R.id.lst_country));
		assertEquals("Manchester", selected(screen.get(), R.id.lst_city));
		assertEquals("EGCC", ((DigiSettings) screen.get()).current_ICAO);
	}

	@Test
	public void searchWithoutMatchKeepsSelection() throws Exception {
		ActivityController<Activity> screen = home.configure(place(7, DigiStation.class), 7);
		// No match leaves the screen on its starting country and station, which are Romania and
		// Bucuresti Centru. Here the search button is never clicked, so the intent alone must be
		// handled.
		screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nowhere"));
		Launcher.idle();
		assertEquals("RO", ((DigiSettings) screen.get()).current_CC);
		assertEquals("Bucuresti Centru", selected(screen.get(), R.id.lst_city));
	}

	@Test
	public void suggestionSelectsCountryAndStation() throws Exception {
		ActivityController<Activity> screen = home.configure(place(8, DigiStation.class), 8);
		// A suggestion arrives as country code and ICAO code joined by '#', the same separator the
		// weather server uses in its list replies.
		screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("DE#EDDM")));
		Launcher.idle();
		assertEquals("Germany", selected(screen.get(), R.id.lst_country));
		assertEquals("Munich", selected(screen.get(), R.id.lst_city));
	}

	static String selected(Activity settings, int list) {
		// trim is needed because the last name in a list ends in a line break (see Launcher.pick).
		return ((Spinner) settings.findViewById(list)).getSelectedItem().toString().trim();
	}
}
