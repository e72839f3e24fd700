/*
 * Tracks one UpdateWeather object per widget id, driven by start intents. Each intent carries a
 * widget id and two flags: a stop flag removes and stops that widget's object, a check flag
 * creates one only if none exists, and any other intent creates one or replaces the existing one.
 * All objects live in one map owned by the service, and onDestroy stops each of them.
 */
package com.meldevo.digistation;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;

public class WeatherUpdateService extends Service 
{
	public static String EXTRA_FLAG_REQUEST_STOP = "extra_flag_request_stop";
	public static String EXTRA_FLAG_REQUEST_CHECK = "extra_flag_request_check";
	public static String EXTRA_FLAG_IS_LARGE = "extra_flag_is_large";

	/**
	 * Keyed by widget id, with at most one entry per id, because every put follows a containsKey
	 * check or a remove.
	 */
	private HashMap<Integer, UpdateWeather> uws = new HashMap<Integer, UpdateWeather>();

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Binding is refused, so callers reach the service only through start intents.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		
		if(intent != null)
		{
			// -1 marks an intent with no widget id, and the >= 0 test below ignores it.
			int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

			Log.v("DigiStation", "WeatherUpdateService: Service is getting an intent (onStart)! WidgetId=" + widgetId);

			if(widgetId >= 0)
			{
				int flagStop = intent.getIntExtra(EXTRA_FLAG_REQUEST_STOP, 0);
				int flagCheck = intent.getIntExtra(EXTRA_FLAG_REQUEST_CHECK, 0);

				// Stop wins when both flags are 1, and a stop for an unknown id does nothing.
				if(flagStop == 1)
				{
					Log.v("DigiStation", "WeatherUpdateService: Got flag EXTRA_FLAG_REQUEST_STOP for widgetId=" + widgetId);
					
					if(uws.containsKey(widgetId))
					{
						UpdateWeather uw = uws.remove(widgetId);
						uw.stopTimer();
					}
				}
				else if(flagCheck == 1)
				{
					Log.v("DigiStation", "WeatherUpdateService: Got flag EXTRA_FLAG_REQUEST_CHECK for widgetId=" + widgetId);
					
					if(!uws.containsKey(widgetId))
					{
						Log.v("DigiStation", "WeatherUpdateService: creating new object UpdateWeather for widgetId=" + widgetId);
						boolean isLarge = intent.getBooleanExtra(EXTRA_FLAG_IS_LARGE, false);
						uws.put(widgetId, new UpdateWeather(widgetId, isLarge, this, true));
					}
				}
				else
				{
					// We verify whether the Service already has the widget, or
					// if the widget has been added for the first time.
					if(!uws.containsKey(widgetId))
					{
						Log.v("DigiStation", "WeatherUpdateService: creating new object UpdateWeather for widgetId=" + widgetId);
	
						boolean isLarge = intent.getBooleanExtra(EXTRA_FLAG_IS_LARGE, false);
						uws.put(widgetId, new UpdateWeather(widgetId, isLarge, this, true));
					}
					else
					{
						Log.v("DigiStation", "WeatherUpdateService: widget already has UpdateWeather associated - widgetId=" + widgetId);
	
						// Stopping and replacing the object means a repeated add intent restarts
						// updates with the intent's current size flag.
						UpdateWeather uw = uws.remove(widgetId);
						uw.stopTimer();
	
						//we refresh UpdateWeather object
						boolean isLarge = intent.getBooleanExtra(EXTRA_FLAG_IS_LARGE, false);
						uws.put(widgetId, new UpdateWeather(widgetId, isLarge, this, true));
					}
				}
			}
		}
		else Log.v("DigiStation", "WeatherUpdateService: Got NULL intent...");
	}
	
	@Override
	public void onDestroy() 
	{
		Log.v("DigiStation", "WeatherUpdateService: Service destroyed!");
		// Entries are only stopped here, not removed from the map.
		for (UpdateWeather uw : uws.values())
			uw.stopTimer();
	}
}
