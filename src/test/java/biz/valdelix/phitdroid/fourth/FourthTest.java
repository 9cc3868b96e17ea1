/*
 * Drives the fourth edition's activities under Robolectric: the main screen and its dialogs, the
 * level list, the game board, its menu and its settings. Game screens are built from an intent
 * carrying diff and levelIndex. Blocks move through real touch drags aimed at cell centres worked
 * out from the panel's cell size, so the panel's own touch handling decides every move. The solve
 * helper brings blocks to their solved offsets (-sx, -sy) and parks those in the way outside the
 * solved rectangle. This lets tests complete a level and check what follows: the toast, the
 * next-level dialog, unlocking, progress upload and saved positions.
 */
package biz.valdelix.phitdroid.fourth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import biz.valdelix.phitdroid.AppTest;
import biz.valdelix.phitdroid.fourth.model.Block;
import biz.valdelix.phitdroid.fourth.model.Coordinate;
import biz.valdelix.phitdroid.fourth.model.Model;
import biz.valdelix.phitdroid.third.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

public class FourthTest extends AppTest {

    /**
     * Builds and sets up a fresh Main, so each call rereads saved state such as the last game and
     * the lock values.
     */
    private Main main() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * Returns the controller rather than the activity, so tests can later pause, resume or destroy
     * the game.
     */
    private ActivityController<Game> game(int diff, int level) {
        Intent i = new Intent(app, Game.class).putExtra("diff", diff).putExtra("levelIndex", level);
        return Robolectric.buildActivity(Game.class, i).setup();
    }

    /**
     * Writes the last game straight into the pref4 file, where a game left earlier records its
     * diff and level.
     */
    private void saveLastGame(int diff, int level) {
        app.getSharedPreferences("pref4", 0).edit().putInt("diff", diff).putInt("level", level).commit();
    }

    private static Panel panel(Game game) {
        return (Panel) game.findViewById(R.id.panel);
    }

    /** Drags block b by (dx, dy) cells, starting on its first cell. */
    private static void dragBlock(Panel panel, Block b, int dx, int dy) {
        // Cells are offsets from the block's position, so the first cell sits on the board at (c.x
        // + b.x, c.y + b.y), and + 0.5 aims at its centre. For example, cell (1, 2) of a block at
        // (3, 0) with 40 px cells gives (180, 100).
        Coordinate c = b.coordinates.get(0);
        float w = panel.imgs.width;
        float x = (c.x + b.x + 0.5f) * w, y = (c.y + b.y + 0.5f) * w;
        // The finger ends exactly dx, dy cells away, so the panel sees one drag of that many
        // cells.
        drag(panel, x, y, x + dx * w, y + dy * w);
    }

    /**
     * A block is solved when its offset cancels sx and sy, putting its cells at their solved
     * places.
     */
    private static boolean solved(Block b) {
        return b.x == -b.sx && b.y == -b.sy;
    }

    /**
     * Drags every block to its solved place; when some place is taken, the blocks not yet in
     * place go first out of the solved rectangle, each to the first free place the board has.
     */
    private void solve(Panel panel) {
        // Up to three rounds. Each round drags every unsolved block home; if any stays out, the
        // unsolved blocks are parked outside the rectangle and the next round tries again.
        for (int round = 0; round < 3; round++) {
            boolean done = true;
            for (Block b : panel.model.level.blocks) {
                if (!solved(b)) {
                    // Drags straight from the current offset to (-sx, -sy). A refused move leaves
                    // the block in place and marks the round not done.
                    dragBlock(panel, b, -b.sx - b.x, -b.sy - b.y);
                    done &= solved(b);
                }
            }
            if (done) {
                return;
            }
            // Scans offsets row by row, limited so the block's cells stay on the board. For
            // example, a block with minx 1 starts px at -1, which puts its leftmost cell in column
            // 0.
            for (Block b : panel.model.level.blocks) {
                park:
                for (int py = -b.miny; py < app.BOARD_HEIGHT - b.maxy; py++) {
                    for (int px = -b.minx; px < app.BOARD_WIDTH - b.maxx; px++) {
                        // Only unsolved blocks move, and only to offsets where no cell falls in
                        // the solved rectangle.
                        if (!solved(b) && outside(b, px, py, panel.model.level)) {
                            dragBlock(panel, b, px - b.x, py - b.y);
                            // The drag may be refused or stop short, so success is read back from
                            // the block; the first landing ends the scan for this block.
                            if (b.x == px && b.y == py) {
                                break park;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when every cell of b at offset (px, py) lies right of or below the solved rectangle,
     * meaning its x reaches the level width or its y reaches the level height.
     */
    private static boolean outside(Block b, int px, int py, biz.valdelix.phitdroid.fourth.model.Level level) {
        for (Coordinate c : b.coordinates) {
            if (c.x + px < level.width && c.y + py < level.height) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void startShowsMainScreen() {
        // The manifest's launcher must resolve to this edition's Main.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(Main.class.getName(), app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        assertEquals("Puzzle Attack !", ((Button) main.findViewById(R.id.more_games)).getText().toString());
        assertEquals("Phit Droid 2", ((Button) main.findViewById(R.id.phit_droid_2)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.phit3).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pa_img).getVisibility());

        // Storing 0 under lockedn5 in the phitdroid preferences makes a fresh Main show the phit3
        // button.
        app.getSharedPreferences("phitdroid", 0).edit().putInt("lockedn5", 0).commit();
        assertEquals(View.VISIBLE, main().findViewById(R.id.phit3).getVisibility());
    }

    @Test
    public void playWithoutSavedGameOpensDifficultyDialogThenLevels() {
        Main main = main();
        // With no saved game, Play opens the difficulty dialog directly. Insane starts Levels with
        // diff 4 and closes the dialog.
        click(main, R.id.play_button);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Insane", ((Button) d.findViewById(R.id.insane_button)).getText().toString());
        d.findViewById(R.id.insane_button).performClick();
        Intent i = started(main);
        assertEquals(Levels.class.getName(), i.getComponent().getClassName());
        assertEquals(4, i.getIntExtra("diff", -1));
        assertFalse(d.isShowing());
    }

    @Test
    public void playWithSavedGameOffersToContinue() {
        // Level index 7 is shown as #8 because indexes count from 0, and diff 2 is named Expert.
        saveLastGame(2, 7);
        Main main = main();
        click(main, R.id.play_button);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Level #8 Expert", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click queued before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = started(main);
        assertEquals(Game.class.getName(), i.getComponent().getClassName());
        assertEquals(7, i.getIntExtra("levelIndex", -1));
        assertEquals(2, i.getIntExtra("diff", -1));

        // Declining to continue falls back to the difficulty dialog.
        click(main, R.id.play_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.novice_button) != null);
    }

    @Test
    public void continueAtStartupOpensSavedGame() {
        saveLastGame(1, 3);
        // A saved game alone starts nothing; the continue_last_game_at_startup setting must also
        // be on.
        assertNull(started(main()));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("continue_last_game_at_startup", true).commit();
        Intent i = started(main());
        assertEquals(Game.class.getName(), i.getComponent().getClassName());
        assertEquals(3, i.getIntExtra("levelIndex", -1));
        assertEquals(1, i.getIntExtra("diff", -1));
    }

    @Test
    public void levelsPagesAndLocks() {
        Levels levels = Robolectric.buildActivity(Levels.class, new Intent(app, Levels.class).putExtra("diff", 0)).setup().get();
        TextView label = levels.findViewById(R.id.TextView01);
        // Pages hold 100 levels, and prev on the first page leaves the label as it is.
        assertEquals("1 - 100", label.getText().toString());
        click(levels, R.id.prev);
        assertEquals("1 - 100", label.getText().toString());
        click(levels, R.id.next);
        // The second page ends at the level count, and a further next stays there, so the set
        // holds between 101 and 200 levels.
        int count = LevelProvider.getInstance(app, 0).getNumberOfLevels();
        assertEquals("101 - " + count, label.getText().toString());
        click(levels, R.id.next);
        assertEquals("101 - " + count, label.getText().toString());
        click(levels, R.id.prev);

        GridView grid = levels.findViewById(R.id.gridview);
        // Position 2 on the first page is level index 2, locked at the start. The message names
        // #2, the level before it in 1-based numbers.
        grid.performItemClick(null, 2, 0);
        AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Level locked", shadowOf(locked).getTitle().toString());
        assertEquals("Complete level #2 first", shadowOf(locked).getMessage().toString());
        assertNull(started(levels));

        // Index 0 is open and starts the game at that level.
        grid.performItemClick(null, 0, 0);
        Intent i = started(levels);
        assertEquals(Game.class.getName(), i.getComponent().getClassName());
        assertEquals(0, i.getIntExtra("levelIndex", -1));
    }

    @Test
    public void dragMovesBlocksAndCompletingUnlocksNextLevel() {
        Game game = game(0, 0).get();
        Panel panel = panel(game);
        assertEquals("#1 Novice", ((TextView) game.findViewById(R.id.msg)).getText().toString());
        // With default preferences, Novice uses SLIDE_NO_PUSH2.
        assertEquals(Panel.SLIDE_NO_PUSH2, panel.slideMode);
        // the last row of the Medium board shows above the ad
        assertEquals(9 * app.imgs4.width, panel.getWidth());
        assertEquals(app.BOARD_HEIGHT * app.imgs4.width, panel.getHeight());
        assertTrue(panel.getBottom() <= game.findViewById(R.id.adwhirl_layout).getTop());
        Block b = panel.model.level.blocks.get(0);

        // onto another block: refused
        Block other = panel.model.level.blocks.get(1);
        Coordinate oc = other.coordinates.get(0);
        Coordinate bc = b.coordinates.get(0);
        // The drag vector takes b's first cell onto the other block's first cell. The refusal
        // leaves b at (0, 0) and the layout valid.
        dragBlock(panel, b, oc.x + other.x - bc.x - b.x, oc.y + other.y - bc.y - b.y);
        assertEquals(0, b.x);
        assertEquals(0, b.y);
        assertTrue(panel.model.isBlockLayoutOK());

        // Solving shows the completion toast and the next-level dialog; afterwards getLocked reads
        // 0 for Novice and level index 1 can be played.
        solve(panel);
        assertTrue(panel.model.level.isCompleteExtreme());
        assertEquals("Level #1 completed!", ShadowToast.getTextOfLatestToast());
        assertEquals("Next level?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, LevelProvider.getLocked(app, 0));
        assertTrue(LevelProvider.getInstance(app, 0).canPlay(1));

        // Accepting the dialog loads level #2 into the same Game.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("#2 Novice", ((TextView) game.findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void completingWithUidSendsProgress() throws Exception {
        // With a uid set, completing a level uploads progress in the background, and the wait ends
        // when the server reports 0 for Novice.
        MyProfile.setUID(app, "u13");
        solve(panel(game(0, 0).get()));
        await(() -> MyProfile.synchronizeProgress("u13", -1, -1, -1, -1, -1, -1).novice == 0);
    }

    @Test
    public void classicModePushes() throws Exception {
        // Setting slide_mode2 to classic before the game opens selects SLIDE_CLASSIC.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("slide_mode2", "classic").commit();
        Panel panel = panel(game(3, 0).get());
        assertEquals(Panel.SLIDE_CLASSIC, panel.slideMode);
        Model model = panel.model;
        boolean pushed = false;
        for (Block b : model.level.blocks) {
            for (int[] d : STEPS) {
                Coordinate c = b.coordinates.get(0);
                // Looks for a block right next to b's first cell in direction d. Once one push has
                // been checked, every later pair is skipped.
                Block n = model.findBlock(c.x + b.x + d[0], c.y + b.y + d[1]);
                if (pushed || n == null || n == b) {
                    continue;
                }
                int bx = b.x, by = b.y, nx = n.x, ny = n.y;
                dragBlock(panel, b, d[0], d[1]);
                // A refused drag leaves b in place. If b did move, its neighbour must have moved
                // by the same one cell.
                if (b.x != bx || b.y != by) {
                    assertEquals(nx + d[0], n.x);
                    assertEquals(ny + d[1], n.y);
                    pushed = true;
                }
            }
        }
        assertTrue(pushed);
        assertTrue(model.isBlockLayoutOK());

        // a drag of two cells moves the blocks as two drags of one cell do, pushing all the way
        Panel twice = panel(game(2, 0).get());
        // The helper resets positions by reflection, then calls refresh so the model sees them
        // before the one-cell drags.
        assertTrue(twoCellDragsPush(twice.model.level.blocks, twice.model::refresh, (b, dx, dy) -> dragBlock(twice, (Block) b, dx, dy)));
    }

    @Test
    public void menuResetHintNextAndExit() {
        Game game = game(0, 0).get();
        Panel panel = panel(game);
        Block first = panel.model.level.blocks.get(0);
        solve(panel);
        // Progress is wiped and the provider cache cleared after solving, so the reset and the
        // locked next level below start from a fresh state.
        LevelProvider.setProgress(app, -1, -1, -1, -1, -1, -1);
        LevelProvider.clear();
        // Menu item 1 resets every block to offset (0, 0).
        shadowOf(game).clickMenuItem(1);
        for (Block b : panel.model.level.blocks) {
            assertEquals(0, b.x);
            assertEquals(0, b.y);
        }

        // Item 4 turns the hint on. The board then shows only the first block, at its solved place
        // shifted by Model.shiftLeft and Model.shiftDown, so the non-zero board entries number
        // exactly its cells.
        shadowOf(game).clickMenuItem(4);
        Model m = panel.model;
        assertTrue(m.hint);
        for (Coordinate c : first.coordinates) {
            assertEquals(first, m.findBlock(c.x - first.sx + Model.shiftLeft, c.y - first.sy + Model.shiftDown));
        }
        int shown = 0;
        for (int[] row : m.board) for (int v : row) if (v != 0) shown++;
        assertEquals(first.coordinates.size(), shown);
        // The centre key ends the hint. The block is found again at its first cell's own
        // coordinates, since the reset left it at (0, 0).
        game.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(m.hint);
        assertEquals(first, m.findBlock(first.coordinates.get(0).x, first.coordinates.get(0).y));

        // Item 3 asks for the next level, which is locked again after the wipe, so the dialog
        // names #1.
        shadowOf(game).clickMenuItem(3);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Level locked", shadowOf(d).getTitle().toString());
        assertEquals("Complete level #1 first", shadowOf(d).getMessage().toString());

        // Item 5 opens the settings and item 2 finishes the game.
        shadowOf(game).clickMenuItem(5);
        assertEquals(Pref.class.getName(), started(game).getComponent().getClassName());
        shadowOf(game).clickMenuItem(2);
        assertTrue(game.isFinishing());
    }

    @Test
    public void leavingSavesAndReopeningRestores() throws Exception {
        ActivityController<Game> c = game(0, 5);
        Panel panel = panel(c.get());
        Block b = panel.model.level.blocks.get(0);
        int x = b.x, y = b.y;
        // Solving moves the first block, so its position before and after must differ for the
        // restore check below to mean anything.
        solve(panel);
        assertNotEquals(x + " " + y, b.x + " " + b.y);
        int nx = b.x, ny = b.y;
        // Destroying the game records diff and level in pref4 and keeps block positions. A new
        // Game for the level restores them even after the provider cache is cleared.
        c.pause().stop().destroy();
        assertEquals(5, app.getSharedPreferences("pref4", 0).getInt("level", -1));
        assertEquals(0, app.getSharedPreferences("pref4", 0).getInt("diff", -1));

        LevelProvider.clear();
        Block again = panel(game(0, 5).get()).model.level.blocks.get(0);
        assertEquals(nx, again.x);
        assertEquals(ny, again.y);

        // a file saved while the buffer was larger restores the same
        for (String name : app.fileList()) {
            // Each sh.dat2 file holds one serialized byte array. It is rewritten at twice its
            // length, padded with zeros by copyOf, and loading must still give the same positions.
            if (name.startsWith("sh.dat2")) {
                byte[] shifts;
                try (ObjectInputStream in = new ObjectInputStream(app.openFileInput(name))) {
                    shifts = (byte[]) in.readObject();
                }
                try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(name, 0))) {
                    out.writeObject(Arrays.copyOf(shifts, shifts.length * 2));
                }
            }
        }
        LevelProvider.clear();
        again = panel(game(0, 5).get()).model.level.blocks.get(0);
        assertEquals(nx, again.x);
        assertEquals(ny, again.y);
    }

    @Test
    public void solvedLevelsShowSolvedWhenUnscrambling() {
        // With progress 3 for Novice, level index 2 opens solved while index 4 does not. Turning
        // unscramble_solved_levels off makes index 2 open scrambled.
        LevelProvider.setProgress(app, 3, -1, -1, -1, -1, -1);
        assertTrue(panel(game(0, 2).get()).model.level.isCompleteExtreme());
        assertFalse(panel(game(0, 4).get()).model.level.isCompleteExtreme());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("unscramble_solved_levels", false).commit();
        LevelProvider.clear();
        assertFalse(panel(game(0, 2).get()).model.level.isCompleteExtreme());
    }

    @Test
    public void settingsTakeEffectInGame() {
        // Small chosen in Main's settings after a visit to Novice's levels at Medium
        Robolectric.buildActivity(Levels.class, new Intent(app, Levels.class).putExtra("diff", 0)).setup();
        // After the level list, the board is 9 cells wide. board_size 0 chosen in the settings
        // then gives 8 cells when the next game opens.
        assertEquals(9, app.BOARD_WIDTH);
        Main main = main();
        click(main, R.id.settings);
        Pref pref = Robolectric.buildActivity(Pref.class, started(main)).setup().get();
        ((ListPreference) pref.findPreference("board_size")).setValue("0");
        ActivityController<Game> c = game(0, 0);
        Game game = c.get();
        assertEquals(8, app.BOARD_WIDTH);
        assertEquals(8 * app.imgs4.width, panel(game).getLayoutParams().width);
        // the game's own settings, taken on resume
        ((ListPreference) pref.findPreference("board_size")).setValue("1");
        ((ListPreference) pref.findPreference("slide_mode2")).setValue("classic_sensitive");
        ((ListPreference) pref.findPreference("theme")).setValue("classic");
        // Pausing and resuming makes the running game reread board size, slide mode and theme; the
        // classic theme fills the background with 0xFFFFAA.
        c.pause().resume();
        assertEquals(9, app.BOARD_WIDTH);
        assertEquals(9 * app.imgs4.width, panel(game).getLayoutParams().width);
        assertEquals(Panel.SLIDE_CLASSIC_SENSITIVE, panel(game).slideMode);
        assertEquals("classic", panel(game).theme);
        assertEquals(Integer.valueOf(0xFFFFAA), ((Bg) game.findViewById(R.id.bg)).fill);
    }

    @Test
    public void howToPlayClosesWithClose() {
        Main main = main();
        click(main, R.id.how_to_play);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The dialog's close button dismisses it.
        d.findViewById(R.id.close).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void linksOpenTheirPages() {
        Main main = main();
        click(main, R.id.more_games);
        // More games follows the ad url currently held in app.adv.
        assertEquals(app.adv.advUrl, started(main).getDataString());
        click(main, R.id.hall_of_fame_button);
        assertEquals("http://www.puzzle-games.example/phitdroid/fourth/halloffame.jsp", started(main).getDataString());
        click(main, R.id.phit_droid_2);
        assertEquals("market://details?id=biz.valdelix.phitdroid.fifth", started(main).getDataString());
        int[] images = { R.id.fling_img, R.id.pa_img, R.id.hit_ball_img };
        String[] ids = { "biz.valdelix.shot.fourth2", "biz.valdelix.puzzleattack", "biz.valdelix.coloris3" };
        // The three images react on touch down with no click, each starting a VIEW intent to the
        // market: link for its package.
        for (int i = 0; i < 3; i++) {
            long t = SystemClock.uptimeMillis();
            main.findViewById(images[i]).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            Intent intent = started(main);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("market://details?id=" + ids[i], intent.getDataString());
        }
        // With 0 stored under lockedn0, a fresh Main shows phit3, which starts the deluxe
        // edition's Main.
        app.getSharedPreferences("phitdroid", 0).edit().putInt("lockedn0", 0).commit();
        main = main();
        click(main, R.id.phit3);
        assertEquals(biz.valdelix.phitdroid.third.nnew.Main.class.getName(), started(main).getComponent().getClassName());
    }
}
