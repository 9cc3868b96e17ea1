/*
 * Profile screen, opened through an intent whose data URI carries "action" and "uid" query
 * parameters, together with the static helpers that talk to the profile server. For action
 * "profile" and a non-empty uid, it clears the last game and syncs progress in the background. It
 * may replace local progress with the server's, then stores the uid and fills the edit fields from
 * the server's profile. Both server calls POST a Java-serialized HashMap; the sync reply is read
 * back with DataInputStream in a fixed field order. The uid lives in the "phit_droid_profile4"
 * preferences, which Main also reads through getUID.
 */
package biz.valdelix.phitdroid.fourth;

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
import biz.valdelix.phitdroid.third.nnew.App;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class MyProfile extends Activity{
	private EditText nickET;
	private EditText commentET;
	private EditText websiteET;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry a data URI. Any other action, or a missing or empty uid, leaves
		// the activity without a content view.
		final String action=getIntent().getData().getQueryParameter("action");
		final String uid=getIntent().getData().getQueryParameter("uid");
		if("profile".equals(action)){
			if(uid!=null&&uid.length()>0){
				Game.removeLastGame(this);
				setContentView(R.layout.profile4);
				getWindow().getDecorView().setBackgroundColor(0xff666688);
				// Captured before the sync, since setUID later overwrites the stored value.
				// Deciding whether to upload depends on the value from before this visit.
				final String oldUid=getUID(this);
				final ProgressDialog pd=ProgressDialog.show(this, "Please wait...", "Loading...");
				pd.setCancelable(false);
				pd.show();
				new AsyncTask<Void,Void,ProfileRetrievedFromServer>(){
					@Override
					protected ProfileRetrievedFromServer doInBackground(Void... params) {
						final ProfileRetrievedFromServer progress;
						// Without a stored profile the local progress is uploaded; otherwise only the server's progress is fetched
						if(oldUid.equals("")){
							progress=synchronizeProgress(uid, LevelProvider.getLocked(MyProfile.this, 0), LevelProvider.getLocked(MyProfile.this, 1), LevelProvider.getLocked(MyProfile.this, 2), LevelProvider.getLocked(MyProfile.this, 3), LevelProvider.getLocked(MyProfile.this, 4), LevelProvider.getLocked(MyProfile.this, 5));
						}else{
							progress=synchronizeProgress(uid, -1, -1, -1, -1, -1, -1);
						}
						return progress;
					}
					@Override
					protected void onPostExecute(ProfileRetrievedFromServer progress) {
						super.onPostExecute(progress);
						if(isDestroyed()){
							return;
						}
						pd.dismiss();
						if(progress!=null){
							// Runs before setUID, so getUID still returns the previously stored
							// uid. With a stored uid, the server's progress always replaces local
							// progress. Without one, it replaces it only if the server is ahead on
							// at least one difficulty. Example: local novice 3 and normal 2
							// against server values 3 and 4 gives 2<4, so all six values are taken
							// from the server.
							if(!getUID(MyProfile.this).equals("") 
									|| (LevelProvider.getLocked(MyProfile.this, 0)<progress.novice
									|| LevelProvider.getLocked(MyProfile.this, 1)<progress.normal
									|| LevelProvider.getLocked(MyProfile.this, 2)<progress.expert
									|| LevelProvider.getLocked(MyProfile.this, 3)<progress.master
									|| LevelProvider.getLocked(MyProfile.this, 4)<progress.insane
									|| LevelProvider.getLocked(MyProfile.this, 5)<progress.impossible)
									){
								LevelProvider.setProgress(MyProfile.this, progress.novice, progress.normal, progress.expert, progress.master, progress.insane, progress.impossible);
								LevelProvider.clear();
							}
							// The uid is saved only after a successful sync; on a network error
							// the old value stays.
							setUID(MyProfile.this, uid);
							final String nick=progress.nickName;
							final String comment=progress.comment;
							final String website=progress.website;
							Button submit=(Button) findViewById(R.id.saveAndSubmitButton);
							nickET = (EditText) findViewById(R.id.nick);
							websiteET = (EditText) findViewById(R.id.website);
							commentET = (EditText) findViewById(R.id.comment);
							nickET.setText(nick);
							commentET.setText(comment);
							websiteET.setText(website);
							View.OnClickListener ocl=new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									if(v==submit){
										onSubmit();
									}
								}
							};
							submit.setOnClickListener(ocl);
						}else{
							// Dismissing the error dialog finishes the activity, because no usable
							// profile form was set up.
							AlertDialog.Builder b=new AlertDialog.Builder(MyProfile.this).setTitle("Network error").setMessage("Please try again...");
							b.setIcon(R.drawable.icon);
							b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
							b.show();
						}
					}
				}.execute();
			}
		}
	}
	/**
	 * Saves the entered fields synchronously with commit, then sends them on a separate thread and
	 * finishes straight away. The result of the submission is only logged.
	 */
	private void onSubmit(){
		SharedPreferences.Editor spe=getSharedPreferences("phit_droid_profile4", Context.MODE_PRIVATE).edit();
		spe.putString("nick", nickET.getText().toString());
		spe.putString("comment", commentET.getText().toString());
		spe.putString("website", websiteET.getText().toString());
		spe.commit();
		final Thread t=new Thread(){
			@Override
			public void run() {
				submitProfile(nickET.getText().toString(), commentET.getText().toString(),websiteET.getText().toString(), getUID(MyProfile.this));
			}
		};
		t.start();
		finish();
	}
	
	/**
	 * POSTs the six progress values and returns what the server sends back, or null on any
	 * IOException. Streams and the connection are released in finally whether or not the call
	 * succeeds.
	 */
	public static ProfileRetrievedFromServer synchronizeProgress(String uid,int novice,int normal,int expert,int master,int insane,int impossible) {
		HttpURLConnection conn = null;
		OutputStream os=null;
		ObjectOutputStream oos=null;
		InputStream is=null;
		DataInputStream dis=null;
		final ProfileRetrievedFromServer results;
		try {
			URL url;
			url = new URL(App.serverUrl("https://profile-service.example/phitdroid/fourth/SS"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			os = conn.getOutputStream();
			oos=new ObjectOutputStream(os);
			// Progress values travel shifted by one, so -1 is sent as 0
			final HashMap<String,Object> map=new HashMap<String,Object>();
			map.put("action", "synchronizeProgress");
			map.put("uid", uid);
			map.put("novice", novice+1);
			map.put("normal", normal+1);
			map.put("expert", expert+1);
			map.put("master", master+1);
			map.put("insane", insane+1);
			map.put("impossible", impossible+1);
			
			oos.writeObject(map);
			oos.flush();
			
			// Reading the response code makes the request complete. For an error status,
			// getInputStream throws IOException, so the method returns null.
			final int  responseCode=conn.getResponseCode();
			final String  responseMsg=conn.getResponseMessage();
			Log.d("PROFILE","response code "+responseCode+" "+responseMsg);
			is = conn.getInputStream();
			dis=new DataInputStream(is);
			// The reply order is fixed: five ints, then nick, comment and website as UTF strings,
			// then the impossible int last. Each int has 1 subtracted from it, so a 0 from the
			// server becomes -1 locally.
			final int sentNovice=dis.readInt()-1;
			final int sentNormal=dis.readInt()-1;
			final int sentExpert=dis.readInt()-1;
			final int sentMaster=dis.readInt()-1;
			final int sentInsane=dis.readInt()-1;
			final String nick=dis.readUTF();
			final String comment=dis.readUTF();
			final String website=dis.readUTF();
			final int sentImpossible=dis.readInt()-1;
			
			Log.e("","LOADED "+nick+" "+comment+" "+website);
			results=new ProfileRetrievedFromServer();
			results.novice=sentNovice;
			results.normal=sentNormal;
			results.expert=sentExpert;
			results.master=sentMaster;
			results.insane=sentInsane;
			results.impossible=sentImpossible;
			results.nickName=nick;
			results.comment=comment;
			results.website=website;
			
			return results;
		} catch (IOException e) {
			Log.e("LL", "", e);
			return null;
		}finally{
			// Each close is tried separately and its failure ignored, so one failing close does
			// not keep the others from running.
			if(conn!=null){
				conn.disconnect();
			}
			if(os!=null){
				try{
					os.close();
				}catch(Exception e){}
			}
			if(oos!=null){
				try{
					oos.close();
				}catch(Exception e){}
			}
			if(is!=null){
				try{
					is.close();
				}catch(Exception e){}
			}
			if(dis!=null){
				try{
					dis.close();
				}catch(Exception e){}
			}
		}
	}
	/**
	 * Same endpoint as synchronizeProgress but with action "profile". No response body is read,
	 * and failures are only logged, so callers never learn the outcome.
	 */
	public static void submitProfile(String nick,String comment,String website,String uid){
		HttpURLConnection conn = null;
		OutputStream os=null;
		ObjectOutputStream oos=null;
		try {
			URL url;
			url = new URL(App.serverUrl("https://profile-service.example/phitdroid/fourth/SS"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			os = conn.getOutputStream();
			oos=new ObjectOutputStream(os);
			final HashMap<String,Object> map=new HashMap<String,Object>();
			map.put("action", "profile");
			map.put("nick",nick);
			map.put("comment", comment);
			map.put("website", website);
			map.put("uid", uid);
			oos.writeObject(map);
			oos.flush();
			
			final int  responseCode=conn.getResponseCode();
			final String  responseMsg=conn.getResponseMessage();
			Log.d("PROFILE","response code "+responseCode+" "+responseMsg);
		} catch (IOException e) {
			Log.e("LL", "", e);
		}finally{
			if(conn!=null){
				conn.disconnect();
			}
			if(os!=null){
				try{
					os.close();
				}catch(IOException e){}
			}
			if(oos!=null){
				try{
					oos.close();
				}catch(IOException e){}
			}
		}
	}
	
	/**
	 * Returns "" when no uid has been stored. Callers test for that empty string to decide whether
	 * a profile exists.
	 */
	public static String getUID(Context c){
		return c.getSharedPreferences("phit_droid_profile4", Context.MODE_PRIVATE).getString("uid", "");
	}
	public static void setUID(Context c,String uid){
		// commit writes synchronously, so the uid is stored before this method returns.
		c.getSharedPreferences("phit_droid_profile4", Context.MODE_PRIVATE).edit().putString("uid",uid).commit();
	}
	
	/**
	 * Holds one decoded sync reply, with progress values already shifted back so that -1 is the
	 * lowest, alongside the profile text fields.
	 */
	public static class ProfileRetrievedFromServer{
		public int novice;
		public int normal;
		public int expert;
		public int master;
		public int insane;
		public int impossible;
		public String comment;
		public String nickName;
		public String website;
	}
}
