/*
 * Static helpers: points evenly spread on a circle, and a toast shown a limited number of times
 * per type.
 */
package biz.valdelix.phitdroid.third.nnew;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class Util
{
	public static final String MSG_GAME_MENU="mgm";
	
	/**
	 * Starts at angle 0 and steps by equal angles. For example, r = 10, n = 4 gives about (10,0),
	 * (0,10), (-10,0), (0,-10).
	 */
	public static float[][] calculateCrossPoints(float r, int numberOfPoints)
	{
		float[][] result = new float[numberOfPoints][2];
		for (int i = 0; i < numberOfPoints; i++)
		{
			double x = r * Math.cos((i) * Math.PI * 2 / numberOfPoints);
			double y = r * Math.sin((i) * Math.PI * 2 / numberOfPoints);
			result[i][0] = (float) x;
			result[i][1] = (float) y;
		}
		return result;
	}
	
	public static void showMsg(Context c, String msg, String type)
	{
		SharedPreferences sp = c.getSharedPreferences("phit_droid", Context.MODE_PRIVATE);
		// Each type key allows 3 showings, counted down in the phit_droid preferences.
		int count=sp.getInt(type, 3);
		if(count>0)
		{
			count--;
			sp.edit().putInt(type, count).commit();
		Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
		}
	}
}
