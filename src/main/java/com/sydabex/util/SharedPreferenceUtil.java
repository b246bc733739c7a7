/*
 * Stores and reads string values in a private SharedPreferences file named "config". save writes
 * synchronously and always returns true. get returns an empty string when the key has never been
 * saved.
 */
package com.sydabex.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {

    public static boolean save(Context context, String key, String value){

        String name="config";
        SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,value);
        // commit writes to storage before returning, so it blocks the caller, and its boolean
        // result is not checked.
        editor.commit();//提交修改
        return true;
    }

    public static String get(Context context, String key){
        String name="config";
        String value="";
        SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // The "" default is what callers such as isAgree treat as unset.
        value=sharedPreferences.getString(key,"");
        return value;


    }
}
