/*
 * Shows the settings screen built from the pre4 XML and offers static readers for each setting
 * from the default shared preferences. Each reader has its own default, so a setting the user
 * never changed still yields a value, and getSlideMode turns the stored string into one of Panel's
 * SLIDE_ constants.
 */
package biz.valdelix.phitdroid.fourth;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import biz.valdelix.phitdroid.third.R;

public class Pref extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.app_name4);
        addPreferencesFromResource(R.xml.pre4);
    }

    // ====INTERFACE====
    public static boolean isSuperSlide(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("slide_mode", false);
    }

    /**
     * Maps the stored mode name to a Panel constant, with no_push2 as the default. An unknown
     * string throws, so the values in the preference XML must match these four names.
     */
    public static int getSlideMode(Context context) {
        String s = PreferenceManager.getDefaultSharedPreferences(context).getString("slide_mode2", "no_push2");
        int i;
        if (s.equals("classic")) {
            i = Panel.SLIDE_CLASSIC;
        } else if (s.equals("classic_sensitive")) {
            i = Panel.SLIDE_CLASSIC_SENSITIVE;
        } else if (s.equals("no_push")) {
            i = Panel.SLIDE_NO_PUSH;
        } else if (s.equals("no_push2")) {
            i = Panel.SLIDE_NO_PUSH2;
        } else {
            throw new RuntimeException();
        }
        return i;
    }

    public static boolean alwaysShowRectangle(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("always_show_rectangle", true);
    }

    public static boolean isPushOn(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("push_on", true);
    }

    /**
     * The size is stored as a string with default "1" and parsed with Integer.valueOf, so a
     * non-numeric value throws NumberFormatException.
     */
    public static int getBoardSize(Context c) {
        String s = PreferenceManager.getDefaultSharedPreferences(c).getString("board_size", "1");
        return Integer.valueOf(s);
    }

    public static boolean unscrambleSolvedLevels(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("unscramble_solved_levels", true);
    }

    public static String getTheme(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("theme", "brick");
    }

    public static boolean isContinueLastGameAtStartup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("continue_last_game_at_startup", false);
    }
}
