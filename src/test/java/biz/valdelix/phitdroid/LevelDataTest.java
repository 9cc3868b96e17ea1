/*
 * Loads every level of every difficulty in all three editions and checks each against the same
 * rules: its cells lie on the board, no two blocks share a cell, the blocks tile the level's w x h
 * rectangle, and a freshly loaded level is not already complete. While a set is read, area and
 * block count are summed; when the set ends, their means are compared with the previous set's. In
 * list order, each set's mean area must be at least as large, and its mean block count strictly
 * larger. For the fourth edition, each block's sx and sy must also lead to a solved layout that
 * fills the rectangle and counts as complete. Both tests run the same checks, the second on a 320
 * x 480 dp screen.
 */
package biz.valdelix.phitdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Every level of every set, read by its edition's LevelProvider and laid out by its Model. */
public class LevelDataTest extends AppTest {
    /**
     * Indexed by fourth-edition difficulty 0 to 5: the most blocks one level may have, then the
     * most levels its set may hold.
     */
    private static final int[] FOURTH_MAX_BLOCKS = { 6, 7, 7, 8, 9, 10 };
    private static final int[] FOURTH_MAX_LEVELS = { 300, 2500, 5000, 3000, 700, 700 };

    /** Mean area and mean block count of the levels of one set. */
    private double[] mean = new double[2];
    /**
     * Label of the level being checked, passed as the message of every assertion.
     */
    private String where;

    /** Checks the rules every level shares; cells are {x, y} of each block at its stored start. */
    private void checkLevel(List<int[][]> blocks, int w, int h, int boardWidth, int boardHeight) {
        // Cells are keyed as y * 16 + x, which stays unique while x is below 16. A cell held by
        // two blocks collapses into one key, so the size check below catches the overlap.
        Set<Integer> cells = new HashSet<>();
        int bricks = 0;
        for (int[][] block : blocks) {
            for (int[] c : block) {
                assertTrue(where, c[0] >= 0 && c[0] < boardWidth && c[1] >= 0 && c[1] < boardHeight);
                cells.add(c[1] * 16 + c[0]);
                bricks++;
            }
        }
        // The brick count must equal the area because the tiling search stops once every cell is
        // filled, and without this check it would accept blocks left unused.
        assertEquals(where, w * h, bricks);
        assertEquals(where + " shares a cell", bricks, cells.size());
        // Start places need not lie in the rectangle. tile uses only each block's shape and
        // searches for offsets that fit all of them into the w x h rectangle at (0, 0).
        assertNotNull(where + " does not tile its rectangle", tile(blocks, w, h, 0, 0));
        mean[0] += w * h;
        mean[1] += blocks.size();
    }

    /** Starts the mean of the next set, checking that the set before was not harder. */
    private double[] nextSet(double[] before, int levels) {
        // Turns the sums into means. levels is never 0 here, because every set was first checked
        // to hold more than 100.
        mean[0] /= levels;
        mean[1] /= levels;
        if (before != null) {
            // Area may stay level but block count must rise. For example, means of 20.0 and 5.2
            // pass after 20.0 and 5.0, while 20.0 and 5.0 again would fail.
            assertTrue(where + " is easier than the set before", mean[0] >= before[0] && mean[1] > before[1]);
        }
        // Returns the finished means and starts new sums, so the array handed back as before is
        // never added to again.
        double[] done = mean;
        mean = new double[2];
        return done;
    }

    private void oldEdition() {
        double[] before = null;
        // in the order the difficulty dialog lists them: Easy, Easy 2, Medium, Hard
        for (int diff : new int[] { 0, 3, 1, 2 }) {
            // The ordering check follows this list, not the codes, so Easy 2 with code 3 must fall
            // between Easy and Medium.
            biz.valdelix.phitdroid.third.LevelProvider lp = biz.valdelix.phitdroid.third.LevelProvider.getInstance(app, diff);
            assertTrue(lp.getNumberOfLevels() > 100);
            for (int i = 0; i < lp.getNumberOfLevels(); i++) {
                where = "old " + diff + " #" + i;
                biz.valdelix.phitdroid.third.model.Level level = lp.getLevel(i);
                biz.valdelix.phitdroid.third.model.Model model = new biz.valdelix.phitdroid.third.model.Model(level);
                assertTrue(where, level.width <= 10 && level.height <= 10 && level.blocks.size() <= 16);
                List<int[][]> blocks = new ArrayList<>();
                for (biz.valdelix.phitdroid.third.model.Block b : level.blocks) {
                    blocks.add(b.coordinates.stream().map(c -> new int[] { c.x, c.y }).toArray(int[][]::new));
                }
                // Old levels are at most 10 x 10, but a block's start cells may lie anywhere on
                // the 10 x 12 board.
                checkLevel(blocks, level.width, level.height, 10, 12);
                assertFalse(where, model.isLevelComplete());
            }
            before = nextSet(before, lp.getNumberOfLevels());
        }
    }

    private void deluxeEdition() {
        double[] before = null;
        for (int diff = 0; diff < 8; diff++) {
            biz.valdelix.phitdroid.third.nnew.LevelProvider lp = biz.valdelix.phitdroid.third.nnew.LevelProvider.getInstance(app, diff);
            // The image set is initialised for each difficulty before its levels are read; the
            // base class resets it with -1 before each test.
            app.imgs.init2(diff);
            assertTrue(lp.getNumberOfLevels() > 100);
            // Width bound for the cell check: 8 when diff % 4 is 0 or 1, else 10. For example,
            // diff 5 gives 8 and diff 6 gives 10.
            int smallest = diff % 4 < 2 ? 8 : 10;
            for (int i = 0; i < lp.getNumberOfLevels(); i++) {
                where = "deluxe " + diff + " #" + i;
                biz.valdelix.phitdroid.third.nnew.model.Level level = lp.getLevel(i);
                biz.valdelix.phitdroid.third.nnew.model.Model model = new biz.valdelix.phitdroid.third.nnew.model.Model(level);
                assertTrue(where, level.blocks.size() <= 11);
                List<int[][]> blocks = new ArrayList<>();
                for (biz.valdelix.phitdroid.third.nnew.model.Block b : level.blocks) {
                    blocks.add(b.coordinates.stream().map(c -> new int[] { c.x, c.y }).toArray(int[][]::new));
                }
                checkLevel(blocks, level.width, level.height, smallest, 10);
                // Neither the model's classic check nor the level's extreme check may find a fresh
                // level solved.
                assertFalse(where, model.isCompleteClassic() || level.isCompleteExtreme());
            }
            before = nextSet(before, lp.getNumberOfLevels());
        }
    }

    private void fourthEdition() {
        double[] before = null;
        for (int diff = 0; diff < 6; diff++) {
            biz.valdelix.phitdroid.fourth.LevelProvider lp = biz.valdelix.phitdroid.fourth.LevelProvider.getInstance(app, diff);
            // Each fourth-edition set must hold more than 100 levels and no more than its cap, for
            // example at most 300 for difficulty 0.
            assertTrue(lp.getNumberOfLevels() > 100 && lp.getNumberOfLevels() <= FOURTH_MAX_LEVELS[diff]);
            for (int i = 0; i < lp.getNumberOfLevels(); i++) {
                where = "fourth " + diff + " #" + i;
                biz.valdelix.phitdroid.fourth.model.Level level = lp.getLevel(i);
                // The Model is built and then dropped, so this step fails only if building it
                // throws.
                new biz.valdelix.phitdroid.fourth.model.Model(level);
                assertTrue(where, level.width <= 8 && level.height <= 10 && level.blocks.size() <= FOURTH_MAX_BLOCKS[diff]);
                List<int[][]> start = new ArrayList<>();
                List<int[][]> solved = new ArrayList<>();
                for (biz.valdelix.phitdroid.fourth.model.Block b : level.blocks) {
                    // the brick theme draws each block from one tile of 3 x 3 cells
                    assertTrue(where, b.maxx - b.minx < 3 && b.maxy - b.miny < 3);
                    start.add(b.coordinates.stream().map(c -> new int[] { c.x, c.y }).toArray(int[][]::new));
                    // Subtracting sx and sy gives where each cell lies when solved, measured from
                    // the rectangle's top left.
                    solved.add(b.coordinates.stream().map(c -> new int[] { c.x - b.sx, c.y - b.sy }).toArray(int[][]::new));
                }
                checkLevel(start, level.width, level.height, 8, 10);
                assertFalse(where, level.isCompleteExtreme());
                // the solved places fill the rectangle at the top left exactly
                Set<Integer> places = new HashSet<>();
                for (int[][] block : solved) {
                    for (int[] c : block) {
                        // Every solved cell must fall inside the rectangle and the keys must reach
                        // its full area, so the solved places neither overlap nor leave a gap.
                        assertTrue(where, c[0] >= 0 && c[0] < level.width && c[1] >= 0 && c[1] < level.height);
                        places.add(c[1] * 16 + c[0]);
                    }
                }
                assertEquals(where, level.width * level.height, places.size());
                for (biz.valdelix.phitdroid.fourth.model.Block b : level.blocks) {
                    // Setting each block's offset to (-sx, -sy) moves every cell to its solved
                    // place, and the level must then read as complete.
                    b.x = (byte) -b.sx;
                    b.y = (byte) -b.sy;
                }
                assertTrue(where, level.isCompleteExtreme());
            }
            before = nextSet(before, lp.getNumberOfLevels());
        }
    }

    @Test
    public void levelsOnDefaultScreen() {
        oldEdition();
        deluxeEdition();
        fourthEdition();
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp")
    public void levelsOnSmallScreen() {
        // The app must report the 320 x 480 screen before the same three checks run again.
        assertEquals(320 * 480, app.width * app.height);
        oldEdition();
        deluxeEdition();
        fourthEdition();
    }
}
