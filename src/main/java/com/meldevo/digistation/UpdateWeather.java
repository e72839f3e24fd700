/*
 * Fetches weather readings for one home-screen widget over HTTP on a timer and redraws that
 * widget's gauge needles, icon and click targets from them. The constructor can schedule a daemon
 * Timer that calls getWeatherUpdate, which starts a daemon thread that reads the reply into
 * weatherData and posts a what-code to weatherMessageHandler. The handler, on the thread that
 * built the instance, splits the reply, calls updateDigiStation and stores the fields in shared
 * preferences keyed by widget ID. setManNeedle later reads those stored values, copies the
 * pressure into the manual needle, redraws only that needle and shows a toast summary.
 * updateDigiStation stops the timer once the widget ID is no longer registered with either
 * provider.
 */
package com.meldevo.digistation;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves one widget ID, and every preference key it reads or writes ends in "-" plus
 * that ID, so several widgets keep separate settings and readings.
 */
public class UpdateWeather {

	/**
	 * Suffix for all preference keys, and also the request code of both click PendingIntents.
	 */
	private int widgetId;
	private Context context;
	/**
	 * Extra set on the second click intent, so the receiving widget class can tell a click on the
	 * animation view from a click on the scale.
	 */
	private static String EXTRA_FLAG_IS_CLICK_ANM = "extra_flag_is_click_anm";
	/**
	 * Written by the fetch thread and read by the handler after the message arrives; it is reset
	 * to empty at the start of each fetch so replies never pile up.
	 */
	private String weatherData = "";
	/**
	 * Selects the large or small layout and the needle scale in setManNeedle; the handler also
	 * passes it to updateDigiStation.
	 */
	private Boolean is_large = true;
	/**
	 * A daemon timer, so its thread does not keep the process alive; once cancelled a
	 * java.util.Timer accepts no new tasks, so after stopTimer a new instance is needed to fetch
	 * again.
	 */
	private Timer timer = new Timer(true); 

	// Update the weather every 5 minutes.
	private static final long UPDATE_INTERVAL = 5 * 60 * 1000; 
	
    /**
     * Indexed by the numeric icon code stored as currentIcon: 25 entries, valid codes 0 to 24,
     * with code 0 giving an empty description.
     */
    private final String[] iconNames = {"",
							    "Sunny sky",
							    "Variable with sun",
							    "Sunny with few clouds",
							    "Variable with rain",
							    "Variable with snow",
							    "Clear sky at night",
							    "Variable at night",
							    "Variable with rain at night",
							    "Covered",
							    "Wind",
							    "Light rain",
							    "Moderate rain",
							    "Heavy rain",
							    "Hale",
							    "Torrential rain",
							    "Light snow",
							    "Moderate snow",
							    "Heavy snow",
							    "Sleet",
							    "Icing rain",
							    "Mist",
							    "Fog",
							    "Storm",
							    "Lightnings"};
    
    /**
     * Romanian names in the same order as iconNames; setManNeedle checks the index only against
     * iconNames.length, so both arrays must keep the same length.
     */
    private final String[] iconNamesRo = {"",
							    "Cer senin",
							    "Cer variabil cu soare",
							    "Soare cu cer variabil",
							    "Cer variabil cu ploaie",
							    "Cer variabil cu ninsoare",
							    "Cer senin la noapte",
							    "Cer variabil la noapte",
							    "Cer variabil cu ploaie la noapte",
							    "Cer noros",
							    "V\u00e2nt",
							    "Ploaie slab\u0103",
							    "Ploaie moderat\u0103",
							    "Ploaie intens\u0103",
							    "Grindin\u0103",
							    "Ploaie toren\u0163ial\u0103",
							    "Ninsoare slab\u0103",
							    "Ninsoare moderat\u0103",
							    "Ninsoare intens\u0103",
							    "Lapovi\u0163\u0103",
							    "Polei",
							    "Aer ce\u0163os",
							    "Cea\u0163\u0103",
							    "Furtun\u0103",
							    "Desc\u0103rc\u0103ri electrice"};

	/**
	 * With startTimer false nothing is ever fetched by this instance, so it only serves
	 * setManNeedle and stopTimer. The handler field is set up during construction, so its messages
	 * run on the constructing thread's Looper.
	 */
	public UpdateWeather(int widgetId, boolean isLarge, Context context, boolean startTimer) {
		this.widgetId = widgetId;
		is_large = isLarge;
		this.context = context;
		
		// The first fetch runs 3000 ms after construction, then repeats every UPDATE_INTERVAL
		// (300000 ms), measured from when each run started.
		if (timer != null && startTimer) {
			timer.schedule(new TimerTask() {
				public void run() {
					getWeatherUpdate();
				}
			}, 3 * 1000, UPDATE_INTERVAL);
		}		
	}
	
	/**
	 * Cancelling drops future runs but does not stop a fetch thread already started, which can
	 * still post its message and redraw the widget.
	 */
	public void stopTimer() {
		Log.v("DigiStation", "WeatherUpdateService: Requested stopTimer() for ID=" + widgetId);
		if (timer != null) {
			timer.cancel();
			Log.v("DigiStation", "WeatherUpdateService: Timer Stopped for ID=" + widgetId);
		}
	}

	/**
	 * Runs on the timer thread and only starts a new daemon thread for the network read, so the
	 * timer thread returns at once.
	 */
	private void getWeatherUpdate() {
		Log.v("DigiStation", "WeatherUpdateService: getWeatherUpdate for ID=" + widgetId);
		Thread t = new Thread() {
			public void run() {

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		        // Defaults when the widget was never configured: English, Celsius, country code
		        // "RO" and location "Buc Centru".
		        int choiceLanguage = sharedPref.getInt("choiceLanguage-" + widgetId, R.id.btn_english);
		        int choiceUnit = sharedPref.getInt("choiceUnit-" + widgetId, R.id.btn_celsius);
		        // Encoding makes the values safe as query parameters; a space becomes "+", so "Buc
		        // Centru" is sent as "Buc+Centru".
		        String currentCC = URLEncoder.encode(sharedPref.getString("currentCC-" + widgetId, "RO"));
		        String currentICAO = URLEncoder.encode(sharedPref.getString("currentICAO-" + widgetId, "Buc Centru"));
				        
		        weatherData = "";
		        
		        // Any language choice other than the English button is sent as "RO".
		        String lang = "RO";
		        if (choiceLanguage == R.id.btn_english)
		        	lang = "EN";
		        
		        String unit = "C";
		        if (choiceUnit == R.id.btn_fahrenheit)
		        	unit = "F";
		        
				Log.v("DigiStation", "WeatherUpdateService: language=" + lang + ", unit=" + unit + ", CC=" + currentCC + ", ICAO=" + currentICAO);

				try {
					boolean is_ro = false;
					// Country code RO queries by location name under the loc parameter; every
					// other country queries by ICAO code under icao, and both send the language.
					if (currentCC.equals("RO")) is_ro = true;
					
					String dataURL = "";
					
					if (is_ro)
						dataURL = "http://weather.example/weatherdata/metar_get_data.php?loc=" + currentICAO + "&lang=" + lang;
					else
						dataURL = "http://weather.example/weatherdata/metar_get_data.php?icao=" + currentICAO + "&lang=" + lang;

					URL url = new URL(dataURL);

					Log.i("DigiStation", "WeatherUpdateService: url=" + url.toString());

					// Lines are appended with no separator, so a reply spread over several lines
					// becomes one string before it is split on "|".
					BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8192);

					try {
					String str;
					while ((str = in.readLine()) != null) {
						weatherData += str;
					}
					} finally {
					// Closed even when a read fails; that IOException then reaches the outer catch
					// and posts code 2.
					in.close();
					}

					Log.v("DigiStation", "WeatherUpdateService: Got weather data = " + weatherData);
					
					// What-codes: 0 means weatherData holds a reply, 1 a malformed URL, 2 an I/O
					// failure; the widget is only updated from the handler's thread.
					weatherMessageHandler.sendMessage(Message.obtain(weatherMessageHandler,0));
				} catch (MalformedURLException e) {
					Log.e("DigiStation", e.toString());
					weatherMessageHandler.sendMessage(Message.obtain(weatherMessageHandler,1));
				} catch (IOException e) {
					Log.e("DigiStation", e.toString());
					weatherMessageHandler.sendMessage(Message.obtain(weatherMessageHandler,2));
				}
			}
		};

		t.setDaemon(true);
		t.start();
	}

	/**
	 * Only code 0 changes anything; codes 1 and 2 just log, so the widget keeps its last drawing
	 * after a failed fetch.
	 */
	private Handler weatherMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			    Log.v("DigiStation", "WeatherUpdateService: Got weather signal, updating info");
			    
		        // Expects exactly 7 pipe-separated fields: pressure|temperature
		        // °C|humidity|icon|URL|location|update time in epoch seconds. Fields 0–2 must
		        // parse as floats and field 6 as a whole number. Any other reply is ignored and the
		        // stored values stay as they were.
		        String[] vals = weatherData.split("\\|");
		        // String.split drops trailing empty strings, so a reply whose last fields are
		        // empty yields fewer than 7 parts and is skipped. For example "a|b" gives 2 parts
		        // and changes nothing.
		        if (vals.length == 7) {
		        	try {
		        	// The parsed value is discarded; this only makes a bad timestamp throw before
		        	// anything is drawn or stored, which also keeps setManNeedle's later
		        	// Long.parseLong of the stored value from failing.
		        	Long.parseLong(vals[6]);

		        	// Field 4 is only stored, not drawn. Drawing happens before the commit, so the
		        	// manual needle here still uses the previously stored manual pressure.
		        	updateDigiStation(Float.valueOf(vals[0]), Float.valueOf(vals[1]), Float.valueOf(vals[2]), vals[3], vals[5], vals[6], is_large);
		        	
		        	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		        	SharedPreferences.Editor prefsEditor = sharedPref.edit();
		        	// These parses already succeeded as arguments to updateDigiStation, so none of
		        	// them can throw here.
		        	prefsEditor.putFloat("currentPres-" + widgetId, Float.valueOf(vals[0]));
		        	prefsEditor.putFloat("currentTemp-" + widgetId, Float.valueOf(vals[1]));
		        	prefsEditor.putFloat("currentHumid-" + widgetId, Float.valueOf(vals[2]));
		        	prefsEditor.putString("currentIcon-" + widgetId, vals[3]);
		        	prefsEditor.putString("currentURL-" + widgetId, vals[4]);
		        	prefsEditor.putString("currentLoc-" + widgetId, vals[5]);
		        	prefsEditor.putString("currentUpd-" + widgetId, vals[6]);
		        	prefsEditor.commit();
		        	} catch (NumberFormatException e) {
		        		Log.e("DigiStation", "WeatherUpdateService: Unreadable weather data");
		        	}
		        }
				break;
				
			case 1:
				Log.e("DigiStation", "WeatherUpdateService: Malformed URL");
				break;
			case 2:
				Log.e("DigiStation", "WeatherUpdateService: IO Exception");
				break;
			}
		}
	};

	/**
	 * Builds a complete RemoteViews for the widget and replaces its whole view, first checking
	 * that the widget ID is still registered.
	 */
	private void updateDigiStation(float pres, float temp, float humid, String icon, String loc, String upd, boolean isLarge) {
		int angle;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		
		int layoutID = 0;
		
		if (isLarge)
			layoutID = R.layout.widget_layout_large;
		else
			layoutID = R.layout.widget_layout;
		
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), layoutID);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		// Check that this widget still exists among the small or large widgets
		boolean found = false;
		// The ID is looked up in the small provider first and then in the large one; a match in
		// either counts.
		int[] widgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(context, DigiStation.class));
		if (widgetIDs.length > 0)
			for (int wID : widgetIDs)
				if (wID == widgetId) {
					found = true;
				}
		
		if (!found) {
			widgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(context, DigiStationLarge.class));
			if (widgetIDs.length > 0)
				for (int wID : widgetIDs)
					if (wID == widgetId) {
						found = true;
					}
		}
		
		// A widget removed from the home screen ends this instance's timer, and nothing is drawn.
		if (!found) {
			Log.v("DigiStation", "UpdateWeather: no widget found with ID=" + widgetId + ". Stopping timer...");
			stopTimer();
		}
		else {
		
		float maxPres = 0;
		float minPres = 0;
		
		// Picks one of three 120-unit bands from the reading and shows the matching scale image.
		// For example 760 falls in 700 to 820, 700 in 640 to 760, and 650 in 580 to 700.
		if (pres > 730) {
			minPres = 700;
			maxPres = 820;
			if (isLarge == true)
				updateViews.setImageViewResource(R.id.scale_view, R.drawable.digistationlarge_med);
			else
				updateViews.setImageViewResource(R.id.scale_view, R.drawable.digistationsmall_med);
		}
		else if (pres > 670) {
			minPres = 640;
			maxPres = 760;
			if (isLarge == true)
				updateViews.setImageViewResource(R.id.scale_view, R.drawable.digistationlarge_small);
			else
				updateViews.setImageViewResource(R.id.scale_view, R.drawable.digistationsmall_small);
		}
		else {
			minPres = 580;
			maxPres = 700;
			if (isLarge == true)
				updateViews.setImageViewResource(R.id.scale_view, R.drawable.digistationlarge_smallest);
			else				
				updateViews.setImageViewResource(R.id.scale_view, R.drawable.digistationsmall_smallest);
		}
			
		
		
		// Setting the pressure bar
		angle = (int)((pres - minPres)/(maxPres - minPres) * 360f);
		
		// The band minimum maps to 0 degrees and a full band to 360; for pressure 760 in the 700
		// to 820 band the angle is (60 / 120) * 360 = 180.
		Bitmap bMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.needle);
		Matrix mat = new Matrix();
		// Rotation comes before scaling; the small layout uses 0.56 and the large one 0.85, and
		// the same pair is used for every needle.
		mat.postRotate(angle);
		if (isLarge == false)
			mat.postScale(.56f, .56f);
		else
			mat.postScale(.85f, .85f);
		
		Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
				bMap.getHeight(), mat, true);
		updateViews.setImageViewBitmap(R.id.needle_view, bMapRotate);
		
		// Setting the temperature bar
		if (sharedPref.getInt("choiceUnit-" + widgetId, R.id.btn_celsius) == R.id.btn_fahrenheit) {
			float minTemp = -45;
			float maxTemp = 135;
			angle = (int)(((9f/5f * temp + 32f) - minTemp)/(maxTemp - minTemp) * 360f);
		}
		else {
			float minTemp = -50;
			float maxTemp = 70;
			angle = (int)((temp - minTemp)/(maxTemp - minTemp) * 360f);
		}
		
		bMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.needle_small);
		mat = new Matrix();
		mat.postRotate(angle);
		if (isLarge == false)
			mat.postScale(.56f, .56f);
		else
			mat.postScale(.85f, .85f);
		
		bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
				bMap.getHeight(), mat, true);
		updateViews.setImageViewBitmap(R.id.needle_small_temp_view, bMapRotate);

		// Setting the humidity bar
		float minHumid = -25;
		float maxHumid = 125;
		// Humidity spans -25 to 125, so 50 gives (75 / 150) * 360 = 180 degrees.
		angle = (int)((humid - minHumid)/(maxHumid - minHumid) * 360f);
		
		bMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.needle_small);
		mat = new Matrix();
		mat.postRotate(angle);
		if (isLarge == false)
			mat.postScale(.56f, .56f);
		else
			mat.postScale(.85f, .85f);
		
		bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
				bMap.getHeight(), mat, true);
		updateViews.setImageViewBitmap(R.id.needle_small_humid_view, bMapRotate);

		// Setting the weather icon
		int resID;
		// Names ending in ".png" map to drawable icon_metar_ plus the name without ".png". If that
		// is missing, every "n_" is removed and the lookup is retried, so "n_1cloud_norain.png"
		// falls back to icon_metar_1cloud_norain. Other values map to icon_ plus the code, and a
		// missing drawable gives resource ID 0.
		if (icon.contains(".png") == true) {
			if (context.getResources().getIdentifier("com.meldevo.digistation:drawable/icon_metar_" + icon.replace(".png", ""), null, null) == 0) {
				icon = icon.replace("n_", ""); // In case it doesn't exist, try the day version...
			}
			resID = context.getResources().getIdentifier("com.meldevo.digistation:drawable/icon_metar_" + icon.replace(".png", ""), null, null);
			Log.v("DigiStation", "WeatherUpdateService: setting resource: icon_metar_" + icon);
		}
		else {
			resID = context.getResources().getIdentifier("com.meldevo.digistation:drawable/icon_" + icon, null, null);
			Log.v("DigiStation", "WeatherUpdateService: setting resource: icon_" + icon);
		}
		
		updateViews.setImageViewResource(R.id.icon_view, resID);

		// Setting the manual pressure bar
		angle = (int)((sharedPref.getFloat("currentManPres-" + widgetId, minPres) - minPres)/(maxPres - minPres) * 360f);

		// The manual needle uses the stored currentManPres, defaulting to minPres (0 degrees), and
		// is measured against the current band. A stored 690 in the 700 to 820 band gives -30
		// degrees.
		mat = new Matrix();
		mat.postRotate(angle);
		if (isLarge == false)
			mat.postScale(.56f, .56f);
		else
			mat.postScale(.85f, .85f);

		bMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.needle_main);
		bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
				bMap.getHeight(), mat, true);
		updateViews.setImageViewBitmap(R.id.needle_main_view, bMapRotate);
		
		// Clicks are sent to the provider class that matches the widget's size.
		Class<?> whichClass;
		if (isLarge)
			whichClass = DigiStationLarge.class;
		else
			whichClass = DigiStation.class;
		
		Intent clickIntent = new Intent(context, whichClass);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Request code widgetId with FLAG_UPDATE_CURRENT reuses and refreshes the existing
		// PendingIntent for an equal intent, so repeated redraws do not pile up intents.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.scale_view, pendingIntent);

		clickIntent.putExtra(EXTRA_FLAG_IS_CLICK_ANM, true);
		// The current time gives the intent unique data, so the animation click gets its own PendingIntent
		clickIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, System.currentTimeMillis()));
				
		pendingIntent = PendingIntent.getBroadcast(context, widgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.anm_view, pendingIntent);
		
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// A full update replaces every view and click handler, so all of them are set above before
		// this call.
		manager.updateAppWidget(widgetId, updateViews);
		}
	}
	
    /**
     * Drops ".png", splits on "_" and reads the last token. For "norain" the second-to-last token
     * gives the cloud cover, so such names need at least two parts, and a first part of "n" marks
     * night only for 1cloud. Any other token returns an empty string; for example
     * "n_1cloud_norain.png" gives "Few clouds at night".
     */
    private String getMetarDescription(String ic) {

        String[] parts = ic.replace(".png", "").split("_");
        
        if (parts[parts.length-1].equals("norain")) {
	        if (parts[parts.length-2].equals("1cloud")) {
	        	if (parts[0].equals("n"))
	        		return "Few clouds at night";
	        	else
	        		return "Sunny with few clouds";
	        } else if (parts[parts.length-2].equals("2cloud")) {
				return "Scattered";
	        } else if (parts[parts.length-2].equals("3cloud")) {
	        	return "Partly cloudy";
	        } else if (parts[parts.length-2].equals("4cloud")) {
	        	return "Overcast";
	        } 
        } else {
            if (parts[parts.length-1].equals("lightrain")) {
            	return "Light rain";
            } else if (parts[parts.length-1].equals("modrain")) {
            	return "Moderate rain";
            } else if (parts[parts.length-1].equals("heavyrain")) {
            	return "Heavy rain";
            } else if (parts[parts.length-1].equals("fog")) {
            	return "Fog";
            } else if (parts[parts.length-1].equals("hail")) {
            	return "Hail";
            } else if (parts[parts.length-1].equals("snow")) {
            	return "Snow";
            } else if (parts[parts.length-1].equals("thunders")) {
            	return "Thunders";
            } else if (parts[parts.length-1].equals("heavyhail")) {
            	return "Heavy hail";
            } else if (parts[parts.length-1].equals("heavysnow")) {
            	return "Heavy snow";
            } else if (parts[parts.length-1].equals("lighthail")) {
            	return "Light hail";
            } else if (parts[parts.length-1].equals("lightsnow")) {
            	return "Light snow";
            } else if (parts[parts.length-1].equals("0cloud")) {
            	return "Clear";
            } 
       }
        
        return "";
    }
    
    /**
     * Same parsing and tokens as getMetarDescription, with Romanian text; both methods must
     * recognise the same token set.
     */
    private String getMetarDescriptionRo(String ic) {

        String[] parts = ic.replace(".png", "").split("_");
        
        if (parts[parts.length-1].equals("norain")) {
	        if (parts[parts.length-2].equals("1cloud")) {
	        	if (parts[0].equals("n"))
	        		return "Lun\u0103 cu cer variabil";
	        	else
	        		return "Soare cu cer variabil";
	        } else if (parts[parts.length-2].equals("2cloud")) {
				return "Cer variabil";
	        } else if (parts[parts.length-2].equals("3cloud")) {
	        	return "Par\u0163ial noros";
	        } else if (parts[parts.length-2].equals("4cloud")) {
	        	return "Cer noros";
	        } 
        } else {
            if (parts[parts.length-1].equals("lightrain")) {
            	return "Ploaie slab\u0103";
            } else if (parts[parts.length-1].equals("modrain")) {
            	return "Ploaie moderat\u0103";
            } else if (parts[parts.length-1].equals("heavyrain")) {
            	return "Ploaie intens\u0103";
            } else if (parts[parts.length-1].equals("fog")) {
            	return "Cea\u0163\u0103";
            } else if (parts[parts.length-1].equals("hail")) {
            	return "Grindin\u0103";
            } else if (parts[parts.length-1].equals("snow")) {
            	return "Ninsoare";
            } else if (parts[parts.length-1].equals("thunders")) {
            	return "Fulgere";
            } else if (parts[parts.length-1].equals("heavyhail")) {
            	return "Grindin\u0103 intens\u0103";
            } else if (parts[parts.length-1].equals("heavysnow")) {
            	return "Ninsoare intens\u0103";
            } else if (parts[parts.length-1].equals("lighthail")) {
            	return "Grindin\u0103 slab\u0103";
            } else if (parts[parts.length-1].equals("lightsnow")) {
            	return "Ninsoare slab\u0103";
            } else if (parts[parts.length-1].equals("0cloud")) {
            	return "Cer senin";
            } 
       }
        
        return "";
    }
    
    /**
     * Splits the seconds into whole hours and leftover minutes. For 3725 that gives 1 hour and 2
     * minutes, so "Updated one hour and 2 minutes ago". Over 72 hours returns the no-data message,
     * while exactly 72 is still formatted. A negative value such as -5 reaches the seconds branch
     * as "Updated -5 seconds ago".
     */
    private String getNiceInterval(Long secs, Boolean isRomanian) {
    	
    	int hours = (int)(secs/3600);
    	int minutes = (int)((secs - hours * 3600) / 60);
    	
    	String s = "";
    	
    	if (hours > 72) {
    		if (isRomanian)
    			s = "Nu sunt disponibile date actualizate!";
    		else
    			s = "No recent data available!";
    	}
    	else {
			// Romanian puts "de" before the noun for counts of 20 and up and has its own singular
			// forms for 1; zero minutes adds nothing after the hours.
			if (isRomanian) {
				if (hours > 0) {
					s = "Actualizat acum ";
					if (hours == 1)
						s += "o or\u0103";
					else if (hours < 20) 
						s += hours + " ore";
					else
						s += hours + " de ore";
					
					if (minutes == 1)
						s += " \u0219i un minut";
					else if (minutes > 1 && minutes < 20)
						s += " \u0219i " + minutes + " minute";
					else if (minutes >= 20)
						s += " \u0219i " + minutes + " de minute";
				}
				else if (minutes > 0) {
		    		if (minutes == 1)
		    			s = "Actualizat acum un minut";
		    		else if (minutes < 20)
		    			s = "Actualizat acum " + minutes + " minute";
		    		else
		    			s = "Actualizat acum " + minutes + " de minute";
		    	}
		    	else if (secs == 1) {
		    		s = "Actualizat acum o secund\u0103";
		    	}
		    	else if (secs < 20) {
		    		s = "Actualizat acum " + secs + " secunde";
		    	}
		    	else {
		    		s = "Actualizat acum " + secs + " de secunde";
		    	}				
			}
			else {
				// The minutes part is left out when it is zero, and 0 seconds reads "Updated 0
				// seconds ago".
				if (hours > 0) {
					s = "Updated ";
					if (hours == 1)
						s += "one hour";
					else
						s += hours + " hours";
					
					if (minutes == 1)
						s += " and one minute";
					else if (minutes > 1)
						s += " and " + minutes + " minutes";
					
					s += " ago";
				}
		    	else if (minutes > 0) {
		    		if (minutes == 1)
		    			s = "Updated one minute ago";
		    		else
		    			s = "Updated " + minutes + " minutes ago";
		    	}
		    	else if (secs == 1) {
		    		s = "Updated one second ago";
		    	}
		    	else {
		    		s = "Updated " + secs + " seconds ago";
		    	}
			}
    	}
		
		return s;
    }

	/**
	 * Sets the manual pressure needle to the last fetched pressure, redraws only that needle and
	 * shows a toast with location, description, pressure, temperature, humidity and update age.
	 */
	public void setManNeedle() {
		int angle;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		
        float currentPres = sharedPref.getFloat("currentPres-" + widgetId, 0f);
        float currentTemp = sharedPref.getFloat("currentTemp-" + widgetId, -100f);
        float currentHumid = sharedPref.getFloat("currentHumid-" + widgetId, -100f);
        String currentIcon = sharedPref.getString("currentIcon-" + widgetId, "");
        String currentLoc = sharedPref.getString("currentLoc-" + widgetId, "");
        String currentUpd = sharedPref.getString("currentUpd-" + widgetId, "");
        int choiceLang = sharedPref.getInt("choiceLanguage-" + widgetId, R.id.btn_english);
		
        // Without a complete stored reading (pressure still at its default 0, or an empty
        // location, icon or update time) nothing is stored, drawn or shown.
        if (currentPres <= 0 || currentLoc.length() == 0 || currentIcon.length() == 0 || currentUpd.length() == 0)
        	return;

		SharedPreferences.Editor prefsEditor = sharedPref.edit();
		// After this the manual and the fetched pressure are equal, so the manual needle lines up
		// with the main one.
		prefsEditor.putFloat("currentManPres-" + widgetId, currentPres);
		prefsEditor.commit();
		
		int layoutID = 0;
		
		if (is_large)
			layoutID = R.layout.widget_layout_large;
		else
			layoutID = R.layout.widget_layout;
		
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), layoutID);
		
		// Same thresholds as updateDigiStation, so the needle matches the scale image drawn there;
		// both must change together.
		float minPres = 0;
		float maxPres = 0;
		
		if (currentPres > 730) {
			minPres = 700;
			maxPres = 820;
		}
		else if (currentPres > 670) {
			minPres = 640;
			maxPres = 760;
		}
		else {
			minPres = 580;
			maxPres = 700;
		}
			
		
		
		// Setting the pressure bar
		angle = (int)((sharedPref.getFloat("currentManPres-" + widgetId, minPres) - minPres)/(maxPres - minPres) * 360f);
		// For a stored 700 the band is 640 to 760 (700 is not above 730 but is above 670), giving
		// (60 / 120) * 360 = 180 degrees.
		Matrix mat = new Matrix();
		mat.postRotate(angle);
		if (is_large == false)
			mat.postScale(.56f, .56f);
		else
			mat.postScale(.85f, .85f);

		Bitmap bMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.needle_main);
		Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
				bMap.getHeight(), mat, true);
		updateViews.setImageViewBitmap(R.id.needle_main_view, bMapRotate);
		
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// updateViews holds only this needle, so where Android can, it is merged into the
		// widget rather than replacing its other views and clicks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			manager.partiallyUpdateAppWidget(widgetId, updateViews);
		else
			manager.updateAppWidget(widgetId, updateViews);

		String infoPattern;

		// Locale.setDefault and updateConfiguration change the language for the whole process and
		// the shared Resources, not just this toast; it must happen before getString so
		// pattern_info is read in the chosen language.
		if (choiceLang == R.id.btn_romanian) {
			Locale locale = new Locale("ro");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;          
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}
		else {
			Locale locale = new Locale("en");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;          
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}
		
		// Placeholders are swapped by plain text replacement; one that is never replaced stays in
		// the toast text as written.
		infoPattern = context.getString(R.string.pattern_info);		
		infoPattern = infoPattern.replace("%loc%", currentLoc);
		
		// Setting the weather description
		if (currentIcon.contains(".png") == true) {
			if (choiceLang == R.id.btn_english)
				infoPattern = infoPattern.replace("%desc%", getMetarDescription(currentIcon));
			else
				infoPattern = infoPattern.replace("%desc%", getMetarDescriptionRo(currentIcon));
		}
		else {
			Integer iconVal;
			if (currentIcon.length() > 0)
				iconVal = new Integer(currentIcon);
			else
				iconVal = 0;
			
			// A code outside 0 to 24 leaves %desc% unreplaced.
			if (iconVal >= 0 && iconVal < iconNames.length) {
				if (choiceLang == R.id.btn_english)
					infoPattern = infoPattern.replace("%desc%", iconNames[iconVal]);
				else
					infoPattern = infoPattern.replace("%desc%", iconNamesRo[iconVal]);
			}
		}
		
	    
	     int choiceUnit = sharedPref.getInt("choiceUnit-" + widgetId, R.id.btn_celsius);
	        
	     infoPattern = infoPattern.replace("%pres%", Float.toString(currentPres));
	        
	     if (choiceUnit == R.id.btn_celsius) {
	        infoPattern = infoPattern.replace("%temp%", Float.toString(currentTemp));
	        infoPattern = infoPattern.replace("%temp_unit%", "\u00b0C");
	     }
	     else {
	        // Celsius is converted for display only: 20 becomes 68.0.
	        infoPattern = infoPattern.replace("%temp%", Float.toString((9f * currentTemp / 5f) + 32f));
	        infoPattern = infoPattern.replace("%temp_unit%", "\u00b0F");
	     }
	        
	     infoPattern = infoPattern.replace("%hum%", Float.toString(currentHumid));
	        
	     // Both values are epoch seconds, so dif is the age of the reading; the handler already
	     // checked that the stored value parses as a long.
	     long currTime = System.currentTimeMillis() / 1000;
	     long dif;
	     if (currentUpd.length() > 0)
	    	 dif = currTime - Long.parseLong(currentUpd);
	     else dif = currTime;
	  
	     infoPattern = infoPattern.replace("%updated%", getNiceInterval(dif, choiceLang == R.id.btn_romanian));
	     
	     // The toast is built with the application context and the final text, which may still
	     // contain any placeholder that was not replaced.
	     if (infoPattern.length() > 0) {
	    	 Toast.makeText(context, infoPattern, Toast.LENGTH_LONG).show();
	     }
	}
}
