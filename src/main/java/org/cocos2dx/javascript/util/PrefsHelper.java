/*
 * Keeps one lazily created instance over a private preferences file named "test", through which
 * string and int values are written and read. init(Context) must run before any put or get, since
 * prefs and editor stay null until then.
 */
package org.cocos2dx.javascript.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    private static PrefsHelper instance;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;

    public static PrefsHelper getInstance() {
        if (instance == null) {
            instance = new PrefsHelper();
        }

        return instance;
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored when put returns.
        editor.commit();
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void init(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("test", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }
}
