/*
 * Runs the menu screen of the new interface. One click listener routes seven buttons to private
 * handlers, and most of them end by starting another activity or opening a web page through an
 * ACTION_VIEW intent. Play reads the last saved difficulty and level from the "pref" preferences
 * and offers to resume that game. If there is no saved game, or the player declines, it shows a
 * difficulty dialog that starts the level list. The profile handler first synchronizes
 * locked-level progress through MyProfile on a background task, while a progress dialog that
 * cannot be cancelled blocks input. The more-games button takes its label and target from
 * App.instance.adv, and the label is rewritten on every resume.
 */
package biz.valdelix.phitdroid.third.nnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import biz.valdelix.phitdroid.third.R;

public class Main extends Activity {
	/**
	 * Display names indexed by difficulty number 0 to 7. The same index is stored as "diff" in
	 * preferences, passed as the "diff" intent extra and assigned by the difficulty dialog buttons
	 * in this order, so reordering the entries changes the name shown for saved games.
	 */
	public static String[] diffText = { "Easy", "Medium", "Hard", "Very Hard",
			"Easy Extreme", "Medium Extreme", "Hard Extreme",
			"Very Hard Extreme" };
	/**
	 * Default display, read in onCreate and used only for the width and height log line when
	 * resuming a game.
	 */
	private Display d;
	/**
	 * Kept as a field, unlike the other buttons, so onResume can update its label with the current
	 * advertisement text.
	 */
	private Button moreGames;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		getWindow().getDecorView().setBackgroundColor(0xFF666688);

		setContentView(R.layout.mainnew);
		Button play = (Button) findViewById(R.id.play_button);
		Button howToPlay = (Button) findViewById(R.id.how_to_play);
		moreGames = (Button) findViewById(R.id.more_games);
		Button myProfile = (Button) findViewById(R.id.profile_button);
		Button hallOfFame = (Button) findViewById(R.id.hall_of_fame_button);
		Button settings = (Button) findViewById(R.id.settings);
		Button oldVersion = (Button) findViewById(R.id.old_version);
		moreGames.setText(App.instance.adv.advText);
		// One listener serves all seven buttons and picks the handler by comparing the clicked
		// view's identity with each button reference.
		View.OnClickListener ocl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == play) {
					play();
				} else if (v == howToPlay) {
					howToPlay();
				} else if (v == moreGames) {
					moreGames();
				} else if (v == myProfile) {
					myProfile();
				} else if (v == hallOfFame) {
					hallOfFame();
				} else if (v == oldVersion) {
					oldVersion();
				} else if (v == settings) {
					settings();
				}
			}
		};
		play.setOnClickListener(ocl);
		howToPlay.setOnClickListener(ocl);
		moreGames.setOnClickListener(ocl);
		myProfile.setOnClickListener(ocl);
		hallOfFame.setOnClickListener(ocl);
		oldVersion.setOnClickListener(ocl);
		settings.setOnClickListener(ocl);
	}

	private void play() {
		// Both values default to -1 when nothing has been saved. If either one is missing, the
		// player goes straight to difficulty selection instead of being offered a resume.
		final int lastPlayedDiff = getSharedPreferences("pref", Context.MODE_PRIVATE).getInt(
				"diff", -1);
		final int lastPlayedLevel = getSharedPreferences("pref", Context.MODE_PRIVATE).getInt(
				"level", -1);
		if (lastPlayedDiff < 0 || lastPlayedLevel < 0) {
			showDiffSelectDialog();
			return;
		}

		// The level is stored zero-based and shown one-based, so a saved level 4 with diff 2 reads
		// "Level #5 on Hard".
		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(
				"Continue Last Game?").setMessage(
				"Level #" + (lastPlayedLevel + 1) + " on "
						+ diffText[lastPlayedDiff]);
		b.setIcon(R.drawable.icon);
		b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Imgs imgs = App.instance.imgs;
				Log.e("", "WH = " + d.getWidth() + d.getHeight());
				// Images are prepared for the saved difficulty before Game starts; Game receives
				// the zero-based level index and the difficulty as extras.
				imgs.init2(lastPlayedDiff);
				Intent i = new Intent(Main.this, Game.class);
				i.putExtra("levelIndex", lastPlayedLevel);
				i.putExtra("diff", lastPlayedDiff);
				startActivity(i);
			}
		});
		b.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showDiffSelectDialog();
			}
		});
		b.show();
	}

	private void showDiffSelectDialog() {
		// This local dialog hides the Display field of the same name for the rest of the method.
		final Dialog d = new Dialog(this);
		d.setContentView(R.layout.diffnew);
		d.setTitle("Select difficulty level");
		final Button easyButton = (Button) d.findViewById(R.id.easy_button);
		final Button mediumButton = (Button) d.findViewById(R.id.medium_button);
		final Button hardButton = (Button) d.findViewById(R.id.hard_button);
		final Button veryHardButton = (Button) d
				.findViewById(R.id.very_hard_button);
		final Button easyExtremeButton = (Button) d
				.findViewById(R.id.easy_extreme_button);
		final Button mediumExtremeButton = (Button) d
				.findViewById(R.id.medium_extreme_button);
		final Button hardExtremeButton = (Button) d
				.findViewById(R.id.hard_extreme_button);
		final Button veryHardExtremeButton = (Button) d
				.findViewById(R.id.very_hard_extreme_button);
		View.OnClickListener ocl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The buttons map, in order, to indices 0 to 7, matching diffText. A view that
				// matches none of them keeps the default 0, which is Easy.
				int diff = 0;
				if (v == easyButton) {
					diff = 0;
				} else if (v == mediumButton) {
					diff = 1;
				} else if (v == hardButton) {
					diff = 2;
				} else if (v == veryHardButton) {
					diff = 3;
				} else if (v == easyExtremeButton) {
					diff = 4;
				} else if (v == mediumExtremeButton) {
					diff = 5;
				} else if (v == hardExtremeButton) {
					diff = 6;
				} else if (v == veryHardExtremeButton) {
					diff = 7;
				}
				// The dialog is closed before Levels starts, so it is no longer showing when the
				// player returns to this screen.
				d.dismiss();
				Intent i = new Intent(Main.this, Levels.class);
				i.putExtra("diff", diff);
				startActivity(i);
			}
		};
		easyButton.setOnClickListener(ocl);
		mediumButton.setOnClickListener(ocl);
		hardButton.setOnClickListener(ocl);
		veryHardButton.setOnClickListener(ocl);
		easyExtremeButton.setOnClickListener(ocl);
		mediumExtremeButton.setOnClickListener(ocl);
		hardExtremeButton.setOnClickListener(ocl);
		veryHardExtremeButton.setOnClickListener(ocl);
		d.show();
	}

	private void howToPlay() {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
				"http://www.studio.example/phitdroiddeluxe.html"));
		startActivity(myIntent);
	}

	private void moreGames() {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(App.instance.adv.advUrl));
		startActivity(myIntent);
	}

	private void myProfile() {
		// An empty UID means no profile has been linked, and in that case the profile page opens
		// without contacting the server.
		final String uid = MyProfile.getUID(this);
		if (!uid.equals("")) {
			final ProgressDialog pd = ProgressDialog.show(this, "Please wait...", "Loading...");
			pd.setCancelable(false);
			pd.show();
			new AsyncTask<Void, Void, MyProfile.ProfileRetrievedFromServer>() {
				@Override
				protected MyProfile.ProfileRetrievedFromServer doInBackground(
						Void... params) {
					// Sends the locked value of every difficulty, 0 to 7. This runs off the UI
					// thread because synchronizeProgress blocks on network I/O. Only whether the
					// result is null is used here; the returned values are not applied locally.
					MyProfile.ProfileRetrievedFromServer progress = MyProfile
							.synchronizeProgress(uid,
									LevelProvider.getLocked(Main.this, 0),
									LevelProvider.getLocked(Main.this, 1),
									LevelProvider.getLocked(Main.this, 2),
									LevelProvider.getLocked(Main.this, 3),
									LevelProvider.getLocked(Main.this, 4),
									LevelProvider.getLocked(Main.this, 5),
									LevelProvider.getLocked(Main.this, 6),
									LevelProvider.getLocked(Main.this, 7));
					return progress;
				}

				@Override
				protected void onPostExecute(
						MyProfile.ProfileRetrievedFromServer progress) {
					super.onPostExecute(progress);
					// If the activity was destroyed while the request ran, the method returns
					// before touching dialogs or starting an activity.
					if (isDestroyed()) {
						return;
					}
					pd.dismiss();
					// A null result means synchronizeProgress caught an I/O error, so the user
					// sees a retry message instead of the page.
					if (progress != null) {
						Intent myIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri
										.parse("http://www.studio.example/profile/profile.jsp?app=phit-deluxe"));
						startActivity(myIntent);
					} else {
						AlertDialog.Builder b = new AlertDialog.Builder(Main.this).setTitle(
								"Network error").setMessage("Please try again...");
						b.setIcon(R.drawable.icon);
						b.setPositiveButton("OK", null);
						b.show();
					}
				}
			}.execute();
		} else {
			Intent myIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri
							.parse("http://www.studio.example/profile/profile.jsp?app=phit-deluxe"));
			startActivity(myIntent);
		}
	}

	private void settings() {
		Intent i = new Intent(this, Pref.class);
		startActivity(i);
	}

	private void hallOfFame() {
		Intent myIntent = new Intent(Intent.ACTION_VIEW,
						Uri
								.parse("http://www.studio.example/phitdroid/deluxe/halloffame.jsp"));
		startActivity(myIntent);
	}

	private void oldVersion() {
		Intent intent = new Intent(this,
				biz.valdelix.phitdroid.third.Main.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets App update the advertisement data, then rewrites the button label so that a changed
		// text appears after returning to this screen.
		App.instance.updateAdvConditionally();
		if (moreGames != null) {
			moreGames.setText(App.instance.adv.advText);
		}
	}

}
