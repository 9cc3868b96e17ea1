/*
 * Runs one puzzle level on screen: it reads a difficulty and a level index from the launching
 * intent, loads that level from LevelProvider and hands the shared tile images to the Panel view.
 * onResume rebuilds the Model from the level, reapplies preferences and sizes the panel. onPause
 * saves the level back and records the last game played. The options menu and nextLevel reset the
 * level, show hints or switch levels by refreshing or replacing the Model the Panel draws. Banner
 * ads come from an AdWhirl layout, and an interstitial is requested when the weighted progress
 * score is above 1.
 */
package biz.valdelix.phitdroid.fourth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import biz.valdelix.ExtendedAdSenseSpec;
import biz.valdelix.phitdroid.fourth.model.Level;
import biz.valdelix.phitdroid.fourth.model.Model;
import biz.valdelix.phitdroid.third.R;
import biz.valdelix.phitdroid.third.nnew.App;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;
import com.admob.android.ads.InterstitialAd;
import com.admob.android.ads.InterstitialAdListener;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.adwhirl.adapters.AdWhirlAdapter;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

import java.util.List;

public class Game extends Activity implements AdListener, InterstitialAdListener, AdWhirlLayout.AdWhirlInterface {

    private static final String CLIENT_ID = "YOUR_ADSENSE_CLIENT_ID";
    private static final String COMPANY_NAME = "Sample Studio";

    private static final String APP_NAME = "Phit Droid";
    private static final String CHANNEL_ID = "YOUR_ADSENSE_CHANNEL_ID";

    private Panel panel;
    private Model model;
    private Level l;
    private TextView msg;
    public int diff;
    /**
     * Static copy of diff, set in onCreate, so the current difficulty can be read without a Game
     * reference.
     */
    public static int diff2;
    private Display d;
    private Bg bg;

    private Imgs4 imgs;
    private int levelIndex;

    private GoogleAdView googleAdView;


    private InterstitialAd interstitialAd;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();


        // Sets the content view, so it has to run before the findViewById calls below; otherwise
        // they would return null.
        adwhirl();

        imgs = App.instance.imgs4;

        // The launching intent must carry extras, since getExtras() returns null without them; a
        // missing key reads as 0.
        diff = getIntent().getExtras().getInt("diff");
        diff2 = diff;

        // Rebuilds the tile bitmaps only when the board size preference differs from the last size
        // used.
        imgs.init2(Pref.getBoardSize(this));

        LevelProvider lp = LevelProvider.getInstance(getApplicationContext(), diff);

        levelIndex = getIntent().getExtras().getInt("levelIndex");
        l = lp.getLevel(levelIndex);

        msg = (TextView) findViewById(R.id.msg);
        bg = (Bg) findViewById(R.id.bg);

        panel = (Panel) findViewById(R.id.panel);
        panel.setKeepScreenOn(true);
        panel.imgs = imgs;
        // The panel's model is attached later in onResume, after the Model is built from the
        // level.
        panel.game = this;


        Util.showMsg(this, getString(R.string.press_menu_button_and_see_options), Util.MSG_GAME_MENU);


        if (getTotalScore() > 1) {
            interstitialAd = new InterstitialAd(InterstitialAd.Event.SCREEN_CHANGE, this);
            interstitialAd.requestAd(this);
        }

    }




    private void adwhirl() {
        setContentView(R.layout.gamenew_adwhirl);

        // Five minutes in milliseconds (300000) before the cached AdWhirl configuration expires.
        AdWhirlManager.setConfigExpireTimeout(5 * 60 * 1000);
        AdWhirlTargeting.setKeywords(App.instance.adv.keywords);
        AdWhirlTargeting.setTestMode(false);


        AdWhirlAdapter.setGoogleAdSenseAppName(APP_NAME);
        AdWhirlAdapter.setGoogleAdSenseChannel(CHANNEL_ID);
        AdWhirlAdapter.setGoogleAdSenseCompanyName(COMPANY_NAME);
        AdWhirlAdapter.setGoogleAdSenseExpandDirection("TOP");


        AdWhirlLayout adWhirlLayout = (AdWhirlLayout) findViewById(R.id.adwhirl_layout);
        adWhirlLayout.setAdWhirlInterface(this);


        int diWidth = 320;
        int diHeight = 50;

        // Caps the banner at 320 by 50 scaled by the density factor, so a factor of 1.5 allows at
        // most 480 by 75 pixels.
        adWhirlLayout.setMaxWidth((int) (diWidth * App.instance.densityFactor));
        adWhirlLayout.setMaxHeight((int) (diHeight * App.instance.densityFactor));


    }


    /**
     * Creates and starts the AdSense view only on the first call, while googleAdView is still
     * null; later calls just make the existing view visible again.
     */
    private void gad2() {

        if (googleAdView == null) {
            googleAdView = (GoogleAdView) findViewById(R.id.adview);

            ExtendedAdSenseSpec adSenseSpec = (ExtendedAdSenseSpec) new ExtendedAdSenseSpec(CLIENT_ID)
                    .setCompanyName(COMPANY_NAME)
                    .setAppName(APP_NAME)
                    .setKeywords(App.instance.adv.keywords)
                    .setChannel(CHANNEL_ID)
                    .setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
                    .setAdTestEnabled(false)
                    .setExpandDirection(AdSenseSpec.ExpandDirection.BOTTOM);
            // Ad refreshing
            googleAdView.setAutoRefreshSeconds(180);

            // Ad display
            googleAdView.showAds(adSenseSpec);

        }

        googleAdView.setVisibility(View.VISIBLE);
    }


    /**
     * Switches to the AdSense layout and builds the ad spec in onPostExecute, which runs on the UI
     * thread, so the ad view can be used there.
     */
    private void gad() {

        setContentView(R.layout.gamenew_g4);
        googleAdView = (GoogleAdView) findViewById(R.id.adview);

        AsyncTask<Void, Void, List<Address>> task = new AsyncTask<Void, Void, List<Address>>() {

            @Override
            protected List<Address> doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {


                ExtendedAdSenseSpec adSenseSpec = (ExtendedAdSenseSpec) new ExtendedAdSenseSpec(CLIENT_ID)
                        .setCompanyName(COMPANY_NAME)
                        .setAppName(APP_NAME)
                        .setKeywords(App.instance.adv.keywords)
                        .setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
                        .setAdTestEnabled(false)
                        .setChannel(CHANNEL_ID)
                        .setExpandDirection(AdSenseSpec.ExpandDirection.BOTTOM);

                // Country & City information
                String country = null;
                String city = null;
                if (addresses != null) {
                    // Reads the country code and administrative area from each address in turn,
                    // letting later addresses overwrite earlier values, and stops as soon as both
                    // are known. Spaces become '+', so 'Upper Valley' is sent as 'Upper+Valley'.
                    for (Address address : addresses) {
                        if (address.getCountryCode() != null) {
                            country = address.getCountryCode();
                        }
                        if (address.getAdminArea() != null) {
                            city = address.getAdminArea().replaceAll(" ", "+");
                        }

                        if (country != null && city != null) {
                            break;
                        }
                    }
                }
                // Set geo location
                if (country != null) {
                    // Only known values are set, so ExtendedAdSenseSpec adds no gl or gcs
                    // parameter for a missing part of the location.
                    adSenseSpec.setUserCountry(country);
                }
                if (city != null) {
                    adSenseSpec.setUserCity(city);
                }

                // Ad refreshing
                googleAdView.setAutoRefreshSeconds(180);

                // Ad display 
                googleAdView.showAds(adSenseSpec);


            }
        };

        task.execute();
    }


    /**
     * Shows a 1-based level number followed by the difficulty label, so levelIndex 0 gives '#1 '
     * and then diffText[diff].
     */
    public void refreshMSG() {
        String s = "#" + (levelIndex + 1) + " " + App.instance.diffText[diff];

        msg.setText(s);
    }

    /**
     * Sums (getLocked(d) + 1) weighted by 2 to the power d for each difficulty d from 0 to 5. If
     * every getLocked returned 0, the total would be 1+2+4+8+16+32 = 63.
     */
    private int getTotalScore() {

        int i = 0;

        i += LevelProvider.getLocked(this, 0) + 1;
        i += (LevelProvider.getLocked(this, 1) + 1) * 2;
        i += (LevelProvider.getLocked(this, 2) + 1) * 4;
        i += (LevelProvider.getLocked(this, 3) + 1) * 8;
        i += (LevelProvider.getLocked(this, 4) + 1) * 16;
        i += (LevelProvider.getLocked(this, 5) + 1) * 32;

        return i;
    }

    /**
     * Adds items with ids 1 (reset), 2 (exit), 4 (hint) and 5 (settings) every time; id 3 (next
     * level) is added only while levelIndex is before the last level. onOptionsItemSelected
     * switches on these ids.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, getString(R.string.reset)).setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, 2, 0, getString(R.string.exit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(0, 4, 0, getString(R.string.hint)).setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, 5, 0, getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_preferences);

        LevelProvider lp = LevelProvider.getInstance(this, diff);

        if (levelIndex < lp.getNumberOfLevels() - 1) {
            menu.add(0, 3, 0, getString(R.string.next_level)).setIcon(android.R.drawable.ic_menu_more);
        }

        return true;
    }

    public void nextLevel() {
        LevelProvider lp = LevelProvider.getInstance(this, diff);
        // Advances only when a following level exists and LevelProvider allows it to be played;
        // the current level is saved before l is replaced.
        if (levelIndex + 1 < lp.getNumberOfLevels() && lp.canPlay(levelIndex + 1)) {
            lp.saveLevel(l);
            levelIndex++;
            l = lp.getLevel(levelIndex);

            // If the stored level state makes Model throw ArrayIndexOutOfBoundsException, the
            // level is reset and the Model built again; a second failure propagates.
            try {
                model = new Model(l);
            } catch (ArrayIndexOutOfBoundsException aioob) {
                LevelProvider.getInstance(getApplicationContext(), diff).resetLevel(l);
                model = new Model(l);
            }

            panel.model = model;
            panel.invalidate();
        } else {
            String title = getString(R.string.level_locked);
            // The message is formatted with the 1-based number of the current level, so levelIndex
            // 2 passes 3 into complete_level_first.
            String message = String.format(getString(R.string.complete_level_first), levelIndex + 1);


            // At the last level, the no_more_levels text replaces both the title and the message.
            if (levelIndex + 1 >= lp.getNumberOfLevels()) {
                title = getString(R.string.no_more_levels);
                message = title;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message);
            builder.setIcon(R.drawable.icon);
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.show();
        }
        // Runs in both branches, so the label is refreshed even when the level did not change.
        refreshMSG();
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i;

        // Each id matches one added in onCreateOptionsMenu; the method returns false for every
        // item.
        switch (item.getItemId()) {

            case 1:
                // Resets the level in LevelProvider first, then refreshes the model and redraws
                // the panel.
                LevelProvider.getInstance(getApplicationContext(), diff).resetLevel(model.level);
                model.refresh();
                panel.invalidate();
                break;
            case 2:

                finish();
                break;
            case 5:

                i = new Intent(this, Pref.class);
                startActivity(i);

                break;
            case 3:
                nextLevel();
                break;
            case 4:
                hint();
                break;
        }

        return false;
    }

    private void hint() {

        // onKeyDown refreshes the model back to normal on the next key press while model.hint is
        // set.
        model.refreshAsHint();
        panel.invalidate();


    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key pressed while a hint is shown refreshes the normal board. Back then returns
        // without reaching the superclass, so that press does not close the activity; other keys
        // still go on to super.onKeyDown.
        if (model != null && model.hint) {
            model.refresh();
            panel.invalidate();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onPause() {

        // The level is written into the provider before the provider itself is persisted, so the
        // save includes the current level; the last-game record follows.
        LevelProvider lp = LevelProvider.getInstance(getApplicationContext(), diff);
        lp.saveLevel(l);
        LevelProvider.save(getApplicationContext(), lp);

        storeLastGame();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        panel.slideMode = Pref.getSlideMode(this);
        panel.always_show_rectangle = Pref.alwaysShowRectangle(this);

        // Repeated here so that a board size changed in settings takes effect on returning to the
        // game.
        imgs.init2(Pref.getBoardSize(this));
        // A fresh Model is built on every resume, and the exception is handled the same way as in
        // nextLevel.
        try {
            model = new Model(l);
        } catch (ArrayIndexOutOfBoundsException aioob) {
            LevelProvider.getInstance(getApplicationContext(), diff).resetLevel(l);
            model = new Model(l);
        }


        refreshMSG();
        // The panel is looked up again and rewired, and its layout size is set to whole tiles:
        // imgs.width times the board dimensions. A width of 60 on an 8 by 11 board gives 480 by
        // 660 pixels.
        panel = (Panel) findViewById(R.id.panel);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();

        panel.setKeepScreenOn(true);
        panel.imgs = imgs;
        panel.model = model;
        panel.game = this;
        lp.height = imgs.width * App.instance.BOARD_HEIGHT;
        lp.width = imgs.width * App.instance.BOARD_WIDTH;

        panel.theme = Pref.getTheme(this);

        // The 'brick' theme clears fill so Bg draws the App background bitmap; every other theme
        // paints a solid 0xFFFFAA fill.
        if (panel.theme.equals("brick")) {
            bg.fill = null;

        } else {
            bg.fill = 0xFFFFAA;
        }


    }


    /**
     * Records the level and difficulty in the 'pref4' preferences. Both puts are on the same
     * editor, so the single commit writes them together; removeLastGame clears the same two keys.
     */
    private void storeLastGame() {


        SharedPreferences.Editor e = getSharedPreferences("pref4", Context.MODE_PRIVATE).edit();

        e.putInt("level", levelIndex);
        e.putInt("diff", diff).commit();

    }

    public static void removeLastGame(Context context) {

        SharedPreferences.Editor e = context.getSharedPreferences("pref4", Context.MODE_PRIVATE).edit();

        e.remove("level");
        e.remove("diff").commit();


    }

    @Override
    public void adWhirlGeneric() {


    }


    /**
     * These banner ad callbacks do nothing.
     */
    @Override
    public void onFailedToReceiveAd(AdView adView) {

    }

    @Override
    public void onReceiveAd(AdView adView) {

    }

    @Override
    public void onFailedToReceiveRefreshedAd(AdView adView) {
    }

    @Override
    public void onReceiveRefreshedAd(AdView adView) {

    }

    @Override
    public void onFailedToReceiveInterstitial(InterstitialAd ad) {

    }

    @Override
    public void onReceiveInterstitial(InterstitialAd ad) {
        // Shows the interstitial only if it is the one this activity requested.
        if (interstitialAd == ad) {
            interstitialAd.show(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches this activity as the interstitial's listener, so a late result is not delivered
        // to the destroyed activity.
        if (interstitialAd != null) {
            interstitialAd.setListener(null);
        }
    }
}
