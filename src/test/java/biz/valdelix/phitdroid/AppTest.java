package biz.valdelix.phitdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import biz.valdelix.phitdroid.third.nnew.App;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StudioServer;

/**
 * Base of the tests: the app talks to a studio server stand-in on this machine, and the static
 * caches the app keeps for its whole process start empty for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** One cell right, left, down and up. */
    protected static final int[][] STEPS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };

    protected static StudioServer server;
    protected App app;

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            server = new StudioServer(0, "Server ad", "market://details?id=server.ad", new byte[] { 0, 1, 1 }, "kw");
        }
        System.setProperty("phitdroid.server", server.url());
        app = App.instance;
        // the ad was fetched just now: only the ad update test asks the server for one
        app.getSharedPreferences("app_adv", 0).edit().putLong("lastUpdateTime", System.currentTimeMillis()).commit();
        biz.valdelix.phitdroid.fourth.LevelProvider.clear();
        biz.valdelix.phitdroid.third.nnew.LevelProvider.clear();
        biz.valdelix.phitdroid.third.LevelProvider.clear();
        app.imgs.init2(-1);
        app.imgs4.init2(-1);
    }

    @After
    public void forgetServer() {
        System.clearProperty("phitdroid.server");
    }

    /** Points the app at a port where nothing listens. */
    protected static void pointAtClosedPort() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("phitdroid.server", "http://127.0.0.1:" + port);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** A finger put down on one point, moved to another and lifted. */
    protected static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * Offsets that move each block, given as its cells' {x, y}, so that together they fill the
     * w x h rectangle whose top left cell is (ox, oy); null when no such offsets exist.
     */
    protected static int[][] tile(List<int[][]> blocks, int w, int h, int ox, int oy) {
        int[][] offsets = new int[blocks.size()][];
        return fill(blocks, new boolean[h][w], offsets, ox, oy) ? offsets : null;
    }

    private static boolean fill(List<int[][]> blocks, boolean[][] filled, int[][] offsets, int ox, int oy) {
        int h = filled.length, w = filled[0].length, cell = 0;
        while (cell < w * h && filled[cell / w][cell % w]) {
            cell++;
        }
        if (cell == w * h) {
            return true;
        }
        for (int i = 0; i < blocks.size(); i++) {
            for (int[] anchor : offsets[i] == null ? blocks.get(i) : new int[0][]) {
                int dx = cell % w - anchor[0], dy = cell / w - anchor[1];
                boolean fits = true;
                for (int[] c : blocks.get(i)) {
                    int x = c[0] + dx, y = c[1] + dy;
                    fits &= x >= 0 && x < w && y >= 0 && y < h && !filled[y][x];
                }
                if (!fits) {
                    continue;
                }
                for (int[] c : blocks.get(i)) {
                    filled[c[1] + dy][c[0] + dx] = true;
                }
                offsets[i] = new int[] { dx + ox, dy + oy };
                if (fill(blocks, filled, offsets, ox, oy)) {
                    return true;
                }
                offsets[i] = null;
                for (int[] c : blocks.get(i)) {
                    filled[c[1] + dy][c[0] + dx] = false;
                }
            }
        }
        return false;
    }

    /** Drags a block of the edition by (dx, dy) cells. */
    protected interface BlockDrag {
        void drag(Object block, int dx, int dy);
    }

    /**
     * Drags each block two cells each way and then, from the same places, twice one cell: both
     * must leave every block in the same place. True when some two-cell drag pushed another block
     * all the way.
     */
    protected static boolean twoCellDragsPush(List<?> blocks, Runnable refresh, BlockDrag drag) throws Exception {
        boolean pushedTwice = false;
        for (int i = 0; i < blocks.size() * 4; i++) {
            Object b = blocks.get(i / 4);
            int[] d = STEPS[i % 4];
            byte[] start = places(blocks);
            drag.drag(b, 2 * d[0], 2 * d[1]);
            byte[] once = places(blocks);
            for (int j = 0; j < blocks.size(); j++) {
                Object n = blocks.get(j);
                pushedTwice |= n != b && once[2 * j] == start[2 * j] + 2 * d[0] && once[2 * j + 1] == start[2 * j + 1] + 2 * d[1];
                n.getClass().getField("x").setByte(n, start[2 * j]);
                n.getClass().getField("y").setByte(n, start[2 * j + 1]);
            }
            refresh.run();
            drag.drag(b, d[0], d[1]);
            drag.drag(b, d[0], d[1]);
            assertArrayEquals(places(blocks), once);
        }
        return pushedTwice;
    }

    private static byte[] places(List<?> blocks) throws Exception {
        byte[] places = new byte[blocks.size() * 2];
        for (int j = 0; j < blocks.size(); j++) {
            places[2 * j] = blocks.get(j).getClass().getField("x").getByte(blocks.get(j));
            places[2 * j + 1] = blocks.get(j).getClass().getField("y").getByte(blocks.get(j));
        }
        return places;
    }

    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
