/*
 * Base class for the widget tests. Each test gets one Launcher, the Robolectric application it
 * holds, that application's default preferences, and the list of widget ids the test placed. The
 * helpers build on one another in order: place binds a widget, configured writes its settings,
 * start also broadcasts an update and runs the service, and read waits for the first stored
 * reading. The weather server is started before each test. After each test, every id in widgets
 * gets a stop request through the service.
 */
package com.meldevo.digistation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.AndroidAppWidgetManager;
import stubs.AndroidPendingIntent;
import stubs.Launcher;
import stubs.WeatherServer;

/** Runs the app under the home-screen stand-in, against the weather server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidPendingIntent.class, AndroidAppWidgetManager.class})
public abstract class LauncherTests {

	final Launcher home = new Launcher();
	final Context app = home.app;
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	// Only ids added here get a stop request in stopTimers, so a test that starts the service for
	// an id without place must add the id itself (see WeatherTest's
	// checkLeavesExistingUpdaterAlone).
	final List<Integer> widgets = new ArrayList<Integer>();

	@Before
	public void startWeatherServer() throws Exception {
		WeatherServer.start();
	}

	/** Stops, through the service, the timers that the test started. */
	@After
	public void stopTimers() throws Exception {
		// The stop flag rides on the normal start intent for that widget id, and runServices then
		// delivers every queued intent to the one service instance that Launcher keeps.
		for (int widgetId : widgets) app.startService(serviceIntent(widgetId).putExtra(WeatherUpdateService.EXTRA_FLAG_REQUEST_STOP, 1));
		home.runServices();
	}

	/** The next service intent that the app started, or null. */
	Intent nextService() {
		return shadowOf((Application) app).getNextStartedService();
	}

	Intent serviceIntent(int widgetId) {
		return new Intent(app, WeatherUpdateService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	}

	AppWidgetProviderInfo place(int widgetId, Class<?> provider) throws Exception {
		widgets.add(widgetId);
		return home.place(widgetId, provider.getName());
	}

	/** The keys that DigiSettings saves for a widget. */
	void configured(int widgetId, String cc, String icao, int unit, int language) {
		prefs.edit().putString("currentCC-" + widgetId, cc).putString("currentICAO-" + widgetId, icao)
				.putInt("choiceUnit-" + widgetId, unit).putInt("choiceLanguage-" + widgetId, language).commit();
	}

	/** Places and configures a widget, updates it and runs the service that the update starts. */
	AppWidgetProviderInfo start(int widgetId, Class<?> provider, String cc, String icao, int unit) throws Exception {
		AppWidgetProviderInfo info = place(widgetId, provider);
		// start always saves the English choice, so tests that need Romanian call configured
		// themselves.
		configured(widgetId, cc, icao, unit, R.id.btn_english);
		// The broadcast only queues the service intent with the application shadow; runServices is
		// what hands it to the service.
		home.broadcast(info, AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetId);
		home.runServices();
		return info;
	}

	/** Starts a widget and waits for its first reading from the service. */
	void read(int widgetId, Class<?> provider, String cc, String icao, int unit) throws Exception {
		start(widgetId, provider, cc, icao, unit);
		// The tests treat the currentUpd-<id> key as the sign of a stored reading. await idles the
		// main looper for at most 20 s and its result is ignored here, so a reading that never
		// comes shows up as failing assertions afterwards, not as an error from read.
		home.await(() -> prefs.contains("currentUpd-" + widgetId));
	}
}
