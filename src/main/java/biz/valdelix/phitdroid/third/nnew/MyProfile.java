/*
 * Stores a profile UID received in the launching URI and keeps per-difficulty unlock progress in
 * step with the server. The activity reads the "action" and "uid" query parameters, calls
 * synchronizeProgress on a background task, merges the returned progress into LevelProvider,
 * stores the UID and fills an edit form. synchronizeProgress and submitProfile both POST a
 * Java-serialized HashMap to the same endpoint. Only synchronizeProgress reads a reply: eight ints
 * followed by three UTF strings. getUID and setUID keep the UID in the "phit_droid_profile"
 * preferences, which Main also checks.
 */
package biz.valdelix.phitdroid.third.nnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import biz.valdelix.phitdroid.third.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class MyProfile extends Activity {
	/**
	 * These form fields are assigned only after a successful sync, at the same point the submit
	 * listener is set. onSubmit is reachable only through that listener, so it never sees them
	 * unassigned.
	 */
	private EditText nickET;
	private EditText websiteET;
	private EditText commentET;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry a data URI. Nothing is set up unless action is "profile"
		// and uid is non-empty.
		String action = getIntent().getData().getQueryParameter("action");
		final String uid = getIntent().getData().getQueryParameter("uid");
		if ("profile".equals(action) && uid != null && uid.length() > 0) {
			Game.removeLastGame(MyProfile.this);
			setContentView(R.layout.profile);
			getWindow().getDecorView().setBackgroundColor(0xFF666688);
			// The UID stored before this launch decides the sync mode below. It is read here,
			// before setUID replaces it after a successful sync.
			final String oldUid = getUID(this);
			final ProgressDialog pd = ProgressDialog.show(this, "Please wait...", "Loading...");
			pd.setCancelable(false);
			pd.show();
			new AsyncTask<Void, Void, ProfileRetrievedFromServer>() {
				@Override
				protected ProfileRetrievedFromServer doInBackground(
						Void... params) {
					ProfileRetrievedFromServer progress;
					// With no previously linked UID, the local locked values are uploaded. With
					// one, every value is sent as -1, which the shift in synchronizeProgress turns
					// into 0 on the wire.
					if (oldUid.equals("")) {
						progress = synchronizeProgress(uid, LevelProvider
								.getLocked(MyProfile.this, 0), LevelProvider
								.getLocked(MyProfile.this, 1), LevelProvider
								.getLocked(MyProfile.this, 2), LevelProvider
								.getLocked(MyProfile.this, 3), LevelProvider
								.getLocked(MyProfile.this, 4), LevelProvider
								.getLocked(MyProfile.this, 5), LevelProvider
								.getLocked(MyProfile.this, 6), LevelProvider
								.getLocked(MyProfile.this, 7));
					} else {
						progress = synchronizeProgress(uid, -1,
								-1, -1, -1, -1, -1, -1, -1);
					}
					return progress;
				}

				@Override
				protected void onPostExecute(ProfileRetrievedFromServer progress) {
					super.onPostExecute(progress);
					// Returns before touching any view if the activity was destroyed during the
					// request.
					if (isDestroyed()) {
						return;
					}
					pd.dismiss();
					if (progress != null) {
						// Server progress replaces local progress when a UID was already stored,
						// or when the server is ahead on any difficulty. setUID has not run yet,
						// so this check still sees the old UID. For example, local easy 3 against
						// server easy 5 triggers the overwrite. A fresh link whose local values
						// are all at or above the server's keeps the local values.
						if (!getUID(MyProfile.this).equals("")
								|| LevelProvider.getLocked(MyProfile.this, 0) < progress.easy
								|| LevelProvider.getLocked(MyProfile.this, 1) < progress.medium
								|| LevelProvider.getLocked(MyProfile.this, 2) < progress.hard
								|| LevelProvider.getLocked(MyProfile.this, 3) < progress.veryHard
								|| LevelProvider.getLocked(MyProfile.this, 4) < progress.easyExtreme
								|| LevelProvider.getLocked(MyProfile.this, 5) < progress.mediumExtreme
								|| LevelProvider.getLocked(MyProfile.this, 6) < progress.hardExtreme
								|| LevelProvider.getLocked(MyProfile.this, 7) < progress.veryHardExtreme) {
							LevelProvider.setProgress(MyProfile.this,
								progress.easy,
								progress.medium, 
								progress.hard, 
								progress.veryHard, 
								progress.easyExtreme, 
								progress.mediumExtreme, 
								progress.hardExtreme, 
								progress.veryHardExtreme);
							LevelProvider.clear();
						}
						// The UID is stored only after a successful reply, so a network error
						// leaves any earlier link in place.
						setUID(MyProfile.this, uid);
						String nick = progress.nickName;
						String comment = progress.comment;
						String website = progress.website;
						final Button submit = (Button) findViewById(R.id.saveAndSubmitButton);
						nickET = (EditText) findViewById(R.id.nick);
						websiteET = (EditText) findViewById(R.id.website);
						commentET = (EditText) findViewById(R.id.comment);
						nickET.setText(nick);
						commentET.setText(comment);
						websiteET.setText(website);
						View.OnClickListener ocl = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (v == submit) {
									onSubmit();
								}
							}
						};
						submit.setOnClickListener(ocl);
					} else {
						// On failure, the alert's OK button closes this activity, because the form
						// was never filled.
						AlertDialog.Builder b = new AlertDialog.Builder(MyProfile.this).setTitle(
								"Network error").setMessage("Please try again...");
						b.setIcon(R.drawable.icon);
						b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MyProfile.this.finish();
							}
						});
						b.show();
					}
				}
			}.execute();
		}
	}

	private void onSubmit() {
		// The values are saved locally with commit before the upload starts, so they persist even
		// if submitProfile fails; submitProfile only logs its errors.
		SharedPreferences.Editor spe = getSharedPreferences("phit_droid_profile", Context.MODE_PRIVATE).edit();
		spe.putString("nick", nickET.getText().toString());
		spe.putString("comment", commentET.getText().toString());
		spe.putString("website", websiteET.getText().toString());
		spe.commit();
		// The upload runs on a plain thread because submitProfile blocks on network I/O. finish()
		// does not wait for it, and no result is reported back.
		Thread t = new Thread() {
			public void run() {
				submitProfile(nickET.getText().toString(), commentET.getText().toString(), websiteET.getText().toString(),
						getUID(MyProfile.this));
			}
		};
		t.start();
		finish();
	}
	/**
	 * Blocks on network I/O, so callers run it from a background task. Returns null on any
	 * IOException. That includes a connection failure, an HTTP error status (getInputStream throws
	 * for those) and a reply shorter than eight ints and three strings.
	 */
	public static ProfileRetrievedFromServer synchronizeProgress(String uid, int easy,
			int medium, int hard, int veryHard, int easyExtreme,
			int mediumExtreme, int hardExtreme, int veryHardExtreme) {
		HttpURLConnection conn = null;
		OutputStream os = null;
		ObjectOutputStream oos = null;
		InputStream is = null;
		DataInputStream dis = null;
		try {
			URL url = new URL(App.serverUrl("https://api.studio.example/phitdroid/deluxe/SS"));
			conn = (HttpURLConnection) url.openConnection();
			// setDoOutput(true) makes HttpURLConnection send the body written to getOutputStream
			// as a POST.
			conn.setDoOutput(true);
			os = conn.getOutputStream();
			oos = new ObjectOutputStream(os);
			// progress values are exchanged with the server shifted by one
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("action", "synchronizeProgress");
			map.put("uid", uid);
			map.put("easy", easy + 1);
			map.put("medium", medium + 1);
			map.put("hard", hard + 1);
			map.put("veryHard", veryHard + 1);
			map.put("easyExtreme", easyExtreme + 1);
			map.put("mediumExtreme", mediumExtreme + 1);
			map.put("hardExtreme", hardExtreme + 1);
			map.put("veryHardExtreme", veryHardExtreme + 1);
			// The request body is a Java-serialized HashMap whose int values are autoboxed to
			// Integer, so the receiver must deserialize standard HashMap, String and Integer
			// objects.
			oos.writeObject(map);
			oos.flush();
			// Asking for the response code completes the request. The code is only logged; success
			// depends on whether the body can be read.
			int code = conn.getResponseCode();
			Log.d("PROFILE", "response code " + code + " " + conn.getResponseMessage());
			is = conn.getInputStream();
			dis = new DataInputStream(is);
			// The reply holds eight big-endian ints in the same difficulty order as the request,
			// each reduced by one on reading, followed by nick, comment and website as
			// modified-UTF-8 strings. A server value of 0 therefore becomes -1 here.
			int easyFromServer = dis.readInt() - 1;
			int mediumFromServer = dis.readInt() - 1;
			int hardFromServer = dis.readInt() - 1;
			int veryHardFromServer = dis.readInt() - 1;
			int easyExtremeFromServer = dis.readInt() - 1;
			int mediumExtremeFromServer = dis.readInt() - 1;
			int hardExtremeFromServer = dis.readInt() - 1;
			int veryHardExtremeFromServer = dis.readInt() - 1;
			String nick = dis.readUTF();
			String comment = dis.readUTF();
			String website = dis.readUTF();
			ProfileRetrievedFromServer result = new ProfileRetrievedFromServer();
			result.easy = easyFromServer;
			result.medium = mediumFromServer;
			result.hard = hardFromServer;
			result.veryHard = veryHardFromServer;
			result.easyExtreme = easyExtremeFromServer;
			result.mediumExtreme = mediumExtremeFromServer;
			result.hardExtreme = hardExtremeFromServer;
			result.veryHardExtreme = veryHardExtremeFromServer;
			result.nickName = nick;
			result.comment = comment;
			result.website = website;
			return result;
		} catch (IOException e) {
			Log.e("LL", "", e);
			return null;
		} finally {
			// Cleanup runs on both the success path and the error path. Close errors are swallowed
			// so they cannot replace the returned result or the null.
			if (conn != null) {
				conn.disconnect();
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception ignore) {
				}
			}
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception ignore) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
	/**
	 * Sends nick, comment, website and uid under the "profile" action. The reply body is never
	 * read and IOExceptions are only logged, so callers get no indication of success.
	 */
	public static void submitProfile(String nick, String comment, String website, String uid) {
		HttpURLConnection conn = null;
		OutputStream os = null;
		ObjectOutputStream oos = null;
		try {
			URL url = new URL(App.serverUrl("https://api.studio.example/phitdroid/deluxe/SS"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			os = conn.getOutputStream();
			oos = new ObjectOutputStream(os);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("action", "profile");
			map.put("nick", nick);
			map.put("comment", comment);
			map.put("website", website);
			map.put("uid", uid);
			oos.writeObject(map);
			oos.flush();
			int code = conn.getResponseCode();
			Log.d("PROFILE", "response code " + code + " " + conn.getResponseMessage());
		} catch (IOException e) {
			Log.e("LL", "", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	/**
	 * Returns an empty string when no UID has been stored; callers treat that as "not linked".
	 */
	public static String getUID(Context c) {
		return c.getSharedPreferences("phit_droid_profile", Context.MODE_PRIVATE).getString("uid", "");
	}
	/**
	 * commit writes synchronously, so the new UID is in preferences by the time this returns.
	 */
	public static void setUID(Context c, String uid) {
		c.getSharedPreferences("phit_droid_profile", Context.MODE_PRIVATE).edit().putString("uid", uid).commit();
	}
	/**
	 * Holds the values returned by synchronizeProgress, already shifted back by one. The eight
	 * ints follow the difficulty order 0 to 7 used by LevelProvider.getLocked and Main.diffText.
	 */
	public static class ProfileRetrievedFromServer {
		public int easy;
		public int medium;
		public int hard;
		public int veryHard;
		public int easyExtreme;
		public int mediumExtreme;
		public int hardExtreme;
		public int veryHardExtreme;
		public String nickName;
		public String comment;
		public String website;
	}
}
