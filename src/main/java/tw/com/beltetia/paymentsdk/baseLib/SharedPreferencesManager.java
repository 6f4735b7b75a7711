/*
 * Wraps the SDK's private SharedPreferences file for string storage; every write uses synchronous
 * commit.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

public class SharedPreferencesManager {
    private SharedPreferences pref = null;

    public SharedPreferencesManager(Activity act) {
        pref = act.getSharedPreferences(Config.SharedPreferences_NAME, Activity.MODE_PRIVATE);
    }

    public void RemoveAll() {
        pref.edit().clear().commit();
    }

    public String getData(String key) {
        Log.e("SharedPreferencesManager", "getData[" + key + "]= " + pref.getString(key, "null"));
        // A missing key returns the literal text "null", not a Java null, so callers must compare
        // against that string.
        return pref.getString(key, "null");
    }

    public void putData(String key, String value) {
        pref.edit().putString(key, value).commit();
    }

}
