/*
 * Robolectric tests drive the deluxe game: the main menu and its resume prompt, the slide-mode
 * setting reaching the Panel, level-list paging and locks, pushes by drag in both slide modes,
 * classic and extreme completion with the progress they record, ad layout by weight, and the menu
 * plus state saved in preferences. Helpers build a Game for a difficulty and level, drag a block
 * by whole cells, and lay every block into the level's rectangle. That layout displaces one block
 * by a single cell, so one drag completes it. Tests share app state and LevelProvider, so some
 * clear the provider to force a reread.
 */
package biz.valdelix.phitdroid.third.nnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import biz.valdelix.phitdroid.AppTest;
import biz.valdelix.phitdroid.third.R;
import biz.valdelix.phitdroid.third.nnew.model.Block;
import biz.valdelix.phitdroid.third.nnew.model.Coordinate;
import biz.valdelix.phitdroid.third.nnew.model.Level;
import biz.valdelix.phitdroid.third.nnew.model.Model;

import com.admob.android.ads.AdView;
import com.google.ads.GoogleAdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeluxeTest extends AppTest {

    private ActivityController<Game> game(int diff, int level) {
        Intent i = new Intent(app, Game.class).putExtra("diff", diff).putExtra("levelIndex", level);
        return Robolectric.buildActivity(Game.class, i).setup();
    }

    private static Panel panel(Game game) {
        return (Panel) game.findViewById(R.id.panel);
    }

    /** Drags block b by (dx, dy) cells, starting on its first cell. */
    private static void dragBlock(Panel panel, Block b, int dx, int dy) {
        Coordinate c = b.coordinates.getFirst();
        float w = panel.imgs.width;
        // Centre of the first cell in pixels: with cell (1,2), block at (3,0) and width 40, the
        // drag starts at (180,100).
        float x = (c.x + b.x + 0.5f) * w, y = (c.y + b.y + 0.5f) * w;
        drag(panel, x, y, x + dx * w, y + dy * w);
    }

    /**
     * True only when every absolute cell lies inside BOARD_WIDTH by BOARD_HEIGHT and no two share
     * a cell; each cell is keyed y * BOARD_WIDTH + x, so a shared cell leaves the set smaller than
     * the count, e.g. two blocks both on (2,1) give a count of 2 against a size of 1.
     */
    private static boolean onBoardApart(Level level) {
        Set<Integer> cells = new HashSet<>();
        int count = 0;
        for (Block b : level.blocks) {
            for (Coordinate c : b.coordinates) {
                int x = c.x + b.x, y = c.y + b.y;
                if (x < 0 || y < 0 || x >= Model.BOARD_WIDTH || y >= Model.BOARD_HEIGHT) {
                    return false;
                }
                cells.add(y * Model.BOARD_WIDTH + x);
                count++;
            }
        }
        return cells.size() == count;
    }

    /**
     * Lays the blocks out as the w x h rectangle at (ox, oy), but one block a cell away, and
     * drags that block home.
     */
    private static void finish(Panel panel, int ox, int oy) {
        Level level = panel.model.level;
        List<int[][]> cells = new ArrayList<>();
        for (Block b : level.blocks) {
            cells.add(b.coordinates.stream().map(c -> new int[] { c.x, c.y }).toArray(int[][]::new));
        }
        int[][] offsets = tile(cells, level.width, level.height, ox, oy);
        for (int i = 0; i < offsets.length; i++) {
            level.blocks.get(i).x = (byte) offsets[i][0];
            level.blocks.get(i).y = (byte) offsets[i][1];
        }
        // Only the first block and step that keep all blocks on the board and apart are used, so
        // exactly one block is displaced; a rejected step is undone before the next is tried, and
        // if none fits, nothing is dragged.
        for (Block b : level.blocks) {
            for (int[] d : STEPS) {
                b.x += d[0];
                b.y += d[1];
                if (onBoardApart(level)) {
                    // Refresh after the direct offset change, so the drag finds the displaced
                    // block at its new cell.
                    panel.model.refresh();
                    assertFalse(level.isCompleteExtreme());
                    dragBlock(panel, b, -d[0], -d[1]);
                    return;
                }
                b.x -= d[0];
                b.y -= d[1];
            }
        }
    }

    @Test
    public void mainScreenPlaysAndLinks() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.id.play_button);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.hard_extreme_button).performClick();
        Intent i = started(main);
        assertEquals(Levels.class.getName(), i.getComponent().getClassName());
        assertEquals(6, i.getIntExtra("diff", -1));

        // Saved diff 3 and level index 9 make the play button offer to resume, and the message
        // shows the index plus one.
        app.getSharedPreferences("pref", 0).edit().putInt("diff", 3).putInt("level", 9).commit();
        click(main, R.id.play_button);
        AlertDialog c = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Level #10 on Very Hard", shadowOf(c).getMessage().toString());
        c.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        i = started(main);
        assertEquals(Game.class.getName(), i.getComponent().getClassName());
        assertEquals(9, i.getIntExtra("levelIndex", -1));
        assertEquals(3, i.getIntExtra("diff", -1));

        click(main, R.id.how_to_play);
        assertEquals("http://www.studio.example/phitdroiddeluxe.html", started(main).getDataString());
        click(main, R.id.more_games);
        assertEquals(app.adv.advUrl, started(main).getDataString());
        click(main, R.id.hall_of_fame_button);
        assertEquals("http://www.studio.example/phitdroid/deluxe/halloffame.jsp", started(main).getDataString());
        click(main, R.id.old_version);
        assertEquals(biz.valdelix.phitdroid.third.Main.class.getName(), started(main).getComponent().getClassName());
        click(main, R.id.settings);
        assertEquals(Pref.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void settingSlideModeReachesPanel() {
        ActivityController<Game> c = game(0, 0);
        // Slide mode starts on; clearing the preference takes effect at the next resume.
        assertTrue(panel(c.get()).superSlide);
        Pref pref = Robolectric.buildActivity(Pref.class).setup().get();
        ((CheckBoxPreference) pref.findPreference("slide_mode")).setChecked(false);
        c.pause().resume();
        assertFalse(panel(c.get()).superSlide);
    }

    @Test
    public void levelsPages() {
        Levels levels = Robolectric.buildActivity(Levels.class, new Intent(app, Levels.class).putExtra("diff", 5)).setup().get();
        TextView label = levels.findViewById(R.id.TextView01);
        assertEquals("1 - 100", label.getText().toString());
        click(levels, R.id.next);
        assertEquals("101 - " + LevelProvider.getInstance(app, 5).getNumberOfLevels(), label.getText().toString());
        click(levels, R.id.prev);
        assertEquals("1 - 100", label.getText().toString());
        ((android.widget.GridView) levels.findViewById(R.id.gridview)).performItemClick(null, 3, 0);
        // Index 3 is level #4, so it asks for level #3 to be completed first.
        assertEquals("Complete level #3 first", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((android.widget.GridView) levels.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        assertEquals(Game.class.getName(), started(levels).getComponent().getClassName());
    }

    @Test
    public void dragPushesInBothModes() throws Exception {
        // Each mode gets a new game, so moves from the first pass do not change the second; a push
        // must move both b and its neighbour by exactly one step.
        for (boolean superSlide : new boolean[] { true, false }) {
            Panel panel = panel(game(2, 0).get());
            panel.superSlide = superSlide;
            boolean pushed = false;
            for (Block b : panel.model.level.blocks) {
                for (int[] d : STEPS) {
                    Coordinate c = b.coordinates.getFirst();
                    Block n = panel.model.findBlock(c.x + b.x + d[0], c.y + b.y + d[1]);
                    if (pushed || n == null || n == b) {
                        continue;
                    }
                    int bx = b.x, by = b.y, nx = n.x, ny = n.y;
                    dragBlock(panel, b, d[0], d[1]);
                    if (b.x != bx || b.y != by) {
                        assertEquals(bx + d[0], b.x);
                        assertEquals(by + d[1], b.y);
                        assertEquals(nx + d[0], n.x);
                        assertEquals(ny + d[1], n.y);
                        pushed = true;
                    }
                }
            }
            assertTrue(pushed);
        }

        // a drag of two cells moves the blocks as two drags of one cell do, pushing all the way
        Panel panel = panel(game(4, 1).get());
        assertTrue(twoCellDragsPush(panel.model.level.blocks, panel.model::refresh, (b, dx, dy) -> dragBlock(panel, (Block) b, dx, dy)));
    }

    @Test
    public void completingRecordsProgress() {
        Game game = game(0, 0).get();
        Level level = panel(game).model.level;
        // Classic finish centres the rectangle vertically, using integer division for the top row.
        finish(panel(game), 0, (Model.BOARD_HEIGHT - level.height) / 2);
        assertTrue(panel(game).model.isCompleteClassic());
        assertEquals("Level #1 completed !", ShadowToast.getTextOfLatestToast());
        assertEquals("Next Level?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, LevelProvider.getLocked(app, 0));

        game = game(4, 0).get();
        finish(panel(game), 1, 1);
        assertTrue(panel(game).model.level.isCompleteExtreme());
        // Completing extreme diff 4 unlocks within that set only; diff 5 stays at -1.
        assertEquals(0, LevelProvider.getLocked(app, 4));
        assertEquals(-1, LevelProvider.getLocked(app, 5));
        // The dialog's positive button loads the next level, index 1, once the looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, panel(game).model.level.index);
    }

    @Test
    public void adLayoutFollowsWeights() {
        // Weight only in the third slot gives the AdView under R.id.ad; weight only in the second
        // gives the view under R.id.adview, and in each case the other view is absent.
        app.adv = new App.Adv("t", "u", new byte[] { 0, 0, 3 }, "k");
        Game game = game(0, 0).get();
        assertNotNull((AdView) game.findViewById(R.id.ad));
        assertNull(game.findViewById(R.id.adview));
        app.adv = new App.Adv("t", "u", new byte[] { 0, 3, 0 }, "k");
        game = game(0, 0).get();
        assertNotNull((GoogleAdView) game.findViewById(R.id.adview));
        assertNull(game.findViewById(R.id.ad));
    }

    @Test
    public void menuAndSavedState() {
        ActivityController<Game> c = game(1, 0);
        Game game = c.get();
        Panel panel = panel(game);
        // Keeps the first block whose offset is not zero after a drag; once one is found, later
        // steps are not dragged.
        Block moved = null;
        for (Block b : panel.model.level.blocks) {
            for (int[] d : STEPS) {
                if (moved == null) {
                    dragBlock(panel, b, d[0], d[1]);
                    moved = b.x != 0 || b.y != 0 ? b : null;
                }
            }
        }
        int index = panel.model.level.blocks.indexOf(moved);
        int x = moved.x, y = moved.y;
        // Destroying the activity stores the level index and difficulty in "pref", and the moved
        // offsets survive the provider clear below.
        c.pause().stop().destroy();
        assertEquals(0, app.getSharedPreferences("pref", 0).getInt("level", -1));
        assertEquals(1, app.getSharedPreferences("pref", 0).getInt("diff", -1));

        LevelProvider.clear();
        game = game(1, 0).get();
        Block again = panel(game).model.level.blocks.get(index);
        assertEquals(x, again.x);
        assertEquals(y, again.y);

        // Menu item 1 sets the offsets back to zero, and findBlock at the first coordinate must
        // return the same block, so cell lookup is rebuilt too.
        shadowOf(game).clickMenuItem(1);
        assertEquals(0, again.x);
        assertEquals(0, again.y);
        assertEquals(again, panel(game).model.findBlock(again.coordinates.getFirst().x, again.coordinates.getFirst().y));
        shadowOf(game).clickMenuItem(3);
        assertEquals("Level locked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, panel(game).model.level.index);
        // A 0 in the second of the eight progress values, the slot for diff 1 that this game uses,
        // lets menu item 3 advance to index 1 after the provider is cleared.
        LevelProvider.setProgress(app, -1, 0, -1, -1, -1, -1, -1, -1);
        LevelProvider.clear();
        shadowOf(game).clickMenuItem(3);
        assertEquals(1, panel(game).model.level.index);
        // Menu item 2 finishes the activity.
        shadowOf(game).clickMenuItem(2);
        assertTrue(game.isFinishing());
    }
}
