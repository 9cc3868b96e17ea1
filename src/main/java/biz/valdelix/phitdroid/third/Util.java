/*
 * Shows a toast only while a per-key counter in private preferences stays positive, and computes
 * evenly spaced points on a circle.
 */
package biz.valdelix.phitdroid.third;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class Util {
	public final static String MSG_GAME_MENU = "mgm";

	public static void showMsg(Context context, String msg, String which) {
		int count;
		SharedPreferences preferences = context.getSharedPreferences("phit_droid",
				Context.MODE_PRIVATE);
		// An unset key defaults to 3, so each message shows at most three times before the stored
		// count reaches 0.
		count = preferences.getInt(which, 3);
		if (count > 0) {
			preferences.edit().putInt(which, --count).commit();
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}

	public static float[][] calculateCrossPoints(float radius, int noOfPoints) {
		float[][] ret;
		ret = new float[noOfPoints][2];
		for (int n = 0; n < noOfPoints; n++) {
			// Angles step by 2π/noOfPoints from 0: four points at radius 1 give roughly (1,0),
			// (0,1), (-1,0), (0,-1).
			double t = 2 * Math.PI * n / (noOfPoints);
			double x = radius * Math.cos(t);
			double y = radius * Math.sin(t);
			ret[n][0] = (float) x;
			ret[n][1] = (float) y;
		}
		return ret;
	}
}
