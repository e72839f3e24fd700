/*
 * Drives the large widget in the same way as DigiStation, but uses the large layout and sets the
 * service's large flag to true. Per-widget state comes from default shared preferences under keys
 * ending in the widget ID, as written by DigiSettings. Intents without an action are split in two.
 * Those carrying EXTRA_FLAG_IS_CLICK_ANM open a browser on a URL built from the widget's saved URL
 * template. All others run setManNeedle on an UpdateWeather and then send a check request to the
 * service. Deleting widgets sends one stop request per ID.
 */
package com.meldevo.digistation;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class DigiStationLarge extends AppWidgetProvider {
    /**
     * Name of the boolean extra that marks a click as a browser-open request. An intent without it
     * is handled as an ordinary widget click.
     */
    private static String EXTRA_FLAG_IS_CLICK_ANM       = "extra_flag_is_click_anm";
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiStationLarge: Widgets updated");
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        
        for (int i=0; i<N; i++) {
        	int appWidgetId = appWidgetIds[i];
            // Widgets whose location has not been saved yet are skipped. DigiSettings triggers the
            // first update after saving.
            String currentCC = sharedPref.getString("currentCC-" + appWidgetId, null);
            String currentICAO = sharedPref.getString("currentICAO-" + appWidgetId, null);
        	if (currentCC != null && currentICAO != null) {
        		updateAppWidget(context, appWidgetManager, appWidgetId);
        	}
        }
    }

    /**
     * Static so DigiSettings can call it when the widget's initial layout is the large one.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiStationLarge: updateAppWidget ID=" + appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_large);
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing unit key counts as Celsius and hides the overlay. Any other stored ID makes it
        // visible.
        int selUnit = sharedPref.getInt("choiceUnit-" + appWidgetId, R.id.btn_celsius);
        
        if (selUnit == R.id.btn_celsius) {
        	views.setViewVisibility(R.id.fahrenheit_overlay_view, View.INVISIBLE);
        } else {
        	views.setViewVisibility(R.id.fahrenheit_overlay_view, View.VISIBLE);
        }        
        
        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
        
        Intent intent = new Intent(context, WeatherUpdateService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // A large flag of true tells the service that this widget uses the large layout.
        intent.putExtra(WeatherUpdateService.EXTRA_FLAG_IS_LARGE, true);
        context.startService(intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiStationLarge: Widget deleted");
    	
        // When the user deletes the widget, ask the update service to stop handling it.
        for (int i=0; i<appWidgetIds.length; i++) {
            Intent intent = new Intent(context, WeatherUpdateService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Each removed ID gets its own service intent with a stop flag of 1.
            intent.putExtra(WeatherUpdateService.EXTRA_FLAG_REQUEST_STOP, 1);
            context.startService(intent);
			
        }
    }

    @Override
    public void onDisabled(Context context) {
    	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiStationLarge: Widget disabled");
    }

    @Override
    public void onEnabled(Context context) {
    	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiStationLarge: Widget enabled");
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {

        // intents without an action are clicks on the widget
        if (intent.getAction() == null) {
        	Bundle extras = intent.getExtras();
			if (extras != null) {
				// If the extra is missing, INVALID_APPWIDGET_ID flows on into the browser URL
				// lookup or into the update requests.
				int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				
                boolean isClickAnm = extras.getBoolean(EXTRA_FLAG_IS_CLICK_ANM, false);
                if (isClickAnm) {
                	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiStationLarge: opening URL - we have a click on ANM in widget " + appWidgetId);
                	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);	                	
                	// Fixed defaults stand in for the URL and ICAO when no per-widget value is
                	// stored.
                	String url = sharedPref.getString("currentURL-" + appWidgetId, "http://vremea.meteoromania.ro/mobile");
                	int choiceLanguage = sharedPref.getInt("choiceLanguage-" + appWidgetId, R.id.btn_english);
                	// The language placeholder becomes EN only for the English button ID; any
                	// other stored choice gives RO. For example, with English selected and ICAO
                	// "ABCD", "x=%lang%&y=%icao" becomes "x=EN&y=ABCD".
                	if (choiceLanguage == R.id.btn_english) {
                		url = url.replace("%lang%", "EN");
                	} else {
                		url = url.replace("%lang%", "RO");
                	}
                	url = url.replace("%icao", sharedPref.getString("currentICAO-" + appWidgetId, "Buc Centru"));
                	Log.v("DigiStation", "DigiStationLarge: opening URL: " + url);
                	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                	// A broadcast receiver has no activity task, so starting an activity from here
                	// needs FLAG_ACTIVITY_NEW_TASK.
                	browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	context.startActivity(browserIntent);
                } else {
					if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiStationLarge: updating needle - we have a click on widget " + appWidgetId);
					
					UpdateWeather uw = new UpdateWeather(appWidgetId, true, context, false);
					uw.setManNeedle();
					
	                Intent i = new Intent(context, WeatherUpdateService.class);
	                i.putExtra(WeatherUpdateService.EXTRA_FLAG_IS_LARGE, true);
	                // A check flag of 1 with the large flag true identifies this as a large-widget
	                // request for the clicked ID.
	                i.putExtra(WeatherUpdateService.EXTRA_FLAG_REQUEST_CHECK, 1);
	                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	                context.startService(i);	                	
                }						
			}
        } else {
        	// Actions such as widget updates and deletions are handed to the base class, which
        	// routes them to the callbacks above.
        	super.onReceive(context, intent);
        }
    }       
    
}
