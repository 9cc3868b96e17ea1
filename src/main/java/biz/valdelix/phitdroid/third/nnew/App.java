/*
 * Application subclass that the platform starts before any activity. It publishes itself through a
 * static instance, measures the screen in portrait terms, builds shared tile and background
 * bitmaps, and restores the stored promotion record. The nested Adv holds that record: a text, a
 * link, per-slot weights and ad keywords. Its rnd() draws a weighted slot index that activities
 * use to pick an ad layout. updateAdvConditionally throttles a background HTTP fetch; when the
 * fetch yields a usable record, it replaces both the in-memory copy and the private file the
 * record is loaded from. The remaining methods answer install and progress questions through the
 * package manager and LevelProvider.
 */
package biz.valdelix.phitdroid.third.nnew;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import biz.valdelix.phitdroid.fourth.Imgs4;
import biz.valdelix.phitdroid.third.R;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;

public class App extends Application
{
    /**
     * Set in onCreate. Adv.save, Game and Imgs reach shared state through it, so they assume
     * onCreate has already run.
     */
    public static App instance;

    public int             BOARD_WIDTH  = 8,
                           BOARD_HEIGHT = 10;

    public Imgs            imgs;
    public Bitmap          background;
    public Bitmap          bricks;
    public Bitmap          bricksSmall;
    /**
     * Display density scale. It must be set before initBg, which sizes bricksSmall from it.
     */
    public float           densityFactor;
    public static final boolean       KOREA = false;
    
    /**
     * Current promotion record. It starts from the saved file or the built-in default, and
     * Adv.save swaps it after a successful fetch.
     */
    public Adv adv;
    /**
     * Localized labels for difficulties 0 to 5, in that order.
     */
    public String[] diffText;

    public Imgs4 imgs4;

    /**
     * Shorter and longer screen sides in pixels, so the values are the same in either orientation.
     */
    public int    width,
                  height;

    @Override
    public void onCreate()
    {
        super.onCreate();
        diffText = new String[] { getString(R.string.novice), getString(R.string.normal), getString(R.string.expert),
                getString(R.string.master), getString(R.string.insane), getString(R.string.impossible) };

        instance = this;
        adv = Adv.load(this);
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        width = Math.min(d.getWidth(), d.getHeight());
        height = Math.max(d.getWidth(), d.getHeight());

        // Tiles get the full width but 80 pixels less height than the screen. Only the first
        // getInstance2 call creates the Imgs singleton, so these sizes stay fixed for the process.
        imgs = Imgs.getInstance2(this, width, height - 48 - 32);
        imgs4 = Imgs4.getInstance2(this, width, height);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        densityFactor = displayMetrics.density;

        // Runs last because bricksSmall depends on densityFactor, which is set just above.
        initBg(width, height);
    }

    private void initBg(int width, int height)
    {
        Bitmap tmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg4);
        background = Bitmap.createScaledBitmap(tmp, width, height, true);
        tmp.recycle();

        tmp = BitmapFactory.decodeResource(getResources(), R.drawable.bricks);
        // Strip height is width / 8 * 3 with the integer division done first, and the strip is ten
        // heights long. Width 480 gives 60 * 3 = 180 pixels high and 1800 wide; width 321 gives 40
        // * 3 = 120 high.
        bricks = Bitmap.createScaledBitmap(tmp, width / 8 * 3 * 10, width / 8 * 3, true);
        // Sized from density instead of screen width: density 1.5 gives 36 pixels high and 360
        // wide.
        bricksSmall = Bitmap.createScaledBitmap(tmp, (int)(densityFactor * 8f * 3f * 10f), (int)(densityFactor * 8f * 3f), true);
        tmp.recycle();
    }

    /**
     * Starts updateAdv at most once per three minutes (180000 ms), measured against a timestamp
     * kept in the app_adv preferences. With nothing stored, the default 0 makes the first call
     * fetch.
     */
    public void updateAdvConditionally()
    {
        SharedPreferences prefs = getSharedPreferences("app_adv", Context.MODE_PRIVATE);
        long lastUpdateTime = prefs.getLong("lastUpdateTime", 0);
        long period = 3 * 60 * 1000;
        if (lastUpdateTime + period < System.currentTimeMillis())
        {
            // The time is stored before the fetch starts, so a failed or empty fetch still waits
            // the full period before the next try.
            lastUpdateTime = System.currentTimeMillis();
            prefs.edit().putLong("lastUpdateTime", lastUpdateTime).commit();
            updateAdv();
        }
    }

    /**
     * Fetches a new record off the main thread and hands it back on the main thread. Any failure
     * yields null and leaves the current record untouched.
     */
    private void updateAdv()
    {
        new AsyncTask<Void, Void, Adv>()
        {
            @Override
            protected Adv doInBackground(Void... params)
            {
                int curVersion = 0;
                try
                {
                    // If the package info cannot be read, version 0 goes into the query.
                    curVersion = getPackageManager().getPackageInfo("biz.valdelix.phitdroid.third", 0).versionCode;
                }
                catch (Exception e)
                {
                    // ignore
                }
                Adv adv = null;
                HttpURLConnection conn = null;
                InputStream is = null;
                DataInputStream dis = null;
                try
                {
                    // serverUrl may send the request to another host. The query carries the
                    // version code and the KOREA flag.
                    URL updateURL = new URL(serverUrl("https://www.adserver.example/adv?app=biz.valdelix.phitdroid.third&v=" + curVersion + "&korea=" + KOREA));
                    conn = (HttpURLConnection) updateURL.openConnection();
                    conn.addRequestProperty("Cache-Control", "no-cache");
                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK)
                    {
                        is = conn.getInputStream();
                        dis = new DataInputStream(is);
                        // Expected body: two UTF strings (text, then link), a signed byte count,
                        // that many signed weight bytes, then a keywords string.
                        String advText = dis.readUTF();
                        String advURL = dis.readUTF();
                        byte len = dis.readByte();
                        // A negative count rejects the body. A count of 0 also ends with null,
                        // because then no weight can be positive.
                        if (len < 0)
                        {
                            return null;
                        }
                        byte[] adsDiv = new byte[len];
                        boolean hasWeight = false;
                        for (int i = 0; i < len; i++)
                        {
                            adsDiv[i] = dis.readByte();
                            if (adsDiv[i] > 0)
                            {
                                hasWeight = true;
                            }
                        }
                        String keywords = dis.readUTF();
                        // Only a record with at least one positive weight is kept, because rnd()
                        // draws from a pool built from the weights. For example, weights 0,0
                        // return null.
                        if (hasWeight)
                        {
                            adv = new Adv(advText, advURL, adsDiv, keywords);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Network errors, parse errors and bodies that are too short are logged, and
                    // the method returns null.
                    Log.e("EE", "e", e);
                }
                finally
                {
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                    if (is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    if (dis != null)
                    {
                        try
                        {
                            dis.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }

                }
                return adv;
            }

            @Override
            protected void onPostExecute(Adv adv)
            {
                // Runs on the main thread, the same thread on which activities read
                // App.instance.adv.
                if (adv != null)
                {
                    Adv.save(App.this, adv);
                }
            }
        }.execute();
    }

    /**
     * The URL a network call names. When the JVM system property phitdroid.server is set (for
     * example http://127.0.0.1:8780), it replaces the URL's scheme and host; path and query stay.
     */
    public static String serverUrl(String url)
    {
        // Without the property, the URL is returned unchanged.
        String server = System.getProperty("phitdroid.server");
        if (server == null)
        {
            return url;
        }
        // The pattern stops at the first slash or question mark, so any port goes away with the
        // host. quoteReplacement keeps a dollar sign or backslash in the property literal.
        return url.replaceFirst("^\\w+://[^/?]+", Matcher.quoteReplacement(server));
    }

    /**
     * Serializable so it can be stored whole in the private adv file. The weight table is stored,
     * but the expanded pool is transient and rebuilt on demand.
     */
    public static class Adv implements Serializable
    {
        public final String advText;
        public final String advUrl;
        public final String keywords;

        private final byte[] adsDiv;
        /**
         * Expanded pool with one entry per unit of weight. Being transient, it is null after
         * deserialization until rnd() runs.
         */
        private transient ArrayList<Byte>  rnd;

        public Adv(String advText, String advUrl, byte[] adsDiv, String keywords)
        {
            this.advText = advText;
            this.advUrl = advUrl;
            this.adsDiv = adsDiv;
            this.keywords = keywords;
        }

        /**
         * Builds the pool once, then shuffles it and takes the first entry, so each slot index
         * comes out with probability weight / total. Weights 0,6,6 give six 1s and six 2s: 1 and 2
         * each come out half the time, and 0 never does. It needs at least one positive weight,
         * which updateAdv and the default both supply.
         */
        public byte rnd()
        {
            if (rnd == null)
            {
                rnd = new ArrayList<Byte>(10);
                for (byte i = 0; i < adsDiv.length; i++)
                {
                    byte m = adsDiv[i];
                    for (int j = 0; j < m; j++)
                    {
                        rnd.add(i);
                    }
                }
            }
            Collections.shuffle(rnd);
            return rnd.get(0);
        }

        /**
         * Reads the record written by save. If the file is missing or cannot be deserialized, it
         * falls through to the built-in default.
         */
        public static Adv load(Context c)
        {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try
            {
                fis = c.openFileInput("adv");
                ois = new ObjectInputStream(fis);
                return (Adv) ois.readObject();
            }
            catch (Exception e)
            {
                // ignore
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
                if (ois != null)
                {
                    try
                    {
                        ois.close();
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
            }
            // Built-in default: slot 0 has weight 0, and slots 1 and 2 have weight 6 each.
            Adv adv = new Adv("Puzzle Attack !", "market://details?id=biz.valdelix.puzzleattack", new byte[] { 0, 6, 6 }, "online games gaming");
            return adv;
        }

        /**
         * Updates the in-memory record first, so the new record is used even if writing the file
         * fails. Write errors are swallowed.
         */
        public static void save(Context c, Adv adv)
        {
            instance.adv = adv;
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try
            {
                // MODE_PRIVATE replaces the previous file contents.
                fos = c.openFileOutput("adv", Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(adv);
                oos.flush();
            }
            catch (Exception e)
            {
                // ignore
            }
            finally
            {
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
                if (oos != null)
                {
                    try
                    {
                        oos.close();
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * True when any of indices 0 to 7 gives a LevelProvider.getLocked value other than -1.
     * Evaluation stops at the first such index.
     */
    public boolean isPhit3()
    {
        return LevelProvider.getLocked(this, 0) != -1 || LevelProvider.getLocked(this, 1) != -1
                || LevelProvider.getLocked(this, 2) != -1 || LevelProvider.getLocked(this, 3) != -1
                || LevelProvider.getLocked(this, 4) != -1 || LevelProvider.getLocked(this, 5) != -1
                || LevelProvider.getLocked(this, 6) != -1 || LevelProvider.getLocked(this, 7) != -1;
    }
    
    /**
     * getApplicationInfo throws when the named package is absent. The catch turns that into false.
     */
    public boolean isGoodbyeBrickInstalled()
    {
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo("biz.valdelix.goodbyebrick", PackageManager.GET_META_DATA);
            if (ai != null)
            {
                return true;
            }
        }
        catch (Exception e)
        {          
        }
        return false;
    }
    
    /**
     * Same check as isGoodbyeBrickInstalled, for a different package name.
     */
    public boolean isFlingInstalled()
    {
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo("biz.valdelix.shot.third", PackageManager.GET_META_DATA);
            if (ai != null)
            {
                return true;
            }
        }
        catch (Exception e)
        {          
        }
        return false;
    }
}
