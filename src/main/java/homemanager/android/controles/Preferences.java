/*
 * Reads login and fixed-address settings from the activity's private preferences store, with an
 * empty string for any unset key, and builds a web base URL from the stored IP and port.
 */
package homemanager.android.controles;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	private static final String PREFS_NAME = "HomeManagerPreferences";
	
	private Activity activity;

	public Preferences(Activity activity) {
		this.activity = activity;
	}
	
	public SharedPreferences getPrefs() {
		// Fetches the store from the activity again on each call.
		return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public String getUserLogin() {
		return getPrefs().getString("userLogin", "");
	}
	
	public String getUserPass() {
		return getPrefs().getString("actualPass", "");
	}
	
	public String getAdvancedPort() {
		return getPrefs().getString("advancedPort", "");
	}
	
	public String getAdvancedIp() {
		return getPrefs().getString("advancedIP", "");
	}

	// The fixed IP/port settings are in use whenever an IP has been stored
	public boolean useAdvanced() {
		return !getAdvancedIp().equals("");
	}
	
	public String getFixedIPPortUrl() {
		return "http://" + getAdvancedIp() + ":" + getAdvancedPort() + "/HomeWeb/";
	}
}
