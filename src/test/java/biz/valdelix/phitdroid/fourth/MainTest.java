package biz.valdelix.phitdroid.fourth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import biz.valdelix.phitdroid.third.R;
import biz.valdelix.phitdroid.third.nnew.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void launcherOpensMainScreen() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("Puzzle Attack !", ((Button) main.findViewById(R.id.more_games)).getText().toString());
        assertEquals("Phit Droid 2", ((Button) main.findViewById(R.id.phit_droid_2)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.phit3).getVisibility());
    }
}
