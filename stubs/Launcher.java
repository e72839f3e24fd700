/*
 * Part of the home-screen stand-in (HomeScreen runs it; the tests use it too): what a launcher and
 * Android do for a widget under Robolectric. It binds a widget id with the provider info that the
 * receiver's manifest meta-data names, hands updates and removal to the provider that owns the
 * widget, opens the configure activity, and runs the started service intents on one instance of
 * their service.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

public class Launcher {

	static final String ANDROID = "http://schemas.android.com/apk/res/android";
	public final Context app = RuntimeEnvironment.getApplication();
	public final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	final Map<String, ServiceController<?>> services = new HashMap<>();
	int startId;
	int printed;

	/** Binds the widget id to the provider, with the info that its manifest meta-data names. */
	public AppWidgetProviderInfo place(int widgetId, String provider) throws Exception {
		ComponentName component = new ComponentName(app, provider);
		ActivityInfo receiver = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
		XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		while (xml.next() != XmlResourceParser.START_TAG) { }
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = component;
		// Only initialLayout and configure are read. Sizes and the update period stay at their
		// defaults, so no timed updates come from Android here.
		info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
		// A provider whose info has no configure attribute throws here, because ComponentName
		// refuses a null class name; Android accepts such a provider.
		info.configure = new ComponentName(app, xml.getAttributeValue(ANDROID, "configure"));
		shadowOf(manager).addBoundWidget(widgetId, info);
		return info;
	}

	/** Opens the configure activity that the provider info names, as a launcher does. */
	@SuppressWarnings("unchecked")
	public ActivityController<Activity> configure(AppWidgetProviderInfo info, int widgetId) throws Exception {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		ActivityController<Activity> screen = Robolectric.buildActivity((Class<Activity>) Class.forName(info.configure.getClassName()), intent).setup();
		idle();
		return screen;
	}

	/** Android hands a widget's update (ids) and removal (one id) to the provider that owns it. */
	public void broadcast(AppWidgetProviderInfo info, String action, int widgetId) throws Exception {
		deliver(info, new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId})
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
	}

	public void deliver(AppWidgetProviderInfo info, Intent intent) throws Exception {
		AppWidgetProvider receiver = (AppWidgetProvider) Class.forName(info.provider.getClassName()).getDeclaredConstructor().newInstance();
		receiver.onReceive(app, intent.setComponent(info.provider));
	}

	/** Runs each started service intent on the one instance of its service, as Android does. */
	@SuppressWarnings("unchecked")
	public void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf((android.app.Application) app).getNextStartedService()) != null) {
			String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			ServiceController<?> service = services.get(name);
			// An instance stays in the map even after stopSelf, so later intents reach the same
			// object and onDestroy never runs. Android would destroy a stopped service and create
			// a new one.
			if (service == null) services.put(name, service = Robolectric.buildService((Class<Service>) Class.forName(name)).create());
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Idles the main looper until the condition holds, for 20 s at most. */
	public boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	public boolean logged(String text) {
		return count(text) > 0;
	}

	/** How many of the app's Log lines hold the text. */
	public long count(String text) {
		return ShadowLog.getLogsForTag("DigiStation").stream().filter(line -> line.msg.contains(text)).count();
	}

	/** Prints the app's Log lines that came since the last call. */
	public void log() {
		List<LogItem> lines = ShadowLog.getLogsForTag("DigiStation");
		for (; printed < lines.size(); printed++) System.out.println("DigiStation: " + lines.get(printed).msg);
	}

	/** The name of the drawable that an ImageView of the widget shows. */
	public String picture(int widgetId, String view) {
		ImageView image = (ImageView) view(widgetId, view);
		int res = image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
		return res == 0 ? "none" : app.getResources().getResourceEntryName(res);
	}

	public View view(int widgetId, String view) {
		return shadowOf(manager).getViewFor(widgetId).findViewById(id(view));
	}

	public int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/** Picks the entry of that name, as a user does; the list's last name ends in a line break. */
	public static void pick(Spinner list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().trim().equals(name)) list.setSelection(i);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
