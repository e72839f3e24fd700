/*
 * Stand-in for the home screen, which these machines lack. Under Robolectric it places one widget,
 * opens the settings screen that the widget's provider info names, saves the choices, runs the
 * services that the app starts, shows what the widget draws, taps it and removes it, as a launcher
 * and Android would (see Launcher). Choices: -Dsize=small|large -Dcountry=NAME -Dstation=NAME
 * -Dsearch=TEXT -Dunit=C|F -Dlang=en|ro. Run by the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidPendingIntent.class, AndroidAppWidgetManager.class})
public class HomeScreen {

	final Launcher home = new Launcher();

	@Test
	public void run() throws Exception {
		WeatherServer.start();
		String provider = "com.meldevo.digistation." + (System.getProperty("size", "small").equals("large") ? "DigiStationLarge" : "DigiStation");

		// 1. place the widget and open its settings screen
		int widgetId = 1;
		AppWidgetProviderInfo info = home.place(widgetId, provider);
		home.broadcast(info, AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetId);
		ActivityController<Activity> screen = home.configure(info, widgetId);
		Activity settings = screen.get();

		// 2. choose on the settings screen and save
		String search = System.getProperty("search");
		if (search != null) {
			settings.findViewById(home.id("btn_search")).performClick();
			screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, search));
			Launcher.idle();
		} else {
			Launcher.pick((Spinner) settings.findViewById(home.id("lst_country")), System.getProperty("country", "Romania"));
			Launcher.pick((Spinner) settings.findViewById(home.id("lst_city")), System.getProperty("station", "Bucuresti Centru"));
		}
		settings.findViewById(home.id(System.getProperty("unit", "C").equals("F") ? "btn_fahrenheit" : "btn_celsius")).performClick();
		settings.findViewById(home.id(System.getProperty("lang", "en").equals("ro") ? "btn_romanian" : "btn_english")).performClick();
		settings.findViewById(home.id("btn_save")).performClick();
		home.log();
		// A launcher removes the widget when the result is RESULT_CANCELED; here the result is
		// only printed and the run goes on.
		System.out.println("HomeScreen: settings result " + (shadowOf(settings).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));

		// 3. run the services that the app started and wait for the first reading
		home.runServices();
		home.await(() -> PreferenceManager.getDefaultSharedPreferences(home.app).contains("currentUpd-" + widgetId));
		home.log();
		System.out.println("HomeScreen: scale " + home.picture(widgetId, "scale_view") + ", icon " + home.picture(widgetId, "icon_view")
				+ ", \u00b0F mark " + (home.view(widgetId, "fahrenheit_overlay_view").getVisibility() == View.VISIBLE ? "shown" : "hidden"));

		// 4. tap the dial, and the link area of a large widget
		home.view(widgetId, "scale_view").performClick();
		Launcher.idle();
		home.log();
		System.out.println("HomeScreen: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		home.runServices();
		View link = home.view(widgetId, "anm_view");
		if (link != null) {
			link.performClick();
			Launcher.idle();
			home.log();
			Intent browser = shadowOf((android.app.Application) home.app).getNextStartedActivity();
			System.out.println("HomeScreen: browser opens " + (browser == null ? null : browser.getData()));
		}

		// 5. remove the widget
		home.broadcast(info, AppWidgetManager.ACTION_APPWIDGET_DELETED, widgetId);
		// Only the delete broadcast is sent. Android would also send ACTION_APPWIDGET_DISABLED for
		// a last instance, and here the id stays bound in the manager.
		home.runServices();
		home.log();
	}
}
