/*
 * Links this device to an online profile and keeps level progress in step with the server. The
 * activity is started with a data URI that carries action=profile and a uid. On a background task
 * it syncs progress: the device's own progress is sent only when no UID is stored yet. It may
 * adopt the server's progress, then stores the new UID and fills the nick, website and comment
 * fields. Saving writes those fields to the "phit_droid_profile" preferences, which also hold the
 * UID, and posts them from a separate thread. Both server calls post a Java-serialized HashMap to
 * the same endpoint, keyed by an "action" entry.
 */
package biz.valdelix.phitdroid.third;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import biz.valdelix.phitdroid.third.nnew.App;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class MyProfile extends Activity
{
	private EditText nickET;
	private EditText websiteET;
	private EditText commentET;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final String action = getIntent().getData().getQueryParameter("action");
		final String uid = getIntent().getData().getQueryParameter("uid");

		// Any other URI leaves the activity with no layout and no network call.
		if (!"profile".equals(action) || uid == null || uid.length() <= 0)
			return;

		setContentView(R.layout.profile);
		getWindow().getDecorView().setBackgroundColor(Color.rgb(50, 80, 80));
		
		// Read before the new UID is stored, so it tells whether this is the first link for the
		// device.
		final String oldUid = MyProfile.getUID(MyProfile.this);
		
		final ProgressDialog progressDialog = ProgressDialog.show(this, "Please wait...", "Loading...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		new AsyncTask<Void, Void, ProfileRetrievedFromServer>()
		{
			@Override
			protected ProfileRetrievedFromServer doInBackground(Void... params)
			{
				// first time profile being set
				ProfileRetrievedFromServer profile;
				if (oldUid.equals(""))
				{
					profile = MyProfile.synchronizeProgress(uid, LevelProvider.getLocked(MyProfile.this, 0),
																 LevelProvider.getLocked(MyProfile.this, 3),
																 LevelProvider.getLocked(MyProfile.this, 1),
																 LevelProvider.getLocked(MyProfile.this, 2));
				}
				else
				{
					// Sending -1 for every level goes over the wire as 0, so no local progress is
					// offered when a profile was already linked.
					profile = MyProfile.synchronizeProgress(uid, -1, -1, -1, -1);
				}
				
				return profile;
			}
			
			protected void onPostExecute(ProfileRetrievedFromServer profile)
			{
				super.onPostExecute(profile);
				
				if (isDestroyed())
					return;
				
				progressDialog.dismiss();
				
				if (profile != null)
				{
					// Adopt the server progress if a profile existed or the server is further ahead
					if ( !MyProfile.getUID(MyProfile.this).equals("")
						|| (LevelProvider.getLocked(MyProfile.this, 0) < profile.easy)
						|| (LevelProvider.getLocked(MyProfile.this, 3) < profile.easy2)
						|| (LevelProvider.getLocked(MyProfile.this, 1) < profile.medium)
						|| (LevelProvider.getLocked(MyProfile.this, 2) < profile.hard))
					{
						LevelProvider.setProgress(MyProfile.this, profile.easy, profile.easy2, profile.medium, profile.hard);
						LevelProvider.clear();
					}
					
					// Now we set the new UID
					MyProfile.setUID(MyProfile.this, uid);
					
					String nick = profile.nickName;
					String comment = profile.comment;
					String website = profile.website;
					
					final Button submit = (Button) findViewById(R.id.saveAndSubmitButton);
					nickET = (EditText) findViewById(R.id.nick);
					websiteET = (EditText) findViewById(R.id.website);
					commentET = (EditText) findViewById(R.id.comment);
					
					nickET.setText(nick);
					commentET.setText(comment);
					websiteET.setText(website);

					View.OnClickListener ocl = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (v == submit)
							{
								onSubmit();
							}
						}
					};

					// The form is wired only after a successful load, so Save cannot submit before
					// the fields are filled.
					submit.setOnClickListener(ocl);
				}
				else
				{
		   			AlertDialog.Builder builder = new AlertDialog.Builder(MyProfile.this)
	    				.setTitle("Network error")
	    				.setMessage("Please try again...");
		
	    			builder.setIcon(R.drawable.icon);
	    			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
	    			{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Closes the activity when OK is pressed, so a failed load leaves no
							// empty form behind.
							MyProfile.this.finish();
						}
	    			});
	    			builder.show();
				}				
			}
		}.execute();
	}

	private void onSubmit()
	{
		// commit() writes synchronously, so the local copy is saved before the activity finishes.
		SharedPreferences.Editor prefs = getSharedPreferences("phit_droid_profile", Context.MODE_PRIVATE).edit();
		prefs.putString("nick", nickET.getText().toString());
		prefs.putString("comment", commentET.getText().toString());
		prefs.putString("website", websiteET.getText().toString());
		prefs.commit();
		
		Thread thread = new Thread()
		{
			public void run()
			{
				// Runs after finish(); the field values and UID are read on this thread, and the
				// result is only logged.
				MyProfile.submitProfile(nickET.getText().toString(), commentET.getText().toString(), websiteET.getText().toString(), MyProfile.getUID(MyProfile.this));
			}
		};

		thread.start();
		
		finish();
	}
	
    /**
     * Each level value is sent plus one and decoded minus one, so -1 is sent as 0. The reply is
     * read in a fixed order: ints for easy, medium and hard, then nick, comment and website as
     * modified UTF, then easy2. Changing this order breaks decoding. Any IOException, including an
     * error status that makes getInputStream throw, is logged and turns into null, which callers
     * treat as a network error.
     */
    static public ProfileRetrievedFromServer synchronizeProgress(String uid, int easy, int easy2, int medium, int hard)
    {
    	HttpURLConnection conn = null;
    	OutputStream os = null;
    	ObjectOutputStream oos = null;
    	InputStream is = null;
    	DataInputStream dis = null;
    	try
    	{
    		ProfileRetrievedFromServer profile = null;
    		
    		URL url = new URL(App.serverUrl("https://game-server.example/phitdroid/third/SS"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			os = conn.getOutputStream();
			oos = new ObjectOutputStream(os);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("action", "synchronizeProgress");
			map.put("uid", uid);
			map.put("easy", easy + 1);
			map.put("easy2", easy2 + 1);
			map.put("medium", medium + 1);
			map.put("hard", hard + 1);
			oos.writeObject(map);
			oos.flush();
			
			// Reading the status code completes the request; the code is only logged and not
			// checked.
			int responseCode = conn.getResponseCode();
			Log.d("PROFILE", "response code " + responseCode + " " + conn.getResponseMessage());

			is = conn.getInputStream();
			// For example, an easy value of 5 in the reply is stored as 4.
			dis = new DataInputStream(is);
			
			// get back complete progress
			int sentEasy = dis.readInt() - 1;
			int sentMedium = dis.readInt() - 1;
			int sentHard = dis.readInt() - 1;
			
			String nick = dis.readUTF();
			String comment = dis.readUTF();
			String website = dis.readUTF();
			
			int sentEasy2 = dis.readInt() - 1;
			profile = new ProfileRetrievedFromServer();
			profile.easy = sentEasy;
			profile.easy2= sentEasy2;
			profile.medium = sentMedium;
			profile.hard = sentHard;
			
			profile.nickName = nick;
			profile.comment = comment;
			profile.website = website;
			
			return profile;
		}
    	catch (IOException ioe)
    	{
			Log.e("LL", "", ioe);
			return null;
		}
		finally
		{
			// Streams are closed after disconnect, and each close swallows its own exception so a
			// failure cannot hide the return value.
			if (conn != null)
				conn.disconnect();
			
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception ignore)
				{
				}
			}
			
			if (oos != null)
			{
				try
				{
					oos.close();
				}
				catch (Exception ignore)
				{
				}
			}
			
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception ignore)
				{
				}
			}
			
			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (Exception ignore)
				{
				}
			}
		}
    }

    /**
     * Fire-and-forget upload: the reply body is never read, and failures are only logged, so
     * callers cannot tell whether the profile was stored.
     */
    static public void submitProfile(String nick, String comment, String website, String uid)
    {
    	HttpURLConnection conn = null;
    	OutputStream os = null;
    	ObjectOutputStream oos = null;
		try 
		{
    		URL url = new URL(App.serverUrl("https://game-server.example/phitdroid/third/SS"));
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
			
			int responseCode = conn.getResponseCode();
			Log.d("PROFILE", "response code " + responseCode + " " + conn.getResponseMessage());
		} 
		catch (IOException ioe) 
		{
			Log.e("LL", "", ioe);
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
			
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException ignore)
				{
				}
			}

			if (oos != null)
			{
				try
				{
					oos.close();
				}
				catch (IOException ignore)
				{
				}
			}
		}

   	}

	public static String getUID(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("phit_droid_profile", Context.MODE_PRIVATE);
		// Callers rely on the empty-string default to mean that no profile is linked.
		String uid = prefs.getString("uid", "");
		return uid;
	}

	public static void setUID(Context context, String uid)
	{
		SharedPreferences prefs = context.getSharedPreferences("phit_droid_profile", Context.MODE_PRIVATE);
		prefs.edit().putString("uid", uid).commit();
	}

	/**
	 * Holds values already shifted back by one. The nick, comment and website are the strings the
	 * server returned.
	 */
	public static class ProfileRetrievedFromServer
	{
		public int easy;
		public int easy2;
		public int medium;
		public int hard;
		
		public String nickName;
		public String comment;
		public String website;
	}

}
