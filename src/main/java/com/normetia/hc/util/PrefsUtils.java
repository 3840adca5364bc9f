/*
 * Reads and writes strings and booleans in one private SharedPreferences file through the
 * MyApplication.instance singleton, which must exist before any call. loadUserCredentials uses the
 * saved temporary name and password to fill the current user. It only does this when no user is
 * set yet.
 */
package com.normetia.hc.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetia.hc.MyApplication;
import com.normetia.hc.model.UserDao;

public class PrefsUtils {

    public static String getStringPref( final String key ) {
        SharedPreferences settings = MyApplication.instance.getSharedPreferences("com.keffortless.a.prefs", Context.MODE_PRIVATE);
        // A missing key yields an empty string, so loadUserCredentials passes "" for credentials
        // that were never saved.
        return settings.getString(key, "");
    }

    public static Boolean getBooleanPref( final String key, boolean defaultValue ) {
        SharedPreferences settings = MyApplication.instance.getSharedPreferences("com.keffortless.a.prefs", Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    public static void loadUserCredentials() {
        // This guard makes repeated calls cheap and keeps an already loaded user from being
        // replaced.
        if (MyApplication.instance.currentUser == null) {
            String userName = getStringPref( "KEY_USER_NAME_TEMP" );
            String passWord = getStringPref( "KEY_USER_PWD_TEMP" );
            // The lookup result is stored as-is, so whatever findByCredentials returns for unknown
            // credentials becomes the current user.
            MyApplication.instance.currentUser = UserDao.getInstance().findByCredentials(userName , passWord);
        }
    }

    public static void putStringPref( final String key, final String value ) {
        SharedPreferences settings = MyApplication.instance.getSharedPreferences("com.keffortless.a.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if ( editor != null ){
            editor.putString(key, value);
            // commit writes synchronously, so the caller blocks until the value is on disk.
            editor.commit();
        }
    }

}
