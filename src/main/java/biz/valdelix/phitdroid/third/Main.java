/*
 * Builds the start menu: five buttons share one click listener, which tells them apart by view
 * identity and sends each to its own handler. Play opens a difficulty dialog and starts Levels
 * with the chosen code. How-to, more-games and hall-of-fame open web pages in a browser. The
 * profile button either opens the profile page directly or first pushes local progress to the
 * server through MyProfile.synchronizeProgress. The more-games label comes from App.instance.adv
 * and is set again on every resume.
 */
package biz.valdelix.phitdroid.third;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import biz.valdelix.phitdroid.third.nnew.App;

public class Main extends Activity
{
	/**
	 * Kept as a field so onResume can relabel it after onCreate has run.
	 */
	private Button moreGames = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Runs before the more-games label is read from App.instance.adv below.
		App.instance.updateAdvConditionally(); 
		
		getPreferences(MODE_PRIVATE);

		getWindow().getDecorView().setBackgroundColor(Color.rgb(50, 80, 80));
		this.setContentView(R.layout.main);

		final Button play = (Button) findViewById(R.id.play_button);
		Button howToPlay = (Button) findViewById(R.id.how_to_play);
		moreGames = (Button) findViewById(R.id.more_games);
		Button myProfile = (Button) findViewById(R.id.profile_button);
		Button hallOfFame = (Button) findViewById(R.id.hall_of_fame_button);

		moreGames.setText(App.instance.adv.advText);

		View.OnClickListener ocl = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Identity comparison against the captured buttons; a click from any other view
				// does nothing.
				if (v == play)
				{
					play();
				} 
				else if (v == howToPlay)
				{
					howToPlay();
				} 
				else if (v == moreGames)
				{
					moreGames();
				} 
				else if (v == myProfile)
				{
					myProfile();
				}
				else if (v == hallOfFame)
				{
					hallOfFame();
				}
			}
		};

		play.setOnClickListener(ocl);
		howToPlay.setOnClickListener(ocl);
		moreGames.setOnClickListener(ocl);
		myProfile.setOnClickListener(ocl);
		hallOfFame.setOnClickListener(ocl);
	}

	private void play()
	{
		final Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.dif);
		dialog.setTitle("Select difficulty level");

		final Button easyButton = (Button) dialog.findViewById(R.id.easy_button);
		Button easy2Button = (Button) dialog.findViewById(R.id.easy2_button);
		Button mediumButton = (Button) dialog.findViewById(R.id.medium_button);
		Button hardButton = (Button) dialog.findViewById(R.id.hard_button);

		android.view.View.OnClickListener ocl = new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Difficulty codes: easy 0, medium 1, hard 2, easy2 3, so easy2 gets the highest
				// code and anything unmatched stays 0.
				int diff = 0;
				if (v == easyButton)
				{
					diff = 0;
				}
				else if (v == mediumButton)
				{
					diff = 1;
				}
				else if (v == hardButton)
				{
					diff = 2;
				}
				else if (v == easy2Button)
				{
					diff = 3;
				}

				dialog.dismiss();

				Intent intent = new Intent(Main.this, Levels.class);
				// Levels reads this "diff" extra to choose its level set.
				intent.putExtra("diff", diff);
				startActivity(intent);
			}
		};

		easyButton.setOnClickListener(ocl);
		easy2Button.setOnClickListener(ocl);
		mediumButton.setOnClickListener(ocl);
		hardButton.setOnClickListener(ocl);

		dialog.show();
	}

	private void howToPlay()
	{
		Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.games.example/phitdroid3rdEdition.html"));
		startActivity(myIntent);
	}

	private void moreGames()
	{
		Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(App.instance.adv.advUrl));
		startActivity(myIntent);
	}

	private void myProfile()
	{
		final String uid = MyProfile.getUID(this);
		// getUID returns an empty string when no profile is linked, so the page opens without any
		// sync.
		if (uid.equals(""))
		{
			Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.games.example/profile/profile.jsp?app=phit-third"));
			startActivity(myIntent);
		}
		else
		{
			final ProgressDialog progressDialog = ProgressDialog.show(this, "Please wait...", "Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();

			new AsyncTask<Void, Void, MyProfile.ProfileRetrievedFromServer>()
			{
				@Override
				protected MyProfile.ProfileRetrievedFromServer doInBackground(Void... params)
				{
					// Arguments follow the parameter order easy, easy2, medium, hard, which is why
					// the difficulty codes are passed as 0, 3, 1, 2 rather than in numeric order.
					MyProfile.ProfileRetrievedFromServer progress = MyProfile.synchronizeProgress(uid, LevelProvider.getLocked(Main.this, 0), LevelProvider.getLocked(Main.this, 3), LevelProvider.getLocked(Main.this, 1), LevelProvider.getLocked(Main.this, 2));
					return progress;
				}
				
				protected void onPostExecute(MyProfile.ProfileRetrievedFromServer progress)
				{
					super.onPostExecute(progress);
					
					// Once the activity is destroyed the result is dropped, including the dialog
					// dismiss and any UI work.
					if (isDestroyed())
						return;
					
					progressDialog.dismiss();
					
					// A null result means synchronizeProgress caught an IOException, so an alert
					// is shown instead of the page.
					if (progress != null)
					{
						Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.games.example/profile/profile.jsp?app=phit-third"));
						startActivity(myIntent);
					}
					else
					{
			   			AlertDialog.Builder builder = new AlertDialog.Builder(Main.this)
		    				.setTitle("Network error")
		    				.setMessage("Please try again...");
			
		    			builder.setIcon(R.drawable.icon);
		    			builder.setPositiveButton("OK", null);
		    			builder.show();
					}				
				}
			}.execute();

		}
	}
	
	private void hallOfFame()
	{
		Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.games.example/phitdroid/third/halloffame.jsp"));
		startActivity(myIntent);
	}	

	protected void onResume()
	{
		super.onResume();
		
		// in case if advertisement changed
		if (moreGames != null)
			moreGames.setText(App.instance.adv.advText);
	}
}
