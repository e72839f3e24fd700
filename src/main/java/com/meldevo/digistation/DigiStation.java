/*
 * Drives the small widget. For each widget whose location has been saved, it shows or hides the
 * Fahrenheit overlay according to that widget's saved unit and starts WeatherUpdateService with
 * the large flag false. Per-widget state is read from default shared preferences under keys ending
 * in the widget ID, as written by DigiSettings. Deleting widgets sends a stop request to the
 * service for each ID. An intent without an action runs setManNeedle on an UpdateWeather for that
 * widget and then sends a check request to the service.
 */
package com.meldevo.digistation;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Provider for the small {@link DigiStation DigiStation} AppWidget.
 */
public class DigiStation extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiStation: Widget updated");
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);        
        
        for (int i=0; i<N; i++) {
        	int appWidgetId = appWidgetIds[i];
            // Widgets with no saved country or city code are skipped. DigiSettings calls
            // updateAppWidget itself once saving is done.
            String currentCC = sharedPref.getString("currentCC-" + appWidgetId, null);
            String currentICAO = sharedPref.getString("currentICAO-" + appWidgetId, null);
        	if (currentCC != null && currentICAO != null) {
        		updateAppWidget(context, appWidgetManager, appWidgetId);
        	}
        }
    }

    /**
     * Static so DigiSettings can call it directly after saving.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {     	
    	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiStation: updating widget ID=" + appWidgetId);
    	
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // When the key is missing it defaults to Celsius, which hides the overlay. Any other
        // stored ID shows it.
        int selUnit = sharedPref.getInt("choiceUnit-" + appWidgetId, R.id.btn_celsius);
                
        if (selUnit == R.id.btn_celsius) {
        	views.setViewVisibility(R.id.fahrenheit_overlay_view, View.INVISIBLE);
        } else {
        	views.setViewVisibility(R.id.fahrenheit_overlay_view, View.VISIBLE);
        }
        
        // The overlay state is pushed to the host before the service is started.
        appWidgetManager.updateAppWidget(appWidgetId, views);
        
        Intent intent = new Intent(context, WeatherUpdateService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(WeatherUpdateService.EXTRA_FLAG_IS_LARGE, false);
        context.startService(intent);        
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiStation: Widget deleted");
    	
        // When the user deletes the widget, ask the update service to stop handling it.
        for (int i=0; i<appWidgetIds.length; i++) {
            Intent intent = new Intent(context, WeatherUpdateService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // A stop flag of 1 plus the widget ID is the request sent to the service for each
            // removed widget.
            intent.putExtra(WeatherUpdateService.EXTRA_FLAG_REQUEST_STOP, 1);
            context.startService(intent);
			
        }
    }

    @Override
    public void onDisabled(Context context) {
    	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiStation: Widget disabled");
    }

    @Override
    public void onEnabled(Context context) {
    	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiStation: Widget enabled");
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // intents without an action are clicks on the widget
        if (intent.getAction() == null) {
        	Bundle extras = intent.getExtras();
			if (extras != null) {
				// If the extra is missing, INVALID_APPWIDGET_ID is passed on unchanged to
				// UpdateWeather and to the service.
				int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiStation: updating needle - we have a click on widget " + appWidgetId);
				UpdateWeather uw = new UpdateWeather(appWidgetId, false, context, false);
				uw.setManNeedle();
				
                Intent i = new Intent(context, WeatherUpdateService.class);
                i.putExtra(WeatherUpdateService.EXTRA_FLAG_IS_LARGE, false);
                // A check flag of 1 with the large flag false identifies this as a small-widget
                // request for the clicked ID.
                i.putExtra(WeatherUpdateService.EXTRA_FLAG_REQUEST_CHECK, 1);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                context.startService(i);					
			}
        } else {
            if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiStation: onReceive: " + intent.getAction());
        	// The base class dispatches the standard widget broadcasts to onUpdate, onDeleted,
        	// onEnabled and onDisabled.
        	super.onReceive(context, intent);
        }
    }    
    
}
