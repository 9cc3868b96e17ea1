/*
 * Settings screen built from the R.xml.pre resource, plus a static reader for the slide_mode flag
 * in the default shared preferences.
 */
package biz.valdelix.phitdroid.third.nnew;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import biz.valdelix.phitdroid.third.R;

public class Pref extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pre);
    }
    
    public static boolean isSuperSlide(Context context)
    {
    	// An unset slide_mode counts as true.
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	return sp.getBoolean("slide_mode", true);
    }
}
