/*
 * Runs under Robolectric with native graphics, so the launcher activity draws real pixels into a
 * bitmap. It finds the launcher through the package manager rather than naming a class, walks the
 * view tree for visible buttons, and saves the whole window as a PNG.
 */
package biz.valdelix.phitdroid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.StudioServer;

/**
 * The start command (mvn -B test -Dtest=Start): starts the studio server stand-in, points the app
 * at it, launches the activity the manifest names as launcher, prints its buttons and writes the
 * screen to target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The app reads the server address from the phitdroid.server system property.
        StudioServer server = new StudioServer(0, "Puzzle Attack !", "market://details?id=biz.valdelix.puzzleattack",
                new byte[] { 0, 6, 6 }, "online games gaming");
        System.setProperty("phitdroid.server", server.url());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity in this package that answers MAIN with the LAUNCHER category is taken
        // as the main screen.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> main = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // The decor view holds the whole window, so both the button list and the picture cover
        // everything setup laid out.
        View screen = activity.getWindow().getDecorView();
        printButtons(screen);
        // The bitmap takes the laid-out decor view's size, and ARGB_8888 keeps full colour for the
        // PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/main.png");
        // Creates target/screens when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
        server.stop();
    }

    /**
     * A visible Button prints its text. A hidden one falls through to the ViewGroup test, which a
     * Button fails, so it prints nothing.
     */
    private static void printButtons(View view) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
