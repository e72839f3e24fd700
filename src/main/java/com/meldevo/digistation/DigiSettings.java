/*
 * Lets the user set up one home-screen widget. It reads the widget ID from the launching intent
 * and fills a country spinner from a server list. Each country selection then fetches that
 * country's cities into a second spinner. The chosen country and city codes live in current_CC and
 * current_ICAO, which the spinner listeners, the search handling in onNewIntent and the list
 * builders all read or write. Saving writes every choice to default shared preferences under keys
 * ending in the widget ID, redraws the widget through the small or large provider, and returns
 * RESULT_OK.
 */
package com.meldevo.digistation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both radio groups register this activity as their listener, so unit and language changes both
 * arrive in onCheckedChanged and are told apart by group ID.
 */
public class DigiSettings extends Activity implements RadioGroup.OnCheckedChangeListener {	

	private Spinner mComboCountries;
	private Spinner mComboCities;
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries the extra, and onCreate calls
     * finish() in that case.
     */
    int mAppWidgetId        = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    /**
     * Unit and language are stored as the checked radio button's view ID. finishConfiguration
     * persists that ID as is, and the widget providers compare it against R.id.btn_celsius and
     * R.id.btn_english.
     */
    int choiceUnit          = R.id.btn_celsius;
    int choiceLanguage      = R.id.btn_english;
    String str_countries    = "";
    String str_cities       = "";
    /**
     * Country code and city code of the current choice. They are used to preselect spinner entries
     * when the lists are rebuilt, and they are saved by finishConfiguration.
     */
    String current_ICAO     = "";
    String current_CC       = "";
    /**
     * A progress dialog is shown before each network fetch. getCountries and getCities cancel it
     * once they finish, whether the fetch worked or failed.
     */
    ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Set first, so that leaving the screen any way other than Save reports cancellation to
        // the widget host.
        setResult(RESULT_CANCELED);	
        setContentView(R.layout.settings);
        
        // Get the widget ID from the bundled extras
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();		
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Both fields are empty on creation, so these load the codes stored by the last save under
        // lastCC and lastICAO. The spinners then open on the previously used location.
        if (current_CC.length() == 0) current_CC = sharedPref.getString("lastCC", "");
        if (current_ICAO.length() == 0) current_ICAO = sharedPref.getString("lastICAO", "");
        
        mComboCountries = (Spinner) findViewById(R.id.lst_country);
        mComboCountries.setOnItemSelectedListener(new OnCountrySelectedListener());

        mComboCities = (Spinner) findViewById(R.id.lst_city);
        mComboCities.setOnItemSelectedListener(new OnCitySelectedListener());
        
        
        RadioGroup mUnitGroup = (RadioGroup) findViewById(R.id.unit_group);
        mUnitGroup.setOnCheckedChangeListener(this);
        
        RadioGroup mLanguageGroup = (RadioGroup) findViewById(R.id.language_group);
        
        // preselect the language matching the current locale
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The button is checked before the listener is attached below. This way the preselection
        // does not run onCheckedChanged and its locale switch.
        if (conf.locale.getLanguage().toLowerCase().equals("ro")) {
        	mLanguageGroup.check(R.id.btn_romanian);
        	choiceLanguage = R.id.btn_romanian;
        }
        
        mLanguageGroup.setOnCheckedChangeListener(this);
        
        Button mSaveButton = (Button) findViewById(R.id.btn_save);
        mSaveButton.setOnClickListener(new OnSaveClick());
        
        Button mSearchButton = (Button) findViewById(R.id.btn_search);
        mSearchButton.setOnClickListener(new OnSearchClick());
        
        
        if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: Initialized settings, getting countries");
        // getCountries runs synchronously on this thread and cancels the dialog when it returns.
        dialog = ProgressDialog.show(DigiSettings.this, "", getString(R.string.str_loading), true);
        getCountries();
	}
	
    
    @Override
    protected void onNewIntent (Intent intent) {
    	// Both search paths only update current_CC and current_ICAO. The final getCountries call
    	// rebuilds the spinners so they select the found location.
    	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: handling intent in onNewIntent()");
        String queryAction = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(queryAction)) {      	
        	String searchKeywords = intent.getStringExtra(SearchManager.QUERY);
        	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: Got search query: " + searchKeywords);
    		try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				// The response is read as a JSON array, and only the first match's cc and icao are
				// used. An empty array makes getJSONObject(0) throw; the catch below logs it and
				// leaves both codes unchanged.
				request.setURI(new URI("http://weather.station.example/digiweather/metar_get_search.php?city=" + URLEncoder.encode(searchKeywords)));
				HttpResponse response = client.execute(request);
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				try {
				// Collects the whole body, with a platform line separator after each line, before
				// parsing.
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				} finally {
				in.close();
				}
				String content = sb.toString();
				JSONArray json = new JSONArray(content);
				JSONObject loc = json.getJSONObject(0);
				current_CC = loc.getString("cc");
				current_ICAO = loc.getString("icao");				
    		} catch (Exception e) {
    			if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: search location exception: " + e.getMessage());
    		}
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: Got search suggestion click: " + data);
            // The suggestion data is expected as code#icao. For example, "XX#ABCD" gives
            // current_CC "XX" and current_ICAO "ABCD".
            String[] selectedInfo = TextUtils.split(data.toString(), "\\#");
            current_CC = selectedInfo[0];
            current_ICAO = selectedInfo[1];
        }
        
        // setCountries selects the entry matching current_CC. The country listener then fetches
        // cities, and setCities selects the entry matching current_ICAO.
        getCountries();
    }
    
    
    private void finishConfiguration() {
    	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: finishing configuration and launching widget");
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DigiSettings.this);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        
        // Keys are suffixed with the widget ID, so each widget keeps its own settings. For widget
        // 42 the key is "choiceLanguage-42". The providers read these same keys.
        prefsEditor.putInt("choiceLanguage-" + mAppWidgetId, choiceLanguage);
        prefsEditor.putInt("choiceUnit-" + mAppWidgetId, choiceUnit);
        
        prefsEditor.putString("currentCC-" + mAppWidgetId, current_CC);
        prefsEditor.putString("currentICAO-" + mAppWidgetId, current_ICAO);
        prefsEditor.putFloat("currentPres-" + mAppWidgetId, 700f);
        
        // These unsuffixed keys are shared by all widgets. They only seed the next onCreate.
        prefsEditor.putString("lastCC", current_CC);
        prefsEditor.putString("lastICAO", current_ICAO);
        
        // commit writes synchronously, so the choiceUnit value is in place before updateAppWidget
        // reads it below.
        prefsEditor.commit();
        
        // update and redraw the widget itself
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
        
        // Picks the provider from the widget's initial layout. The large layout goes to
        // DigiStationLarge; any other layout goes to DigiStation.
        if (appWidgetInfo.initialLayout == R.layout.widget_layout_large) {
            DigiStationLarge.updateAppWidget(this, appWidgetManager, mAppWidgetId);        	
        } else {
        	DigiStation.updateAppWidget(this, appWidgetManager, mAppWidgetId);
        }
        
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Returning RESULT_OK with the widget ID tells the host that configuration succeeded.
        setResult(RESULT_OK, resultValue);
        finish();
        
    }


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(group.getId()) {
			case R.id.unit_group:
				choiceUnit = checkedId;
				break;
				
			case R.id.language_group:
				choiceLanguage = checkedId;
		        
				// here we're changing the whole locale according to the chosen language
		        Resources res = getResources();
			    DisplayMetrics dm = res.getDisplayMetrics();
			    Configuration conf = res.getConfiguration();
			    // Replaces the locale in the app's resource configuration. Later string lookups,
			    // including the relabeling below, then resolve in the chosen language.
			    if (choiceLanguage == R.id.btn_romanian) {
			    	conf.locale = new Locale("ro");
			    } else {
			    	conf.locale = new Locale("en");
			    }
			    res.updateConfiguration(conf, dm);
			    
		        // and here we're updating the radio buttons
		        RadioGroup mUnitGroup = (RadioGroup) findViewById(R.id.unit_group);
		        // Re-checks the stored IDs. For the language group the ID is already checked, and
		        // RadioGroup.check returns early when the ID is unchanged, so this does not
		        // re-enter the listener.
		        mUnitGroup.check(choiceUnit);
		        
		        RadioGroup mLanguageGroup = (RadioGroup) findViewById(R.id.language_group);
		        mLanguageGroup.check(choiceLanguage);

		        // and update the text view titles
		        TextView titleCountry = (TextView) findViewById(R.id.txt_country);
		        // Views already on screen keep text loaded under the old locale, so each label is
		        // set again from its string resource. Spinner entries come from the server and are
		        // not relabeled.
		        titleCountry.setText(R.string.title_country);

		        TextView titleCity = (TextView) findViewById(R.id.txt_city);
		        titleCity.setText(R.string.title_city);

		        TextView titleUnit = (TextView) findViewById(R.id.txt_unit);
		        titleUnit.setText(R.string.title_unit);

		        TextView titleLang = (TextView) findViewById(R.id.txt_lang);
		        titleLang.setText(R.string.title_lang);

		        Button titleSearch = (Button) findViewById(R.id.btn_search);
		        titleSearch.setText(R.string.btn_search);

		        Button titleSave = (Button) findViewById(R.id.btn_save);
		        titleSave.setText(R.string.btn_save);
				
				
				if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: Changed language");
				break;
		}
		
	}
	
	
    private class OnCountrySelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Every adapter item is a MySpinnerData; value holds the country code.
			MySpinnerData selItem = (MySpinnerData)parent.getItemAtPosition(pos);			
			if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: country selected! " + selItem.value);
			// The city list is fetched synchronously here. current_CC is assigned only after the
			// fetch, and getCities cancels this dialog.
			dialog = ProgressDialog.show(DigiSettings.this, "", getString(R.string.str_loading), true);
			getCities(selItem.value);
			current_CC = selItem.value;
		}


		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
    	
    }
    
    private class OnCitySelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			MySpinnerData selItem = (MySpinnerData)parent.getItemAtPosition(pos);			
			if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: city selected! " + selItem.value);
			// value holds the city code, which finishConfiguration saves as the widget's ICAO.
			current_ICAO = selItem.value;
		}


		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
    	
    }    
    
    private class OnSaveClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: Saving settings...");
			finishConfiguration();
		}
    	
    }
    
    private class OnSearchClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: Show search...");
			// Opens the platform search UI. onNewIntent handles the ACTION_SEARCH and ACTION_VIEW
			// intents that search produces.
			onSearchRequested();
		}
    	
    }    
	
    
    
    /**
     * Each call installs a new adapter, replacing any earlier list. Input such as
     * "AA#Alpha|BB#Beta" with current_CC "BB" adds Alpha and Beta, and selects position 1.
     */
    private void setCountries(String countries) {
    	if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: Setting countries (current_CC=" + current_CC + ") - " + countries);
		ArrayAdapter<MySpinnerData> m_Adapter = new ArrayAdapter<MySpinnerData>(this, android.R.layout.simple_spinner_item);
		mComboCountries.setAdapter(m_Adapter);
		
		// entries look like "code#name", separated by "|"
		String[] arr_countries = TextUtils.split(countries, "\\|");
		int currPos = 0;
		for (int i = 0; i<arr_countries.length; i++) {
			// Pieces without "#" are skipped, such as a bare trailing line separator. currPos
			// counts only added items, so it matches adapter positions.
			if (arr_countries[i].indexOf("#") >= 0) {
				String[] country_info = TextUtils.split(arr_countries[i], "\\#");
				m_Adapter.add(new MySpinnerData(country_info[1], country_info[0]));
				// Both sides are trimmed, so a code carrying the appended line separator still
				// matches.
				if (country_info[0].trim().equals(current_CC.trim())) {
					mComboCountries.setSelection(currPos);
				}
				currPos++;
			}
		}    	
    }
    
	private void setCities(String cities) {
		if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: Setting cities - " + cities);
		// Same "code#name" format and position counting as setCountries. Here the code is compared
		// with current_ICAO exactly, without trimming.
		ArrayAdapter<MySpinnerData> m_Adapter = new ArrayAdapter<MySpinnerData>(this, android.R.layout.simple_spinner_item);
		mComboCities.setAdapter(m_Adapter);
		
		String[] arr_cities = TextUtils.split(cities, "\\|");
		int currPos = 0;
		for (int i = 0; i<arr_cities.length; i++) {
			if (arr_cities[i].indexOf("#") >= 0) {
				String[] city_info = TextUtils.split(arr_cities[i], "\\#");
				m_Adapter.add(new MySpinnerData(city_info[1], city_info[0]));
				if (city_info[0].equals(current_ICAO)) mComboCities.setSelection(currPos);
				currPos++;
			}
		}
	}
	
    private void getCountries() {
		// Performs a blocking HTTP GET and hands the full body to setCountries. Any exception is
		// only logged and leaves the spinner as it was.
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			request.setURI(new URI("http://weather.station.example/digiweather/metar_get_countries.php"));
			HttpResponse response = client.execute(request);
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			try {
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			} finally {
			in.close();
			}
			String content = sb.toString();
			setCountries(content);
		} catch (Exception e) {
			if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: getCountries - exception: " + e.getMessage());
		}    	
		
		// Placed after the try block, so the dialog is cancelled on both success and failure.
		if (dialog != null) dialog.cancel();
	}
	
    private void getCities(String countryCode) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			// Same blocking fetch as getCountries, with the country code appended as the cc query
			// parameter.
			request.setURI(new URI("http://weather.station.example/digiweather/metar_get_locs.php?cc=" + countryCode));
			HttpResponse response = client.execute(request);
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			try {
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			} finally {
			in.close();
			}
			String content = sb.toString();
			setCities(content);
		} catch (Exception e) {
			if (BuildConfig.DEBUG) Log.v("DigiStation", "DigiSettings: getCities - exception: " + e.getMessage());
		}
		
		
		if (dialog != null) dialog.cancel();
    }
    
    
	/**
	 * ArrayAdapter displays toString(), so the spinner shows spinnerText while value carries the
	 * code saved in the settings.
	 */
	private class MySpinnerData {
		  String spinnerText;
		  String value;   
	 
		  public MySpinnerData(String spinnerText, String value) {          
		      this.spinnerText = spinnerText;
		      this.value = value;
		  }
	 
		  @Override
		  public String toString(){
		      return spinnerText;
		  }
	}    
	
}
