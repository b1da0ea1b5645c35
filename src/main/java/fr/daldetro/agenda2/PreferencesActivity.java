/*
 * Shows the settings screen built from the preferences XML resource and titles it with the app
 * name.
 */
package fr.daldetro.agenda2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity {
	/**
	 * Keys under which the map center is saved as integer millionths of a degree.
	 */
	public static final String CENTER_LAT = "centerLat";
	public static final String CENTER_LNG = "centerLng";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        addPreferencesFromResource(R.xml.preferences);
        
		String title = this.getString(R.string.menu_settings);
        this.setTitle(this.getText(R.string.app_name) + " - " + title);
	}
}
