/*
 * Helpers for touch-probe geometry and for a toast that shows only a limited number of times.
 */
package biz.valdelix.phitdroid.fourth;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class Util {

    public static final String MSG_GAME_MENU = "mgm_new";

    /**
     * Returns edgeCount points spaced evenly on a circle of radius distance around the origin, at
     * angles 2πi/edgeCount starting on the positive x axis. Example: distance 10 and edgeCount 4
     * give about (10,0), (0,10), (-10,0), (0,-10).
     */
    public static float[][] calculateCrossPoints(float distance, int edgeCount) {
        float[][] cps = new float[edgeCount][2];
        for (int i = 0; i < edgeCount; i++) {
            double x = distance * Math.cos(Math.PI * i * 2 / edgeCount);
            double y = distance * Math.sin(Math.PI * i * 2 / edgeCount);
            cps[i][0] = (float) x;
            cps[i][1] = (float) y;
        }
        return cps;
    }

    // shows the message at most three times per type
    public static void showMsg(Context c, String msg, String type) {
        SharedPreferences sp = c.getSharedPreferences("phit_droid4", Context.MODE_PRIVATE);
        byte maxCount = 3;
        // The count is stored under the type string as key in the phit_droid4 file, and a type
        // with no stored key starts at maxCount.
        int count = sp.getInt(type, maxCount);
        if (count > 0) {
            sp.edit().putInt(type, --count).commit();
            Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
        }
    }
}
