/*
 * Tests the profile features of the three editions against the server the base class points the
 * app at. Each edition's synchronizeProgress takes a different number of progress slots. The three
 * adapters below reduce each answer to {first difficulty, nick, comment, website}, so one routine
 * can drive every edition's profile screen. That screen, opened from a scheme link, must send
 * local progress up and bring server progress down. It must also submit its form, show a network
 * error dialog when nothing listens, and show no form for any other action. The remaining tests
 * cover the main screens' profile button and the timing of the ad text refresh.
 */
package biz.valdelix.phitdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import biz.valdelix.phitdroid.third.R;
import biz.valdelix.phitdroid.third.nnew.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BiFunction;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

public class ProfileTest extends AppTest {

    /** Fourth edition's sync, answering {first difficulty, nick, comment, website}. */
    private static Object[] fourth(String uid, int first) {
        // profileScreen passes -1 to read only and 6 to raise the server's first difficulty, so -1
        // in a slot is taken as no change.
        biz.valdelix.phitdroid.fourth.MyProfile.ProfileRetrievedFromServer p =
                biz.valdelix.phitdroid.fourth.MyProfile.synchronizeProgress(uid, first, -1, -1, -1, -1, -1);
        // A null answer is passed on as null, so a caller that indexes it fails there.
        return p == null ? null : new Object[] { p.novice, p.nickName, p.comment, p.website };
    }

    private static Object[] deluxe(String uid, int first) {
        biz.valdelix.phitdroid.third.nnew.MyProfile.ProfileRetrievedFromServer p =
                biz.valdelix.phitdroid.third.nnew.MyProfile.synchronizeProgress(uid, first, -1, -1, -1, -1, -1, -1, -1);
        return p == null ? null : new Object[] { p.easy, p.nickName, p.comment, p.website };
    }

    private static Object[] old(String uid, int first) {
        biz.valdelix.phitdroid.third.MyProfile.ProfileRetrievedFromServer p =
                biz.valdelix.phitdroid.third.MyProfile.synchronizeProgress(uid, first, -1, -1, -1);
        return p == null ? null : new Object[] { p.easy, p.nickName, p.comment, p.website };
    }

    /**
     * The package manager resolves the activity the manifest maps the link to. It is then built
     * and set up with that same intent, so the test follows the real link routing.
     */
    private ActivityController<? extends Activity> open(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
    }

    /**
     * J12, J16, J19: the profile screen that the scheme's link opens, its sync, its form and its
     * error dialog. The first difficulty stands for all of them.
     */
    private void profileScreen(String scheme, String uid, String prefs, IntConsumer setLocal, IntSupplier local,
            BiFunction<String, Integer, Object[]> sync) throws Exception {
        // Local progress is 2 before the screen opens, and afterwards the server must hold 2, so
        // opening the screen uploads progress.
        setLocal.accept(2);
        Activity screen = open(scheme + "://profile?action=profile&uid=" + uid).get();
        // Waits until the screen's background work has stored this uid in the edition's profile
        // preferences.
        await(() -> uid.equals(app.getSharedPreferences(prefs, 0).getString("uid", "")));
        assertEquals(2, sync.apply(uid, -1)[0]);

        ((EditText) screen.findViewById(R.id.nick)).setText("Ann");
        ((EditText) screen.findViewById(R.id.comment)).setText("hi");
        ((EditText) screen.findViewById(R.id.website)).setText("ann.example");
        // Saving finishes the screen at once and stores the nick locally. The upload completes
        // later, hence the wait on the server's answer.
        click(screen, R.id.saveAndSubmitButton);
        assertTrue(screen.isFinishing());
        assertEquals("Ann", app.getSharedPreferences(prefs, 0).getString("nick", ""));
        await(() -> "Ann".equals(sync.apply(uid, -1)[1]));
        assertEquals("hi", sync.apply(uid, -1)[2]);
        assertEquals("ann.example", sync.apply(uid, -1)[3]);

        // Raises the server's first difficulty to 6. Reopening the screen must bring that down
        // into local progress and refill the form with the saved nick and website.
        sync.apply(uid, 6);
        screen = open(scheme + "://profile?action=profile&uid=" + uid).get();
        await(() -> local.getAsInt() == 6);
        // Copied into a variable that is never reassigned so the lambda can capture it, since
        // screen itself is reassigned.
        Activity shown = screen;
        await(() -> "Ann".equals(((EditText) shown.findViewById(R.id.nick)).getText().toString()));
        assertEquals("ann.example", ((EditText) screen.findViewById(R.id.website)).getText().toString());

        // With nothing listening, the screen must show a dialog titled Network error whose
        // positive button closes the screen.
        pointAtClosedPort();
        Activity failing = open(scheme + "://profile?action=profile&uid=" + uid).get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Network error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failing.isFinishing());

        // Any action other than profile must show no form, so the nick field is not found.
        assertNull(open(scheme + "://profile?action=other&uid=" + uid).get().findViewById(R.id.nick));
    }

    @Test
    public void fourthProfileScreen() throws Exception {
        // Each edition has its own link scheme. The fourth keeps its profile in a separate
        // preference file, while the other two share one.
        profileScreen("phitdroid4", "f12", "phit_droid_profile4",
                v -> biz.valdelix.phitdroid.fourth.LevelProvider.setProgress(app, v, -1, -1, -1, -1, -1),
                () -> biz.valdelix.phitdroid.fourth.LevelProvider.getLocked(app, 0), ProfileTest::fourth);
    }

    @Test
    public void deluxeProfileScreen() throws Exception {
        profileScreen("phitdroiddeluxe", "d16", "phit_droid_profile",
                v -> biz.valdelix.phitdroid.third.nnew.LevelProvider.setProgress(app, v, -1, -1, -1, -1, -1, -1, -1),
                () -> biz.valdelix.phitdroid.third.nnew.LevelProvider.getLocked(app, 0), ProfileTest::deluxe);
    }

    @Test
    public void oldProfileScreen() throws Exception {
        profileScreen("phitdroid3", "o19", "phit_droid_profile",
                v -> biz.valdelix.phitdroid.third.LevelProvider.setProgress(app, v, -1, -1, -1),
                () -> biz.valdelix.phitdroid.third.LevelProvider.getLocked(app, 0), ProfileTest::old);
    }

    /** J11, and the same button of the deluxe and old main screens. */
    @Test
    public void myProfileButtonSyncsThenOpensProfilePage() throws Exception {
        // Before any uid is set in this test, each main screen's profile button goes straight to
        // its edition's web profile page.
        Class<?>[] mains = { biz.valdelix.phitdroid.fourth.Main.class, biz.valdelix.phitdroid.third.nnew.Main.class,
                biz.valdelix.phitdroid.third.Main.class };
        String[] pages = { "http://www.puzzle-games.example/profile/profile.jsp?app=phit-fourth",
                "http://www.studio.example/profile/profile.jsp?app=phit-deluxe",
                "http://www.games.example/profile/profile.jsp?app=phit-third" };
        for (int i = 0; i < 3; i++) {
            Activity main = Robolectric.buildActivity(mains[i].asSubclass(Activity.class)).setup().get();
            click(main, R.id.profile_button);
            assertEquals(pages[i], started(main).getDataString());
        }

        // With a uid set, the button syncs first and only then opens the page, so the test waits
        // for the started activity rather than reading it right after the click.
        biz.valdelix.phitdroid.fourth.MyProfile.setUID(app, "u11");
        biz.valdelix.phitdroid.fourth.LevelProvider.setProgress(app, 4, -1, -1, -1, -1, 0);
        Activity main = Robolectric.buildActivity(biz.valdelix.phitdroid.fourth.Main.class).setup().get();
        click(main, R.id.profile_button);
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(pages[0], started(main).getDataString());
        assertEquals(4, fourth("u11", -1)[0]);
        // setProgress stored 0 in the last slot, which reads back as impossible, so impossible + 1
        // must be 1.
        assertEquals(1, biz.valdelix.phitdroid.fourth.MyProfile.synchronizeProgress("u11", -1, -1, -1, -1, -1, -1).impossible + 1);

        // When the sync fails, the error dialog shows and no page is started.
        pointAtClosedPort();
        click(main, R.id.profile_button);
        await(() -> "Network error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertNull(started(main));
    }

    @Test
    public void adTextComesFromServerAtMostEveryThreeMinutes() throws Exception {
        // Zeroing the update time undoes the base class's stamp, so this main screen asks the
        // server for an ad.
        app.getSharedPreferences("app_adv", 0).edit().putLong("lastUpdateTime", 0).commit();
        ActivityController<biz.valdelix.phitdroid.fourth.Main> c = Robolectric.buildActivity(biz.valdelix.phitdroid.fourth.Main.class).setup();
        Button moreGames = c.get().findViewById(R.id.more_games);
        // Until the server answers, the button shows the text the app starts with.
        assertEquals("Puzzle Attack !", moreGames.getText().toString());
        await(() -> "Server ad".equals(app.adv.advText));
        // Pausing and resuming puts the fetched text on the button. The url and keywords must also
        // come back through Adv.load.
        c.pause().resume();
        assertEquals("Server ad", moreGames.getText().toString());
        assertEquals("market://details?id=server.ad", App.Adv.load(app).advUrl);
        assertEquals("kw", App.Adv.load(app).keywords);

        // Another update right after a fetch must not reach the server: after 200 ms of background
        // work and an idle looper, the request count is unchanged.
        int asked = server.advRequests();
        app.updateAdvConditionally();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asked, server.advRequests());
    }
}
