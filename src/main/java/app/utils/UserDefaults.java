/*
 * Wraps one private SharedPreferences file named user_defaults with typed getters and setters for
 * the login, network and server settings. Getters read stored values directly, but every setter
 * writes into the single Editor made in the constructor. Nothing is stored, or visible to getters,
 * until save commits the pending writes synchronously. Missing string keys read as the empty
 * string, missing numbers as 0 and missing flags as false.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.ixtenor.pro.R;

/** The app's stored settings. Setters take effect when save() is called. */
public class UserDefaults {

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * One editor for the object's whole life: puts from several setters pile up, and one save
     * commits them all together.
     */
    private final SharedPreferences.Editor editor;

    public UserDefaults(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("user_defaults", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void save() {
        editor.commit();
    }

    private String get(String key) {
        // An unset string key gives the empty string, never null, so callers can split or compare
        // without a null check.
        return prefs.getString(key, "");
    }

    private void set(String key, String value) {
        editor.putString(key, value);
    }

    public boolean isLoggedIn() { return prefs.getBoolean("logged_in", false); }
    public void setLoggedIn(boolean loggedIn) { editor.putBoolean("logged_in", loggedIn); }
    public boolean shouldAutoLogout() { return prefs.getBoolean("auto_logout", false); }
    public void setShouldAutoLogout(boolean autoLogout) { editor.putBoolean("auto_logout", autoLogout); }
    public int getNetwork() { return prefs.getInt("network", 0); }
    public void setNetwork(int network) { editor.putInt("network", network); }
    public int getSelectedServerPosition() { return prefs.getInt("server_position", 0); }
    public void setSelectedServerPosition(int position) { editor.putInt("server_position", position); }

    public String getUserName() { return get("user_name"); }
    public void setUserName(String userName) { set("user_name", userName); }
    public String getPassword() { return get("password"); }
    public void setPassword(String password) { set("password", password); }
    public String getValidity() { return get("validity"); }
    public void setValidity(String validity) { set("validity", validity); }
    public void setRemainingDays(String days) { set("remaining_days", days); }
    public void setServer(String server) { set("server", server); }
    public void setDuServer(String server) { set("du_server", server); }
    public String getEtisalatServerList() { return get("etisalat_servers"); }
    public void setEtisalatServerList(String list) { set("etisalat_servers", list); }
    public String getDUServerList() { return get("du_servers"); }
    public void setDuServerList(String list) { set("du_servers", list); }
    public String getAnyConnectServer() { return get("anyconnect_server"); }
    public void setAnyConnectServer(String server) { set("anyconnect_server", server); }
    public String getSni() { return get("sni"); }
    public String getOneSignalID() { return get("onesignal_id"); }
    /**
     * These two have their own defaults instead of the empty string: a loopback address, and the
     * config_url string resource.
     */
    public String getEncServer() { return prefs.getString("enc_server", "127.0.0.1"); }
    public String getConfigURL() { return prefs.getString("config_url", context.getString(R.string.config_url)); }

    public String getUdid() {
        // Comes from the system's secure settings, not from the preferences file, so save and the
        // setters do not affect it.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
