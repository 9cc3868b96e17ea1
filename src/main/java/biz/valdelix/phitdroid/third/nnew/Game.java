/*
 * Activity that plays one level. It reads the difficulty and level index from its intent, picks
 * one of two ad layouts by a weighted draw, and connects the shared tiles, a Model for the level
 * and the Panel view. Imgs.init2 must run before the Model is built and the panel height is set,
 * because it fixes the board size both use. The options menu resets, exits or advances. onPause
 * writes level progress through LevelProvider and records the last difficulty and level index in
 * preferences, which removeLastGame clears.
 */
package biz.valdelix.phitdroid.third.nnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;

import biz.valdelix.ExtendedAdSenseSpec;
import biz.valdelix.phitdroid.third.R;
import biz.valdelix.phitdroid.third.nnew.model.Level;
import biz.valdelix.phitdroid.third.nnew.model.Model;

import com.admob.android.ads.AdView;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

import java.util.List;

public class Game extends Activity
{
    private Panel panel;
    private Model model;

    private Imgs imgs;

    private GoogleAdView googleAdView;

    private static final String CLIENT_ID     = "ca-mb-app-pub-0000000000000000";
    private static final String CHANNEL_ID_LIGHT  = "0000000000";
    private static final String CHANNEL_ID_DARK  = "0000000000";
    private static final String COMPANY_NAME  = "Example Studio";
    private static final String APP_NAME      = "Phit Droid 3rd Edition";

    /**
     * Last created Game. Each onCreate overwrites it, and it is never cleared.
     */
    public static Game      game;
    public int              diff;
    private int levelIndex;
    /**
     * Static copy of diff from the most recent onCreate.
     */
    public static int diff2; 
    private Display d;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        game = this;
        getWindow().getDecorView().setBackgroundColor(0xffffffaa);

        // Each branch calls setContentView, so this must come before findViewById for the panel.
        // With the default weights, slot 2 wins half the time and shows the AdMob layout.
        switch (App.instance.adv.rnd())
        {
        case 2:
            admob();
            break;
        default:
            gad();
        }

        imgs = App.instance.imgs;
        // The intent must carry diff and levelIndex extras; an intent with no extras fails here.
        diff = getIntent().getExtras().getInt("diff");
        diff2 = diff;
        // Sets Model.BOARD_WIDTH, Model.BOARD_HEIGHT and the tile width for this difficulty before
        // the Model is built.
        imgs.init2(diff);
        LevelProvider lp = LevelProvider.getInstance(getApplicationContext(), diff);

        levelIndex = getIntent().getExtras().getInt("levelIndex");
        l = lp.getLevel(levelIndex);

        model = new Model(l);
        

        panel = (Panel) findViewById(R.id.panel);
        FrameLayout.LayoutParams panelLayout = (FrameLayout.LayoutParams) panel.getLayoutParams();
       
        
        panel.setKeepScreenOn(true);
        panel.imgs = imgs;
        panel.model = model;
        panel.game = this;
        panel.setBackgroundColor(0xffffffaa);

        // Panel height is tile width times rows; for example, 40-pixel tiles and 10 rows give 400.
        panelLayout.height = imgs.width * Model.BOARD_HEIGHT;
        
        // Shows a hint about the menu, passing Util.MSG_GAME_MENU to Util.showMsg.
        Util.showMsg(this, "Press menu button and see options", Util.MSG_GAME_MENU);
    }

    /**
     * AdSense layout. The spec is built in onPostExecute on the main thread, using keywords from
     * the current promotion record, and ads refresh every 180 seconds.
     */
    private void gad()
    {
        setContentView(R.layout.gamenew_g);

        googleAdView = (GoogleAdView) findViewById(R.id.adview);

        AsyncTask<Void, Void, List<Address>> task = new AsyncTask<Void, Void, List<Address>>()
        {
            @Override
            protected List<Address> doInBackground(Void... params)
            {
                return null;
            }

            @Override
            protected void onPostExecute(List<Address> result)
            {
                ExtendedAdSenseSpec adSenseSpec = (ExtendedAdSenseSpec) new ExtendedAdSenseSpec(CLIENT_ID).setCompanyName(COMPANY_NAME)
                        .setAppName(APP_NAME).setKeywords(App.instance.adv.keywords)
                        .setAdType(AdSenseSpec.AdType.TEXT_IMAGE).setAdTestEnabled(App.KOREA).setChannel(CHANNEL_ID_DARK)
                        .setExpandDirection(AdSenseSpec.ExpandDirection.TOP);

                String countryCode = null;
                String cityName = null;

                // Country code and admin area come from the first addresses that carry them, with
                // spaces in the area turned into plus signs. Each is set on the spec only if
                // found.
                if (result != null)
                {
                    for (Address address : result)
                    {
                        if (address.getCountryCode() != null)
                        {
                            countryCode = address.getCountryCode();
                        }
                        if (address.getAdminArea() != null)
                        {
                            cityName = address.getAdminArea().replaceAll(" ", "+");
                        }
                        if (countryCode != null && cityName != null)
                        {
                            break;
                        }
                    }
                }
                if (countryCode != null)
                {
                    adSenseSpec.setUserCountry(countryCode);
                }
                if (cityName != null)
                {
                    adSenseSpec.setUserCity(cityName);
                }
                googleAdView.setAutoRefreshSeconds(3 * 60);
                googleAdView.showAds(adSenseSpec);

            }
        };
        task.execute();
    }

    /**
     * AdMob layout, with the view's request interval set to 20.
     */
    private void admob()
    {
        setContentView(R.layout.gamenew_a);

        final AdView ad = (AdView) findViewById(R.id.ad);
        ad.setRequestInterval(20);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item ids 1, 2 and 3 are matched in onOptionsItemSelected.
        menu.add(0, 1, 0, "Reset").setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, 2, 0, "Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        final LevelProvider lp = LevelProvider.getInstance(this, diff);
        // Next Level is offered only below the last index; with 30 levels, index 29 gets no item.
        if (levelIndex < lp.getNumberOfLevels() - 1)
        {
            menu.add(0, 3, 0, "Next Level").setIcon(android.R.drawable.ic_menu_more);
        }
        return true;
    }

    /**
     * Level currently being played. nextLevel replaces it, and onPause saves it.
     */
    private Level l;

    /**
     * Advances only if a next level exists and LevelProvider allows it, saving the current level
     * first; otherwise a dialog explains why. The bound is checked again here because a menu item
     * added earlier can still lead to this call.
     */
    public void nextLevel()
    {
        LevelProvider lp = LevelProvider.getInstance(this, diff);

        if (levelIndex + 1 < lp.getNumberOfLevels() && lp.canPlay(levelIndex + 1))
        {
            lp.saveLevel(l);
            l = lp.getLevel(++levelIndex);

            model = new Model(l);
            panel.model = model;
            panel.invalidate();
        }
        else
        {
            String title = "Level locked";
            // levelIndex + 1 is the one-based number of the level being played; for example, index
            // 4 reads as level #5.
            String message = "Complete level #" + (levelIndex + 1) + " first";
            if (levelIndex + 1 >= lp.getNumberOfLevels())
            {
                title = "no more levels";
                message = title;
            }
            AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(title).setMessage(message);
            b.setIcon(R.drawable.icon);
            b.setPositiveButton("OK", null);
            b.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 1:
                // Clears the stored level in the provider, then refreshes the model in place and
                // redraws.
                LevelProvider.getInstance(getApplicationContext(), diff).resetLevel(model.level);
                model.refresh();
                panel.invalidate();
                break;
            case 2:
                finish();
                break;
            case 3:
                nextLevel();
                break;
        }
        return false;
    }

    @Override
    protected void onPause()
    {
        // Copies the current level into the provider, persists the provider, then stores the
        // last-game keys.
        LevelProvider lp = LevelProvider.getInstance(getApplicationContext(), diff);
        lp.saveLevel(l);
        LevelProvider.save(getApplicationContext(), lp);
        storeLastGame();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Read on every resume, so a change made in preferences applies when play returns.
        panel.superSlide = Pref.isSuperSlide(this);
    }

    private void storeLastGame()
    {
        SharedPreferences.Editor e = getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
        e.putInt("level", levelIndex);
        // Both puts share one editor, so the single commit writes level and diff together.
        e.putInt("diff", diff).commit();
    }

    /**
     * Removes the two keys that storeLastGame writes.
     */
    public static void removeLastGame(Context c)
    {
        SharedPreferences.Editor e = c.getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
        e.remove("level");
        e.remove("diff").commit();
    }
}
