/*
 * Robolectric tests drive the classic game's screens: the main menu's buttons and the intents they
 * start, paging and locking in the level list, drag gestures on the Panel pushing neighbouring
 * blocks, finishing a level, resetting it from the menu, and saving moved blocks on pause. The
 * helpers turn a block into the pixel path of a drag and a level into a string of its absolute
 * cells. Layouts are compared through those strings before and after each action. Each test builds
 * its activities afresh, but progress kept by LevelProvider and the app can carry between steps
 * within a test.
 */
package biz.valdelix.phitdroid.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import biz.valdelix.phitdroid.AppTest;
import biz.valdelix.phitdroid.third.model.Block;
import biz.valdelix.phitdroid.third.model.Coordinate;
import biz.valdelix.phitdroid.third.model.Level;
import biz.valdelix.phitdroid.third.model.Model;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class OldTest extends AppTest {

    /**
     * Runs the activity through setup so it is resumed and laid out before the test touches its
     * views; "diff" picks the level set and "levelIndex" the level in it.
     */
    private ActivityController<Game> game(int diff, int level) {
        Intent i = new Intent(app, Game.class).putExtra("diff", diff).putExtra("levelIndex", level);
        return Robolectric.buildActivity(Game.class, i).setup();
    }

    private static Panel panel(Game game) {
        return (Panel) game.findViewById(R.id.panel);
    }

    private static void dragBlock(Panel panel, Block b, int dx, int dy) {
        Coordinate c = b.coordinates.getFirst();
        float w = panel.imgs.width;
        // The absolute cell is the coordinate plus the block offset, and 0.5 aims at its centre;
        // for example, cell (1,2) in a block at (3,0) with width 40 starts at (180,100), and dx =
        // 1 ends at (220,100).
        float x = (c.x + b.x + 0.5f) * w, y = (c.y + b.y + 0.5f) * w;
        drag(panel, x, y, x + dx * w, y + dy * w);
    }

    /**
     * Lists each absolute cell as "x,y " in block order and then coordinate order, so two strings
     * match only when every block covers the same cells.
     */
    private static String cells(Level level) {
        StringBuilder s = new StringBuilder();
        for (Block b : level.blocks) {
            for (Coordinate c : b.coordinates) {
                s.append(c.x + b.x).append(',').append(c.y + b.y).append(' ');
            }
        }
        return s.toString();
    }

    @Test
    public void mainScreenPlaysAndLinks() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(app.adv.advText, ((TextView) main.findViewById(R.id.more_games)).getText().toString());
        click(main, R.id.play_button);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.easy2_button).performClick();
        Intent i = started(main);
        assertEquals(Levels.class.getName(), i.getComponent().getClassName());
        // The easy2 choice in the difficulty dialog opens the level list with diff 3.
        assertEquals(3, i.getIntExtra("diff", -1));
        click(main, R.id.how_to_play);
        assertEquals("http://www.games.example/phitdroid3rdEdition.html", started(main).getDataString());
        click(main, R.id.more_games);
        assertEquals(app.adv.advUrl, started(main).getDataString());
        click(main, R.id.hall_of_fame_button);
        assertEquals("http://www.games.example/phitdroid/third/halloffame.jsp", started(main).getDataString());
    }

    @Test
    public void levelsPages() {
        Levels levels = Robolectric.buildActivity(Levels.class, new Intent(app, Levels.class).putExtra("diff", 1)).setup().get();
        TextView label = levels.findViewById(R.id.TextView01);
        assertEquals("1 - 100", label.getText().toString());
        click(levels, R.id.next);
        // The second page runs from 101 to the level count of diff 1, so that set must have more
        // than 100 levels.
        assertEquals("101 - " + LevelProvider.getInstance(app, 1).getNumberOfLevels(), label.getText().toString());
        click(levels, R.id.prev);
        ((GridView) levels.findViewById(R.id.gridview)).performItemClick(null, 1, 0);
        assertEquals("Level locked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((GridView) levels.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        assertEquals(0, started(levels).getIntExtra("levelIndex", -1));
    }

    @Test
    public void dragPushes() throws Exception {
        Panel panel = panel(game(2, 0).get());
        boolean pushed = false;
        for (Block b : panel.model.level.blocks) {
            // Looks for a block whose first cell has another block next to it in direction d; once
            // one push is seen, or the neighbouring cell is empty or belongs to b, the step is
            // skipped.
            for (int[] d : STEPS) {
                Coordinate c = b.coordinates.getFirst();
                Block n = panel.model.findBlock(c.x + b.x + d[0], c.y + b.y + d[1]);
                if (pushed || n == null || n == b) {
                    continue;
                }
                int bx = b.x, by = b.y, nx = n.x, ny = n.y;
                dragBlock(panel, b, d[0], d[1]);
                // A drag can be refused, so the neighbour is checked only when b moved; it must
                // then have shifted by the same step.
                if (b.x != bx || b.y != by) {
                    assertEquals(nx + d[0], n.x);
                    assertEquals(ny + d[1], n.y);
                    pushed = true;
                }
            }
        }
        assertTrue(pushed);

        // a drag of two cells moves the blocks as two drags of one cell do, pushing all the way
        assertTrue(twoCellDragsPush(panel.model.level.blocks, panel.model::refresh, (b, dx, dy) -> dragBlock(panel, (Block) b, dx, dy)));
    }

    @Test
    public void fillingTheRectangleCompletesAndResetReadsTheResource() {
        Game game = game(0, 0).get();
        // the last of the 12 rows shows above the ad
        assertEquals(12 * panel(game).imgs.width, panel(game).getHeight());
        assertTrue(panel(game).getBottom() <= game.findViewById(R.id.adview).getTop());
        Level level = panel(game).model.level;
        String start = cells(level);
        List<int[][]> cells = new ArrayList<>();
        for (Block b : level.blocks) {
            cells.add(b.coordinates.stream().map(c -> new int[] { c.x, c.y }).toArray(int[][]::new));
        }
        // The offsets place each block so that all of them fill the level's width by height
        // rectangle, with its origin at (0,2).
        int[][] offsets = tile(cells, level.width, level.height, 0, 2);
        // every block in place but the last, which stands one cell to the right
        for (int i = 0; i < offsets.length; i++) {
            level.blocks.get(i).x = (byte) (offsets[i][0] + (i == offsets.length - 1 ? 1 : 0));
            level.blocks.get(i).y = (byte) offsets[i][1];
        }
        // Block offsets were written directly, so the model must refresh before it can answer
        // completion checks or find blocks at cells.
        panel(game).model.refresh();
        assertFalse(panel(game).model.isLevelComplete());
        // Moving the last block one cell left puts it at its tile offset, which closes the
        // rectangle.
        dragBlock(panel(game), level.blocks.getLast(), -1, 0);
        assertTrue(panel(game).model.isLevelComplete());
        assertTrue(ShadowToast.showedToast("Level #1 completed !"));
        assertEquals(0, LevelProvider.getLocked(app, 0));

        // Menu item 1 restores the layout recorded before any block was moved.
        shadowOf(game).clickMenuItem(1);
        assertEquals(start, cells(panel(game).model.level));
    }

    @Test
    public void nextLevelLockedAndSavedBytes() {
        ActivityController<Game> c = game(1, 0);
        Game game = c.get();
        // Menu item 3 asks for the next level, which is still locked.
        shadowOf(game).clickMenuItem(3);
        assertEquals("Level locked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Panel panel = panel(game);
        String start = cells(panel.model.level);
        for (Block b : panel.model.level.blocks) {
            dragBlock(panel, b, 0, 1);
        }
        String moved = cells(panel.model.level);
        assertNotEquals(start, moved);
        // Pausing saves the moved layout; clearing the provider makes the next read come from that
        // saved data, and building a Model from it must not throw.
        c.pause();
        LevelProvider.clear();
        Level read = LevelProvider.getInstance(app, 1).getLevel(0);
        assertEquals(moved, cells(read));
        new Model(read);
    }
}
