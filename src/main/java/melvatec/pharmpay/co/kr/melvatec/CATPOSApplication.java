/*
 * Holds the single Application object in a static field and offers static helpers that read and
 * write settings through it. Login flags, the saved tax number and password, and generic string or
 * int keys go in a private preference file named "pref_name". Seller details, network endpoints,
 * ad data and view mode go in the app's default shared preferences, so a key written in one store
 * is not visible in the other. onCreate must have run before any static helper is called, because
 * each one dereferences the stored instance. Every setter commits synchronously, and ports and the
 * view mode are stored as strings and turned into ints on read.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Static accessors let callers use preferences and the input method service without holding a
 * Context of their own.
 */
public class CATPOSApplication extends Application {
    /**
     * Returns whatever onCreate stored, which is null before the application has been created;
     * synchronized guards only this read, not the assignment in onCreate.
     */
    public static synchronized CATPOSApplication getInstance(){
        return sInstance;
    }

    /**
     * Set in onCreate and used as the Context by every static helper below.
     */
    private static CATPOSApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishing this instance here is what makes the static helpers usable; calling them
        // earlier throws a NullPointerException.
        sInstance = this;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static void showKeyboard(View v, boolean is_show) {
        // Fetches the input method service through the application context, so it works for a view
        // from any activity.
        InputMethodManager oInputManager = (InputMethodManager)sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
        // True asks for the soft keyboard for v with no flags; false hides it using v's window
        // token, so v should belong to the window that currently has the keyboard.
        if(is_show)
            oInputManager.showSoftInput(v, 0);
        else
            oInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    // 개별록인 ID 부분
    public static SharedPreferences getSharedPref() {
        // Gives callers the same private "pref_name" file the helpers below use, for reads or
        // edits that have no dedicated method.
        return sInstance.getSharedPreferences("pref_name", MODE_PRIVATE);
    }
    /**
     * Each setter in this group edits the "pref_name" file and uses commit, which writes to disk
     * on the calling thread before returning.
     */
    public static void setSaveID(boolean bVal) {
        SharedPreferences pref = sInstance.getSharedPreferences("pref_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("save_id", bVal);
        editor.commit();
    }
    /**
     * Defaults to false when the flag has never been saved.
     */
    public static boolean getSaveID() {
        SharedPreferences pref = sInstance.getSharedPreferences("pref_name", MODE_PRIVATE);
        return pref.getBoolean("save_id", false);
    }
    public static void setAutoLogin(boolean bVal) {
        SharedPreferences pref = sInstance.getSharedPreferences("pref_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("auto_login", bVal);
        editor.commit();
    }
    public static boolean getAutoLogin() {
        SharedPreferences pref = sInstance.getSharedPreferences("pref_name", MODE_PRIVATE);
        return pref.getBoolean("auto_login", false);
    }
    public static void setLogin_taxno(String strVal) {
        SharedPreferences pref = sInstance.getSharedPreferences("pref_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("login_taxno", strVal);
        editor.commit();
    }
    /**
     * Returns null, not an empty string, when no value was stored, so callers must check before
     * using it.
     */
    public static String getLogin_taxno() {
        SharedPreferences pref = sInstance.getSharedPreferences("pref_name", MODE_PRIVATE);
        return pref.getString("login_taxno", null);
    }
    public static void setLogin_pw(String strVal) {
        SharedPreferences pref = sInstance.getSharedPreferences("pref_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("login_pw", strVal);
        editor.commit();
    }
    public static String getLogin_pw() {
        SharedPreferences pref = sInstance.getSharedPreferences("pref_name", MODE_PRIVATE);
        return pref.getString("login_pw", null);
    }
    /**
     * Generic accessors for arbitrary keys in "pref_name"; the typed getters throw
     * ClassCastException if the key holds a value of another type, as SharedPreferences does on a
     * type mismatch.
     */
    public static String getSharedPrefString(String strKey, String strDefault) {
        SharedPreferences pref = sInstance.getSharedPreferences("pref_name", MODE_PRIVATE);
        return pref.getString(strKey, strDefault);
    }
    public static int getSharedPrefInt(String strKey, int nDefault) {
        SharedPreferences pref = sInstance.getSharedPreferences("pref_name", MODE_PRIVATE);
        return pref.getInt(strKey, nDefault);
    }
    public static void setSharedPrefString(String strKey, String strValue) {
        SharedPreferences pref = sInstance.getSharedPreferences("pref_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(strKey, strValue);
        editor.commit();
    }
    public static void setSharedPrefInt(String strKey, int nValue) {
        SharedPreferences pref = sInstance.getSharedPreferences("pref_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(strKey, nValue);
        editor.commit();
    }
    /**
     * Removing a key makes later getters fall back to their defaults; for example, getLogin_pw
     * then returns null.
     */
    public static void removeSharedPref(String strKey) {
        SharedPreferences pref = sInstance.getSharedPreferences("pref_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(strKey);
        editor.commit();
    }

    //개별정보
    public static String getSellerId() {
        // Seller fields come from the default preferences, a different file from "pref_name", and
        // absent values read as an empty string.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        return pref.getString("cfg_seller_id", "");
    }
    public static void setSellerId(String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cfg_seller_id", value);
        editor.commit();
    }
    public static String getSellerName() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        return pref.getString("cfg_seller_name", "");
    }
    public static void setSellerName(String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cfg_seller_name", value);
        editor.commit();
    }
    public static String getSellerPermission() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        return pref.getString("cfg_seller_permission", "");
    }
    public static void setSellerPermission(String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cfg_seller_permission", value);
        editor.commit();
    }

    //기본설정
    public static String getGatewayIP() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        return pref.getString("cfg_gateway_ip", "");
    }
    public static int getGatewayPort() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        // The port is kept as a string and parsed on each read; when nothing is saved, the string
        // "19988" is parsed.
        return Utils.parseInt(pref.getString("cfg_gateway_port", "19988"));
    }
    public static void setGatewayIP(String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cfg_gateway_ip", value);
        editor.commit();
    }
    /**
     * Takes a string so the stored type matches what getGatewayPort reads; an int stored under
     * this key would make getString throw.
     */
    public static void setGatewayPort(String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cfg_gateway_port", value);
        editor.commit();
    }
    public static String getCatIP() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        return pref.getString("cfg_cat_ip", "");
    }
    public static int getCatPort() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        // Uses the same stored-string scheme and the same default string as the gateway port.
        return Utils.parseInt(pref.getString("cfg_cat_port", "19988"));
    }
    public static void setCatIP(String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cfg_cat_ip", value);
        editor.commit();
    }
    public static void setCatPort(String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cfg_cat_port", value);
        editor.commit();
    }
    public static String getDBIP() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        return pref.getString("cfg_db_ip", "");
    }
    public static int getDBPort() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        // Same stored-string scheme, with its own default string "4509".
        return Utils.parseInt(pref.getString("cfg_db_port", "4509"));
    }
    public static void setDBIP(String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cfg_db_ip", value);
        editor.commit();
    }
    /**
     * Like the other port setters, stores the text as given, so any validation has to happen
     * before this call.
     */
    public static void setDBPort(String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cfg_db_port", value);
        editor.commit();
    }

    public static String getAD_DATA() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        // Returns the raw text under cfg_advertising, or an empty string when it is unset; any
        // structure inside it is left to the caller.
        return pref.getString("cfg_advertising", "");
    }
    public static void setAD_DATA(String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cfg_advertising", value);
        editor.commit();
    }

    public static int getViewModeType() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        // The default here is an empty string, so an unset mode yields whatever Utils.parseInt
        // returns for empty input.
        return Utils.parseInt(pref.getString("cfg_view_mode", ""));
    }
    /**
     * Stored as a string to match the getString read in getViewModeType.
     */
    public static void setViewModeType(String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cfg_view_mode", value);
        editor.commit();
    }
}
