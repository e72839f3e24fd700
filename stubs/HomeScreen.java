/*
 * Stand-in for the home screen, which these machines lack. Under Robolectric it places one widget,
 * opens the settings screen that the widget's provider info names, saves the choices, runs the
 * services that the app starts, shows what the widget draws, taps it and removes it, as a launcher
 * and Android would. Choices: -Dsize=small|large -Dcountry=NAME -Dstation=NAME -Dsearch=TEXT
 * -Dunit=C|F -Dlang=en|ro. Run by the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidPendingIntent.class)
public class HomeScreen {

	static final String ANDROID = "http://schemas.android.com/apk/res/android";
	final Context app = RuntimeEnvironment.getApplication();
	final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	final Map<String, ServiceController<?>> services = new HashMap<>();
	int startId;
	int printed;

	@Test
	public void run() throws Exception {
		WeatherServer.start();
		String provider = "com.meldevo.digistation." + (System.getProperty("size", "small").equals("large") ? "DigiStationLarge" : "DigiStation");

		// 1. place the widget: its provider info comes from the receiver's meta-data in the manifest
		AppWidgetProviderInfo info = providerInfo(new ComponentName(app, provider));
		int widgetId = 1;
		shadowOf(manager).addBoundWidget(widgetId, info);
		broadcast(info, AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetId);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		@SuppressWarnings("unchecked")
		ActivityController<Activity> screen = Robolectric.buildActivity((Class<Activity>) Class.forName(info.configure.getClassName()), configure).setup();
		Activity settings = screen.get();
		idle();

		// 2. choose on the settings screen and save
		String search = System.getProperty("search");
		if (search != null) {
			settings.findViewById(id("btn_search")).performClick();
			screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, search));
			idle();
		} else {
			pick((Spinner) settings.findViewById(id("lst_country")), System.getProperty("country", "Romania"));
			pick((Spinner) settings.findViewById(id("lst_city")), System.getProperty("station", "Bucuresti Centru"));
		}
		settings.findViewById(id(System.getProperty("unit", "C").equals("F") ? "btn_fahrenheit" : "btn_celsius")).performClick();
		settings.findViewById(id(System.getProperty("lang", "en").equals("ro") ? "btn_romanian" : "btn_english")).performClick();
		settings.findViewById(id("btn_save")).performClick();
		log();
		System.out.println("HomeScreen: settings result " + (shadowOf(settings).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));

		// 3. run the services that the app started and wait for the first reading
		runServices();
		long end = System.currentTimeMillis() + 20000;
		while (!PreferenceManager.getDefaultSharedPreferences(app).contains("currentUpd-" + widgetId) && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(100);
		}
		log();
		View widget = shadowOf(manager).getViewFor(widgetId);
		System.out.println("HomeScreen: scale " + picture(widget, "scale_view") + ", icon " + picture(widget, "icon_view")
				+ ", \u00b0F mark " + (widget.findViewById(id("fahrenheit_overlay_view")).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

		// 4. tap the dial, and the link area of a large widget
		widget.findViewById(id("scale_view")).performClick();
		idle();
		log();
		System.out.println("HomeScreen: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		runServices();
		View link = widget.findViewById(id("anm_view"));
		if (link != null) {
			link.performClick();
			idle();
			Intent browser = shadowOf((android.app.Application) app).getNextStartedActivity();
			log();
			System.out.println("HomeScreen: browser opens " + (browser == null ? null : browser.getData()));
		}

		// 5. remove the widget
		broadcast(info, AppWidgetManager.ACTION_APPWIDGET_DELETED, widgetId);
		runServices();
		log();
	}

	/** Prints the app's Log lines that came since the last call. */
	void log() {
		List<LogItem> lines = ShadowLog.getLogsForTag("DigiStation");
		for (; printed < lines.size(); printed++) System.out.println("DigiStation: " + lines.get(printed).msg);
	}

	AppWidgetProviderInfo providerInfo(ComponentName component) throws Exception {
		ActivityInfo receiver = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
		XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		while (xml.next() != XmlResourceParser.START_TAG) { }
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = component;
		info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
		info.configure = new ComponentName(app, xml.getAttributeValue(ANDROID, "configure"));
		return info;
	}

	/** Android hands a widget's update (ids) and removal (one id) to the provider that owns it. */
	void broadcast(AppWidgetProviderInfo info, String action, int widgetId) throws Exception {
		AppWidgetProvider receiver = (AppWidgetProvider) Class.forName(info.provider.getClassName()).getDeclaredConstructor().newInstance();
		receiver.onReceive(app, new Intent(action).setComponent(info.provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId})
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
	}

	/** Runs each started service intent on the one instance of its service, as Android does. */
	@SuppressWarnings("unchecked")
	void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf((android.app.Application) app).getNextStartedService()) != null) {
			String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			ServiceController<?> service = services.get(name);
			if (service == null) services.put(name, service = Robolectric.buildService((Class<Service>) Class.forName(name)).create());
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	void pick(Spinner list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().trim().equals(name)) list.setSelection(i);
		idle();
	}

	String picture(View widget, String view) {
		int res = shadowOf(((ImageView) widget.findViewById(id(view))).getDrawable()).getCreatedFromResId();
		return res == 0 ? "none" : app.getResources().getResourceEntryName(res);
	}

	int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
