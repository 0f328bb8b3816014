/*
 * Keeps two app settings in a private SharedPreferences file: a code under "mc" and a
 * privacy-accepted flag under "privacy". The preferences object is fetched lazily once and reused,
 * and writes use commit, so they finish before the setter returns.
 */
package com.mivaren.dramamaster;

import android.content.SharedPreferences;
import android.util.Log;

import com.lemonvp.dramagather.DramaMasterApplication;

public  class ConfigStore {
    static  SharedPreferences prefs = null;
    public static void setCode(String code){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("mc", code);
        editor.commit();
    }

    /**
     * DramaMasterApplication.instance must already be set when this first runs.
     */
    private static  SharedPreferences getPrefs(){
        if (prefs == null) {
            prefs = DramaMasterApplication.instance.getSharedPreferences("configData", DramaMasterApplication.MODE_PRIVATE);
        }
        return prefs;

    }
    public static String getCode(){
        // Null until setCode has stored a value.
        return getPrefs().getString("mc", null);
    }

    public static  void setPrivacyAccepted(){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("privacy", true);
       boolean res =  editor.commit();
        Log.e("write file","localData:"+res);
    }
    public static  Boolean isPrivacyAccepted() {
        // False until setPrivacyAccepted has committed true.
        return getPrefs().getBoolean("privacy", false);
    }


}
