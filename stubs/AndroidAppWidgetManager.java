/*
 * Part of the home-screen stand-in, for it and the tests: Robolectric drops a partial widget
 * update, which a home screen applies to the widget it shows, once it has had a full one. This
 * shadow applies it so.
 */
package stubs;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class AndroidAppWidgetManager extends ShadowAppWidgetManager {

	@Implementation
	protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
		View widget = getViewFor(appWidgetId);
		if (widget != null) views.reapply(RuntimeEnvironment.getApplication(), widget);
	}
}
