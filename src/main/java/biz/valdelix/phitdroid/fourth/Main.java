/*
 * Main menu screen that connects each button to the game, its help, settings, profile and web
 * pages. It reads the last played difficulty and level from the "pref4" preferences. With those it
 * can start a Game at once on launch, or offer to continue one when Play is tapped. Otherwise Play
 * opens a difficulty dialog that leads to Levels. The profile button syncs local progress through
 * MyProfile.synchronizeProgress on a background task before it opens the profile page. The "more
 * games" button takes its text and link from App.instance.adv, and its text is refreshed on every
 * resume.
 */
package biz.valdelix.phitdroid.fourth;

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
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import biz.valdelix.phitdroid.third.R;
import biz.valdelix.phitdroid.third.nnew.App;

public class Main extends Activity{
    private Display d;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        d= w.getDefaultDisplay();
        // Runs before the moreGames button text is read from App.instance.adv further down, so the
        // first label comes from whatever state this call leaves.
        App.instance.updateAdvConditionally();

        this.getWindow().getDecorView().setBackgroundColor(0xff669900);
        this.setContentView(R.layout.mainnew4);

        Button play    = (Button) this.findViewById(R.id.play_button);
        Button howToPlay=(Button) this.findViewById(R.id.how_to_play);
        moreGames=(Button) this.findViewById(R.id.more_games);
        Button myProfile=(Button) this.findViewById(R.id.profile_button);
        Button hallOfFame=(Button) this.findViewById(R.id.hall_of_fame_button);
        Button settings=(Button) this.findViewById(R.id.settings);
        Button phit3=(Button) this.findViewById(R.id.phit3);
        Button phitDroid2=(Button) this.findViewById(R.id.phit_droid_2);
        phitDroid2.setText(getString(R.string.app_name)+" "+(2));
        fling=(ImageView) this.findViewById(R.id.fling_img);
        pa=(ImageView) this.findViewById(R.id.pa_img);
        hit_ball=(ImageView) this.findViewById(R.id.hit_ball_img);
        // A single touch listener serves all three image links and tells them apart by view
        // identity. It acts and consumes the event only on ACTION_DOWN; every other action returns
        // false and is left to the view.
        View.OnTouchListener otl=new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean rv=false;
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    if(v==fling){
                        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(  "market://details?id=biz.valdelix.shot.fourth2"));
                        startActivity(myIntent);
                    }else if(v==pa){
                        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(  "market://details?id=biz.valdelix.puzzleattack"));
                        startActivity(myIntent);
                    }else if(v==hit_ball){
                        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(  "market://details?id=biz.valdelix.coloris3"));
                        startActivity(myIntent);
                    }
                    rv=true;
                }
                return rv;
            }
        };
        fling.setOnTouchListener(otl);
        pa.setOnTouchListener(otl);
        hit_ball.setOnTouchListener(otl);
        // The phit3 button still gets its click listener below, but it stays hidden unless
        // App.instance.isPhit3() is true.
        if(!App.instance.isPhit3()){
            phit3.setVisibility(View.GONE);
        }

        moreGames.setText(App.instance.adv.advText);

        // One click handler for all menu buttons, which tells them apart by identity. The local
        // buttons are captured by this anonymous class, while moreGames is a field so that
        // onResume can reach it too.
        View.OnClickListener ocl=new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(v==play){
                    play();
                }else if(v==howToPlay){
                    howToPlay();
                }else if(v==moreGames){
                    moreGames();
                }else if(v==myProfile){
                    myProfile();
                }else if(v==hallOfFame){
                    hallOfFame();
                }else if(v==settings){
                    settings();
                }else if(v==phit3){
                    phit3();
                }else if(v==phitDroid2){
                	Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("market://details?id=biz.valdelix.phitdroid.fifth"));
                	startActivity(myIntent);
                }
            }
        };
        play.setOnClickListener(ocl);
        howToPlay.setOnClickListener(ocl);
        moreGames.setOnClickListener(ocl);
        myProfile.setOnClickListener(ocl);
        hallOfFame.setOnClickListener(ocl);
        settings.setOnClickListener(ocl);
        phit3.setOnClickListener(ocl);
        phitDroid2.setOnClickListener(ocl);

        // -1 is the default when no game has been recorded, so both values must be 0 or more
        // before a game can be resumed.
        final int lastPlayedDiff=getSharedPreferences("pref4", Context.MODE_PRIVATE).getInt("diff", -1);
        final int lastPlayedLevel=getSharedPreferences("pref4", Context.MODE_PRIVATE).getInt("level", -1);
        // Launches Game with the same extras as the "yes" branch in play(), but does not call
        // imgs.init2 first.
        if(Pref.isContinueLastGameAtStartup(this)){
            if(lastPlayedDiff>=0&&lastPlayedLevel>=0){
                final Intent i=new Intent(Main.this,Game.class);
                i.putExtra("levelIndex", lastPlayedLevel);
                i.putExtra("diff", lastPlayedDiff);
                startActivity(i);
            }
        }

        korea();
    }

    private void korea(){
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(moreGames!=null){
            moreGames.setText(App.instance.adv.advText);
        }
    }

    private void phit3() {
        Intent i=new Intent(this,biz.valdelix.phitdroid.third.nnew.Main.class);
        startActivity(i);
    }

    /**
     * Kept as fields so that the listeners and onResume can compare against or update these views
     * after onCreate returns.
     */
    private Button moreGames;
    private ImageView fling,pa,hit_ball;
    /**
     * The level is shown one-based. For example, diff 2 with level 4 gives the level string
     * followed by "5 " and App.instance.diffText[2]. A saved diff is assumed to be a valid index
     * into diffText.
     */
    private void play(){
        final int lastPlayedDiff=getSharedPreferences("pref4", Context.MODE_PRIVATE).getInt("diff", -1);
        final int lastPlayedLevel=getSharedPreferences("pref4", Context.MODE_PRIVATE).getInt("level", -1);
        if(lastPlayedDiff>=0&&lastPlayedLevel>=0){
            AlertDialog.Builder b=new AlertDialog.Builder(Main.this).setTitle(getString(R.string.continue_last_game)).setMessage(getString(R.string.level)+(lastPlayedLevel+1)+" "+App.instance.diffText[lastPlayedDiff]);
            b.setIcon(R.drawable.icon);
            b.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Imgs4 imgs= App.instance.imgs4;
                    // Applies the board size from Pref to the shared image set before Game starts.
                    imgs.init2(Pref.getBoardSize(Main.this));
                    final Intent i=new Intent(Main.this,Game.class);
                    i.putExtra("levelIndex", lastPlayedLevel);
                    i.putExtra("diff", lastPlayedDiff);
                    startActivity(i);
                }
            });
            // Declining the saved game goes to the same difficulty dialog that is shown when
            // nothing is saved.
            b.setNegativeButton(getString(R.string.change_difficulty), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showDiffSelectDialog();
                }
            });
            b.show();
        }else{
            showDiffSelectDialog();
        }
    }
    /**
     * Maps six buttons to difficulties 0 to 5. These are the same indices used with
     * LevelProvider.getLocked and App.instance.diffText, and any other view falls back to 0. The
     * local d shadows the Display field.
     */
    private void showDiffSelectDialog(){
        final Dialog d=new Dialog(this);
        d.setContentView(R.layout.diffnew4);
        d.setTitle(getString(R.string.select_difficulty_level));
        final Button noviceButton= (Button)d.findViewById(R.id.novice_button);
        final Button normalButton = (Button)d.findViewById(R.id.normal_button);
        final Button expertButton= (Button)d.findViewById(R.id.expert_button);
        final Button masterButton = (Button)d.findViewById(R.id.master_button);
        final Button insaneButton = (Button)d.findViewById(R.id.insane_button);
        final Button impossibleButton = (Button)d.findViewById(R.id.impossible_button);
        View.OnClickListener ocl=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int diff;
                if(v==noviceButton){
                    diff=0;
                }else if(v==normalButton){
                    diff=1;
                }else if(v==expertButton){
                    diff=2;
                }else if(v==masterButton){
                    diff=3;
                }else if(v==insaneButton){
                    diff=4;
                }else if(v==impossibleButton){
                    diff=5;
                }else{
                    diff=0;
                }

                // The dialog is dismissed before Levels starts, so it is not left behind when the
                // user returns to this screen.
                d.dismiss();
                final Intent i=new Intent(Main.this,Levels.class);
                i.putExtra("diff", diff);
                startActivity(i);
            }
        };
        noviceButton.setOnClickListener(ocl);
        normalButton.setOnClickListener(ocl);
        expertButton.setOnClickListener(ocl);
        masterButton.setOnClickListener(ocl);
        insaneButton.setOnClickListener(ocl);
        impossibleButton.setOnClickListener(ocl);
        d.show();
    }

    private void howToPlay(){
        final Dialog d=new Dialog(this);
        // requestFeature has to come before setContentView, because Android rejects window feature
        // requests once content has been added.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.help24);
        final Button closeButton=(Button) d.findViewById(R.id.close);
        View.OnClickListener  ocl=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        };
        closeButton.setOnClickListener(ocl);
        d.show();
    }

    private void moreGames(){
        // The destination comes entirely from App.instance.adv.advUrl, the same object that
        // supplies the button text.
        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(  App.instance.adv.advUrl));
        startActivity(myIntent);
    }

    /**
     * An empty UID means no profile is stored, so the profile page opens directly. Otherwise local
     * progress for all six difficulties is uploaded first, and a non-cancelable progress dialog
     * blocks the menu until the result arrives.
     */
    private void myProfile(){
        final String uid=MyProfile.getUID(this);
        if(!uid.equals("")){
            final ProgressDialog pd=ProgressDialog.show(this,getString(R.string.please_wait),getString(R.string.loading));
            pd.setCancelable(false);
            pd.show();
            new AsyncTask<Void,Void,MyProfile.ProfileRetrievedFromServer>(){
                @Override
                protected MyProfile.ProfileRetrievedFromServer doInBackground(Void... params) {
                    // Reads the locked-level value for difficulties 0 to 5 on the background
                    // thread and sends them as one request.
                    final MyProfile.ProfileRetrievedFromServer progress=MyProfile.synchronizeProgress(uid, LevelProvider.getLocked(Main.this, 0), LevelProvider.getLocked(Main.this, 1), LevelProvider.getLocked(Main.this, 2), LevelProvider.getLocked(Main.this, 3), LevelProvider.getLocked(Main.this, 4), LevelProvider.getLocked(Main.this, 5));
                    return progress;
                }
                @Override
                protected void onPostExecute(MyProfile.ProfileRetrievedFromServer progress) {
                    super.onPostExecute(progress);
                    // If the activity has been destroyed, returns before touching the dialog or
                    // starting anything.
                    if(isDestroyed()){
                        return;
                    }
                    pd.dismiss();
                    // A null result means synchronizeProgress caught an IOException, which
                    // includes HTTP error statuses, so the network error dialog is shown instead
                    // of the page.
                    if(progress!=null){
                        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(  "http://www.puzzle-games.example/profile/profile.jsp?app=phit-fourth"));
                        startActivity(myIntent);
                    }else{
                        AlertDialog.Builder b=new AlertDialog.Builder(Main.this).setTitle(getString(R.string.network_error)).setMessage(getString(R.string.please_try_again));
                        b.setIcon(R.drawable.icon);
                        b.setPositiveButton(getString(R.string.ok), null);
                        b.show();
                    }
                }
            }.execute();
        }else{
            Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(  "http://www.puzzle-games.example/profile/profile.jsp?app=phit-fourth"));
            startActivity(myIntent);
        }
    }

    private void settings(){
        final Intent i=new Intent(this,Pref.class);
        startActivity(i);
    }

    private void hallOfFame(){
        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(  "http://www.puzzle-games.example/phitdroid/fourth/halloffame.jsp"));
        startActivity(myIntent);
    }
}
