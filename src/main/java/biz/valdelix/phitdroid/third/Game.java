/*
 * Activity that shows one level of a chosen difficulty, lets the player reset it, go to the next
 * unlocked level or leave, and saves progress when paused. onCreate reads the difficulty and level
 * index from the Intent extras and builds a Model from the LevelProvider's level. It then hands
 * that Model, with the shared Imgs, to the layout's Panel. nextLevel and the reset item replace or
 * refresh that Model and redraw the Panel. The static game field refers to the most recently
 * created instance.
 */
package biz.valdelix.phitdroid.third;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;

import biz.valdelix.ExtendedAdSenseSpec;
import biz.valdelix.phitdroid.third.model.Level;
import biz.valdelix.phitdroid.third.model.Model;
import biz.valdelix.phitdroid.third.nnew.App;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

import java.util.List;

public class Game extends Activity{
	private Display display ;
private GoogleAdView googleAdView;

	private static final String CLIENT_ID ="ca-mb-app-pub-XXXXXXXXXXXXXXXX";
	private static final String CHANNEL_ID ="YOUR_CHANNEL_ID" ;
	private static final String COMPANY_NAME = "Acme Games" ;
	private static final String APP_NAME = "Phit Droid 3rd Edition";
	
	private Imgs imgs;
	private Model model;
	private Panel panel;
	public int diff;
	private int levelIndex;
	private Level level;
	public static Game game;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		game=this;
		getWindow().getDecorView().setBackgroundColor(0xFFFFFFAA);
		// setupAds sets the content view, so it must run before findViewById looks up the panel.
		setupAds();
		// Imgs is a singleton, so only the sizes passed on its first call in the process take
		// effect.
		imgs=Imgs.getInstance(getApplicationContext(), display.getWidth(),display.getHeight()-48-32);
		diff=getIntent().getExtras().getInt("diff");
		LevelProvider lp = LevelProvider.getInstance(getApplicationContext(),diff);
		levelIndex=getIntent().getExtras().getInt("levelIndex");
		level=lp.getLevel(levelIndex);
		model = new Model(level);
		panel= (Panel) findViewById(R.id.panel);
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) panel.getLayoutParams();
		panel.setKeepScreenOn(true);
		panel.imgs=imgs;
		panel.model = model;
		panel.game=this;
		panel.setBackgroundColor(0xFFFFFFAA);
		// Makes the panel 12 tiles tall, matching the screenHeight/12 bound that Imgs uses for the
		// tile width.
		layout.height=imgs.width*12;
		Util.showMsg(this,
				"Press menu button and see options",
				Util.MSG_GAME_MENU);
	}
	/**
	 * Sets the layout and fetches the ad view, then starts an AsyncTask. Its onPostExecute runs on
	 * the UI thread, builds the ad request and adds any country and region found in the task's
	 * result.
	 */
	private void setupAds() {
		setContentView(R.layout.game_g);
		googleAdView = (GoogleAdView) findViewById(R.id.adview);
	
		AsyncTask<Void, Void, List<Address>> task = new AsyncTask<Void, Void, List<Address>>()

		{

			@Override
			protected List<Address> doInBackground(Void... params) {
				return null;

			}


			@Override
			protected void onPostExecute(List<Address> result) {
				ExtendedAdSenseSpec adSenseSpec = (ExtendedAdSenseSpec) new ExtendedAdSenseSpec(
						CLIENT_ID).setCompanyName(COMPANY_NAME).setAppName(APP_NAME).setKeywords(App.instance.adv.keywords).setChannel(CHANNEL_ID)
						.setAdType(AdSenseSpec.AdType.TEXT_IMAGE).setAdTestEnabled(false).setExpandDirection(AdSenseSpec.ExpandDirection.TOP);
				String country = null;
				String city = null;
				// Scans the addresses until both a country code and an admin area are known;
				// spaces in the area become '+'.
				if (result != null)
					for (Address ad : result) {
						if (ad.getCountryCode() != null)
							country = ad.getCountryCode();
						if (ad.getAdminArea() != null)
							city = ad.getAdminArea().replaceAll(" ", "+");

						if (country != null && city != null)
							break;
					}

				if (country != null)
					adSenseSpec.setUserCountry(country);
				if (city != null)
					adSenseSpec.setUserCity(city);
				googleAdView.setAutoRefreshSeconds(180);
				googleAdView.showAds(adSenseSpec);

			}
		};
		task.execute();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(0, 1, 0, "Reset").setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, 2, 0, "Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		LevelProvider lp = LevelProvider.getInstance(this,diff);
		if (levelIndex<lp.getNumberOfLevels()-1){
			menu.add(0, 3, 0, "Next Level").setIcon(android.R.drawable.ic_menu_more);
		}
		return true;
	}
	
	/**
	 * Advances only when a next level exists and the provider allows it; otherwise a dialog
	 * explains why. The message numbers levels from 1, so at levelIndex 4 it asks the player to
	 * complete level #5, which is the current one.
	 */
	public void nextLevel(){
		LevelProvider lp = LevelProvider.getInstance(this,diff);
		if (levelIndex+1<lp.getNumberOfLevels()&&lp.canPlay(levelIndex+1)){
			levelIndex++;
			level=lp.getLevel(levelIndex);
			model=new Model(level);
			panel.model=model;
			panel.invalidate();
		}else {
			String title="Level locked";
			String msg="Complete level #"+(levelIndex+1)+" first";
			if (levelIndex+1>=lp.getNumberOfLevels()){
				title="no more levels";
				msg=title;
			}
			AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle(title).setMessage(msg);
			b.setIcon(R.drawable.icon);
			b.setPositiveButton("OK", null);
			b.show();
		
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
		// Reset restores the level through the provider; refresh then repaints the board from the
		// restored positions before the Panel redraws.
		case 1:LevelProvider.getInstance(this.getApplicationContext(),diff).resetLevel(this,model.level,diff);model.refresh();panel.invalidate();break;
		case 2:this.finish();break;
		case 3:nextLevel();break;
		}
		return false;
	}
	
	@Override
	protected void onPause(){
		// Stores the current level's state in the provider and then writes the provider out, both
		// before the Activity pauses.
		LevelProvider lp = LevelProvider.getInstance(getApplicationContext(),diff);
		lp.saveLevel(level);
		LevelProvider.save(this.getApplicationContext(),lp);
		super.onPause();
	}
	
}
