/*
 * Draws a sliding-block puzzle board and lets the player drag blocks on it. onDraw picks one of
 * two renderers by the theme string. Both walk model.board cell by cell, outline each block where
 * a neighbouring cell holds a different value, tint the grabbed block, and in SLIDE_NO_PUSH paint
 * it floating under the finger. onTouchEvent grabs a block on ACTION_DOWN, moves it on ACTION_MOVE
 * according to slideMode, and in SLIDE_NO_PUSH places it at a snapped position on release. Each
 * committed move is followed by model.refresh() and the completion check in isDone, and a non-null
 * moveBlock is what turns on the highlight and the floating copy.
 */
package biz.valdelix.phitdroid.fourth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import biz.valdelix.phitdroid.fourth.model.Block;
import biz.valdelix.phitdroid.fourth.model.Coordinate;
import biz.valdelix.phitdroid.fourth.model.Model;
import biz.valdelix.phitdroid.third.R;
import biz.valdelix.phitdroid.third.nnew.App;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Panel extends View {

    /**
     * Values for slideMode, matched to preference strings in Pref.getSlideMode. CLASSIC and
     * CLASSIC_SENSITIVE move the block through model.move. NO_PUSH only drags a floating copy and
     * places it on release. NO_PUSH2 sets the block position directly and reverts it when the
     * layout check fails.
     */
    public static final int SLIDE_CLASSIC = 1;
    public static final int SLIDE_CLASSIC_SENSITIVE = 2;
    public static final int SLIDE_NO_PUSH = 3;
    public static final int SLIDE_NO_PUSH2 = 4;
    /**
     * Reused by both renderers, and its state carries over from one step to the next, so each step
     * sets the colour, alpha and antialiasing it relies on; the style stays FILL once a highlight
     * has been drawn.
     */
    private Paint paint = new Paint();
    // the model
    public Model model;
    // the surrounding game
    public Game game;
    // images
    public Imgs4 imgs;
    // slideMode
    public int slideMode;
    // always show rectangle
    public boolean always_show_rectangle = false;
    // theme
    public String theme = "brick";

    // logic support fields
    private int downIX;
    /**
     * Cell under the finger at ACTION_DOWN; the sensitive modes count finger travel in whole cells
     * from here.
     */
    private int downIY;
    private int moveIX;
    private int moveIY;
    /**
     * Raw touch point at ACTION_DOWN; subtracting it from lastMoveX2/Y2 gives the pixel offset of
     * the floating block.
     */
    private float lastDownX;
    private float lastDownY;
    /**
     * Finger position at the last whole-cell step in SLIDE_CLASSIC; each axis is updated only when
     * that axis stepped, so shorter motion keeps adding up.
     */
    private float lastMoveX;
    private float lastMoveY;
    /**
     * Last finger position that passed the one-pixel move filter; it drives the floating block
     * offset.
     */
    private float lastMoveX2;
    private float lastMoveY2;
    /**
     * Block held by the current gesture, or null when none is held.
     */
    private Block moveBlock;
    /**
     * Block position at ACTION_DOWN. Sensitive-mode deltas are measured from it, the NO_PUSH
     * release snap is based on it, and the default branch restores it.
     */
    private int movedBlockStartX;
    private int movedBlockStartY;
    /**
     * Most recent position that passed model.isBlockLayoutOK; a failed NO_PUSH2 step or NO_PUSH
     * drop goes back here.
     */
    private int lastCorrectX;
    private int lastCorrectY;
    /**
     * Time of the last completion dialog, so that the dialog shows at most once every four
     * seconds.
     */
    private long lastTimeCompleted;
    /**
     * Block position in cells, captured on grab and after each NO_PUSH2 step; the floating copy is
     * drawn from here plus the pixel offset.
     */
    private byte moveBlockShadowX;
    private byte moveBlockShadowY;
    /**
     * Reused for every blit, so drawing creates no rectangles per cell.
     */
    private Rect destRect = new Rect(), srcRect = new Rect();
    /**
     * Cell that the grabbed block's first coordinate rounds to at ACTION_DOWN; the release snap is
     * measured against it.
     */
    private int npmsx, npmsy;

    public Panel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Panel(Context context) {
        super(context);
    }

    /**
     * Any theme other than "brick" falls back to the classic bitmap renderer.
     */
    @Override
    protected void onDraw(Canvas c) {
        if (theme.equals("brick")) {
            onDrawBrick(c);
        } else {
            onDrawClassic(c);
        }
    }

    /**
     * Draws one bitmap per non-empty cell, taken from imgs.imgs by the cell value, so every value
     * on model.board needs an entry there. The level area is shaded with a rounded rectangle
     * offset by Model.shiftLeft and Model.shiftDown cells.
     */
    protected void onDrawClassic(Canvas c) {
        paint.setColor(Color.LTGRAY);
        paint.setAntiAlias(true);
        if (model.hint || always_show_rectangle) {
            c.drawRoundRect(
                    new RectF(imgs.width * Model.shiftLeft, imgs.width * Model.shiftDown,
                            (model.level.width + Model.shiftLeft) * imgs.width,
                            (model.level.height + Model.shiftDown) * imgs.width), imgs.width / 8, imgs.width / 8, paint
            );
        }
        paint.setAntiAlias(false);

        for (int y = 0; y < App.instance.BOARD_HEIGHT; y++) {
            for (int x = 0; x < App.instance.BOARD_WIDTH; x++) {
                Block b = model.findBlock(x, y);
                // In SLIDE_NO_PUSH the grabbed block is left out here and painted after the loop
                // at the finger position, so it does not also show in its old place.
                if (slideMode == SLIDE_NO_PUSH && b == moveBlock) {
                    continue;
                }

                int item = model.board[y][x];
                if (item != 0) {
                    paint.setAlpha(255);
                    // The exception message carries the screen size, the board size and Game.diff2
                    // rather than the cell value.
                    if (imgs.imgs[model.board[y][x]] == null) {
                        throw new NullPointerException(
                                App.instance.width + " " + App.instance.height + " " + App.instance.BOARD_WIDTH + " "
                                        + App.instance.BOARD_HEIGHT + " " + Game.diff2);
                    }
                    c.drawBitmap(imgs.imgs[model.board[y][x]], imgs.width * x, imgs.width * y, paint);
                    paint.setColor(Color.BLACK);
                    paint.setStrokeWidth(2 * App.instance.densityFactor);
                    // A border is drawn on each side whose neighbour holds a different value, so
                    // the cells of one block merge and only its outline shows. At the board edges
                    // model.get is called with coordinates one past the board.
                    if (model.get(x, y - 1) != item) {
                        c.drawLine(imgs.width * x, imgs.width * y, (x + 1) * imgs.width, imgs.width * y, paint);
                    }
                    if (model.get(x + 1, y) != item) {
                        c.drawLine((x + 1) * imgs.width - 0, imgs.width * y, (x + 1) * imgs.width - 0,
                                (y + 1) * imgs.width, paint);
                    }
                    if (model.get(x - 1, y) != item) {
                        c.drawLine(imgs.width * x, imgs.width * y, imgs.width * x, (y + 1) * imgs.width, paint);
                    }
                    if (model.get(x, y + 1) != item) {
                        c.drawLine(imgs.width * x, (y + 1) * imgs.width - 0, (x + 1) * imgs.width,
                                (y + 1) * imgs.width - 0, paint);
                    }

                }
                // Half-transparent white is painted over each cell of the grabbed block after the
                // cell bitmap, so it lies on top.
                if (b != null && b == moveBlock) {
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(128);
                    paint.setStyle(Paint.Style.FILL);
                    c.drawRect(imgs.width * x + 1 - 1, imgs.width * y + 1 - 1, (x + 1) * imgs.width - 1 + 1,
                            (y + 1) * imgs.width - 1 + 1, paint);
                }
            }
        }
        if (slideMode == SLIDE_NO_PUSH) {
            paint.setAlpha(255);
            if (moveBlock != null) {
                Block b = moveBlock;

                // Each floating cell sits at its grab position plus the finger's pixel travel
                // since ACTION_DOWN. Example: width 40, shadow x 2, co.x 1 and 55 px of travel to
                // the right give a left edge of (1+2)*40+55 = 175.
                for (Coordinate co : moveBlock.coordinates) {
                    c.drawBitmap(imgs.imgs[b.color],
                            (co.x + moveBlockShadowX) * imgs.width + (int)(lastMoveX2 - lastDownX),
                            (co.y + moveBlockShadowY) * imgs.width + (int)(lastMoveY2 - lastDownY), paint);
                }
            }
        }

        paint.setAntiAlias(true);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(imgs.width);
        paint.setTextAlign(Paint.Align.RIGHT);
        // The text is the level's cell count, width times height, right-aligned to the board's
        // right edge with its baseline one cell down.
        if (!always_show_rectangle) {
            c.drawText(String.valueOf(model.level.width * model.level.height), imgs.width * App.instance.BOARD_WIDTH,
                    imgs.width, paint);
        }
    }

    /**
     * Paints blocks as slices of the App.instance.bricks sprite sheet instead of per-cell bitmaps,
     * then draws the outlines, the highlight and the floating copy in separate passes. While
     * model.hint is set, the block textures are skipped and only the outlines and the rectangle
     * show.
     */
    protected void onDrawBrick(Canvas c) {
        paint.setColor(Color.LTGRAY);
        paint.setAntiAlias(true);
        if (model.hint || always_show_rectangle) {
            paint.setColor(Color.BLACK);
            // Alpha is set after the colour because setColor also replaces the alpha; the result
            // is an almost transparent black shade.
            paint.setAlpha(32);
            c.drawRoundRect(
                    new RectF(imgs.width * Model.shiftLeft, imgs.width * Model.shiftDown,
                            (model.level.width + Model.shiftLeft) * imgs.width,
                            (model.level.height + Model.shiftDown) * imgs.width), imgs.width / 8, imgs.width / 8, paint
            );
        }
        paint.setAntiAlias(true);
        // Restores full opacity, which the shaded rectangle lowered.
        paint.setAlpha(255);

        if (!model.hint) {
            for (Block b : model.level.blocks) {

                if (slideMode == SLIDE_NO_PUSH && b == moveBlock) {
                    continue;
                }
                for (Coordinate co : b.coordinates) {
                    destRect.left = (b.x + co.x) * imgs.width;
                    destRect.top = (b.y + co.y) * imgs.width;
                    destRect.right = (b.x + co.x + 1) * imgs.width;
                    destRect.bottom = (b.y + co.y + 1) * imgs.width;
                    // Each colour owns a column of the sheet as wide as the sheet is tall, chosen
                    // by (color-1)%10, so only ten textures exist. Within that column a cell takes
                    // the slice at its offset from the block's min corner, so the whole block
                    // shows one continuous texture. Example: width 40, sheet height 200, color 3
                    // and co.x-minx 1 give a left edge of 40+2*200 = 440.
                    srcRect.left = (co.x - b.minx) * imgs.width + (b.color - 1) % 10 * App.instance.bricks.getHeight();
                    srcRect.top = (co.y - b.miny) * imgs.width;
                    srcRect.right = (co.x - b.minx + 1) * imgs.width + (b.color - 1) % 10
                            * App.instance.bricks.getHeight();
                    srcRect.bottom = (co.y - b.miny + 1) * imgs.width;
                    c.drawBitmap(App.instance.bricks, srcRect, destRect, paint);
                }
            }
        }

        for (int y = 0; y < App.instance.BOARD_HEIGHT; y++) {
            for (int x = 0; x < App.instance.BOARD_WIDTH; x++) {

                Block b = model.findBlock(x, y);
                int item = model.board[y][x];
                if (item != 0) {

                    // The floating block's outline is skipped along with its texture.
                    if (b == moveBlock && slideMode == SLIDE_NO_PUSH) {
                        continue;
                    }
                    paint.setAlpha(255);
                    // This colour carries its own alpha of 0xaa, which overrides the setAlpha(255)
                    // before it, so the outlines are semi-opaque black.
                    paint.setColor(0xaa000000);
                    paint.setStrokeWidth(2 * App.instance.densityFactor);
                    if (model.get(x, y - 1) != item) {
                        c.drawLine(imgs.width * x, imgs.width * y, (x + 1) * imgs.width, imgs.width * y, paint);
                    }
                    if (model.get(x + 1, y) != item) {
                        c.drawLine((x + 1) * imgs.width - 0, imgs.width * y, (x + 1) * imgs.width - 0,
                                (y + 1) * imgs.width, paint);
                    }
                    if (model.get(x - 1, y) != item) {
                        c.drawLine(imgs.width * x, imgs.width * y, imgs.width * x, (y + 1) * imgs.width, paint);
                    }
                    if (model.get(x, y + 1) != item) {
                        c.drawLine(imgs.width * x, (y + 1) * imgs.width - 0, (x + 1) * imgs.width,
                                (y + 1) * imgs.width - 0, paint);
                    }
                }
                // The NO_PUSH test leaves the grabbed block without a highlight in that mode,
                // where it is drawn floating instead.
                if (b != null && b == moveBlock && slideMode != SLIDE_NO_PUSH) {
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(128);
                    paint.setStyle(Paint.Style.FILL);
                    c.drawRect(imgs.width * x + 1 - 1, imgs.width * y + 1 - 1, (x + 1) * imgs.width - 1 + 1,
                            (y + 1) * imgs.width - 1 + 1, paint);
                }
            }
        }

        if (slideMode == SLIDE_NO_PUSH) {
            paint.setAlpha(255);
            if (moveBlock != null) {
                Block b = moveBlock;

                for (Coordinate co : moveBlock.coordinates) {
                    // Uses the same offset rule as the classic floating copy for the destination,
                    // and the same sprite slice as the static pass for the source.
                    destRect.left = (co.x + moveBlockShadowX) * imgs.width + (int)(lastMoveX2 - lastDownX);
                    destRect.top = (co.y + moveBlockShadowY) * imgs.width + (int)(lastMoveY2 - lastDownY);
                    destRect.right = (co.x + 1 + moveBlockShadowX) * imgs.width + (int)(lastMoveX2 - lastDownX);
                    destRect.bottom = (co.y + 1 + moveBlockShadowY) * imgs.width + (int)(lastMoveY2 - lastDownY);

                    srcRect.left = (co.x - b.minx) * imgs.width + (b.color - 1) % 10 * App.instance.bricks.getHeight();
                    srcRect.top = (co.y - b.miny) * imgs.width;
                    srcRect.right = (co.x - b.minx + 1) * imgs.width + (b.color - 1) % 10
                            * App.instance.bricks.getHeight();
                    srcRect.bottom = (co.y - b.miny + 1) * imgs.width;
                    c.drawBitmap(App.instance.bricks, srcRect, destRect, paint);
                }
            }
        }

        paint.setAntiAlias(true);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(imgs.width);
        paint.setTextAlign(Paint.Align.RIGHT);
        if (!always_show_rectangle) {
            c.drawText(String.valueOf(model.level.width * model.level.height), imgs.width * App.instance.BOARD_WIDTH,
                    imgs.width, paint);
        }
    }

    /**
     * Finds the block to grab for a touch at pixel (x, y). If the cell under the point is empty,
     * it probes the points offset by imgs.crossPoints, counts the probes that land on each block
     * and returns the block hit most often, or null when no probe hits. On a tie, the first entry
     * the HashMap yields wins, because only a strictly higher count replaces it.
     */
    private Block findMoveBlock(float x, float y) {
        HashMap<Block, Integer> counter = new HashMap<Block, Integer>();
        // The cast truncates toward zero, so a point less than one cell beyond the top or left
        // edge maps to cell 0.
        int ix = (int) (x / imgs.width);
        int iy = (int) (y / imgs.width);
        Block moveBlock = model.findBlock(ix, iy);
        if (moveBlock == null) {
            for (int i = 0; i < imgs.crossPoints.length; i++) {
                ix = (int) ((imgs.crossPoints[i][0] + x) / imgs.width);
                iy = (int) ((imgs.crossPoints[i][1] + y) / imgs.width);
                moveBlock = model.findBlock(ix, iy);
                if (moveBlock != null) {
                    Integer c = counter.get(moveBlock);
                    if (c == null) {
                        counter.put(moveBlock, 1);
                    } else {
                        counter.put(moveBlock, c + 1);
                    }
                }
            }
            // k starts below any count, so the first entry is always taken.
            int k = -1;
            if (counter.size() > 0) {
                Set<Map.Entry<Block, Integer>> set = counter.entrySet();
                Iterator<Map.Entry<Block, Integer>> it = set.iterator();
                while (it.hasNext()) {
                    Map.Entry<Block, Integer> e = it.next();
                    if (e.getValue() > k) {
                        moveBlock = e.getKey();
                        k = e.getValue();
                    }
                }
                return moveBlock;
            } else {
                return null;
            }
        }
        return moveBlock;
    }

    /**
     * Returns true for every event so the view keeps getting the rest of the gesture. getAction()
     * is not masked, so a second finger's pointer-down or pointer-up falls to the default branch,
     * which drops the grab.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // pre conditions && initialization
            if (model.hint) {
                // Touching while a hint is shown rebuilds the model and redraws before the grab is
                // looked up.
                model.refresh();
                invalidate();
            }
            // sensitive mode
            lastDownX = x;
            // All three position pairs start at the touch point, so the floating offset
            // lastMoveX2-lastDownX is zero when a drag begins.
            lastDownY = y;
            lastMoveX = x;
            lastMoveY = y;
            lastMoveX2 = x;
            lastMoveY2 = y;

            // normal mode
            downIX = (int) (x / imgs.width);
            downIY = (int) (y / imgs.width);
            moveIX = (int) (x / imgs.width);
            moveIY = (int) (y / imgs.width);
            moveBlock = findMoveBlock(x, y);
            if (moveBlock != null) {
                movedBlockStartX = moveBlock.x;
                movedBlockStartY = moveBlock.y;
                moveBlockShadowX = moveBlock.x;
                moveBlockShadowY = moveBlock.y;
                Coordinate co = moveBlock.coordinates.get(0);
                // At this point destRect only locates the first cell at the grab position. Because
                // the pixel offset is zero, npmsx comes out as co.x plus the block's x for
                // non-negative cells.
                destRect.left = (co.x + moveBlockShadowX) * imgs.width + (int)(lastMoveX2 - lastDownX);
                destRect.top = (co.y + moveBlockShadowY) * imgs.width + (int)(lastMoveY2 - lastDownY);
                destRect.right = (co.x + 1 + moveBlockShadowX) * imgs.width + (int)(lastMoveX2 - lastDownX);
                destRect.bottom = (co.y + 1 + moveBlockShadowY) * imgs.width + (int)(lastMoveY2 - lastDownY);
                npmsx = (destRect.left + imgs.width / 2) / imgs.width;
                npmsy = (destRect.top + imgs.width / 2) / imgs.width;
                // The start position counts as known-good until a move passes the layout check.
                lastCorrectX = movedBlockStartX;
                lastCorrectY = movedBlockStartY;
                invalidate();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Motion of one pixel or less on both axes is ignored, so the events that follow are
            // measured from the last accepted position.
            if (moveBlock != null && (Math.abs(x - lastMoveX2) > 1 || Math.abs(y - lastMoveY2) > 1)) {
                lastMoveX2 = x;
                lastMoveY2 = y;

                int dx = 0, dy = 0;

                // Sensitive modes keep the block's cell displacement equal to the finger's: dx is
                // the finger cells travelled minus the block cells already moved. Example: down in
                // cell 2 with the block at x 1, the block now at 2 and the finger in cell 4 give
                // dx = (4-2) - (2-1) = 1.
                if (slideMode == Panel.SLIDE_CLASSIC_SENSITIVE || slideMode == Panel.SLIDE_NO_PUSH2) { // sensitive
                    int mix = (int) (x / imgs.width);
                    int miy = (int) (y / imgs.width);

                    // move virtual position to the new position
                    int ddx = (downIX) - (mix);
                    int ddy = (downIY) - (miy);

                    int dddx = (movedBlockStartX - moveBlock.x);
                    int dddy = (movedBlockStartY - moveBlock.y);

                    dx = (dddx - ddx);
                    dy = (dddy - ddy);

                } else if (slideMode == Panel.SLIDE_CLASSIC) {
                    // normal mode
                    float ddx = x - lastMoveX;
                    float ddy = y - lastMoveY;
                    // Moves one cell per full cell width of travel since lastMoveX. With width 40
                    // and 100 px of travel dx is 2, and because lastMoveX then jumps to x, the
                    // leftover 20 px is dropped.
                    dx = (int) (ddx / imgs.width);
                    dy = (int) (ddy / imgs.width);
                }

                // In SLIDE_NO_PUSH neither branch above sets dx or dy, so this block is skipped
                // and only the invalidate below moves the floating copy.
                if (dx != 0 || dy != 0) {
                    if (dx != 0) {
                        lastMoveX = x;
                    }
                    if (dy != 0) {
                        lastMoveY = y;
                    }

                    // move block to the new position
                    if (slideMode == Panel.SLIDE_CLASSIC_SENSITIVE || slideMode == Panel.SLIDE_CLASSIC) { // normal mode
                        // The cell delta goes to model.move, which decides the resulting position.
                        model.move(moveBlock, dx, dy);
                    } else if (slideMode == Panel.SLIDE_NO_PUSH) {
                        // disable classic move
                    } else if (slideMode == Panel.SLIDE_NO_PUSH2) {
                        if (true) {
                            // The position is set outright and then clamped so every cell stays on
                            // the board, with x running from -minx to BOARD_WIDTH-maxx-1. Example:
                            // board width 8, minx 0 and maxx 2 keep x within 0..5.
                            moveBlock.x += dx;
                            moveBlock.y += dy;
                            // adjust result within boundaries
                            moveBlock.x = (byte) (Math.max(moveBlock.x, -moveBlock.minx));
                            moveBlock.x = (byte) (Math.min(moveBlock.x, App.instance.BOARD_WIDTH - moveBlock.maxx - 1));
                            moveBlock.y = (byte) (Math.max(moveBlock.y, -moveBlock.miny));
                            moveBlock.y = (byte) (Math.min(moveBlock.y, App.instance.BOARD_HEIGHT - moveBlock.maxy - 1));

                            moveBlockShadowX = moveBlock.x;
                            moveBlockShadowY = moveBlock.y;

                            // The refresh must come before the layout check so the check sees the
                            // new position. The refresh below then rebuilds the model after any
                            // revert.
                            model.refresh();
                            // A layout that fails the check puts the block back at the last good
                            // position, not at the drag start.
                            if (!model.isBlockLayoutOK()) {
                                moveBlock.x = (byte) lastCorrectX;
                                moveBlock.y = (byte) lastCorrectY;
                            } else {
                                lastCorrectX = moveBlock.x;
                                lastCorrectY = moveBlock.y;
                            }
                        }
                    }
                    // Rebuilds the model after model.move or a revert, so drawing and the
                    // completion check see the final position.
                    model.refresh();
                    invalidate();
                    isDone();

                }

            }

            // Redraws on every move event, even without a cell step, so the floating copy in
            // SLIDE_NO_PUSH follows the finger.
            invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:

            // Only SLIDE_NO_PUSH places the block on release; the other modes already moved it
            // during the drag.
            if (moveBlock != null && slideMode == Panel.SLIDE_NO_PUSH) {

                // reposition the moved block
                Coordinate co = moveBlock.coordinates.get(0);
                // The floating first cell is rounded to the nearest cell by adding half a cell
                // before integer division. Example: width 40 and a left edge of 120 at grab give
                // npmsx 3; after 65 px of travel the left edge is 185 and (185+20)/40 = 5, so dx
                // is 2.
                destRect.left = (co.x + moveBlockShadowX) * imgs.width + (int)(lastMoveX2 - lastDownX);
                destRect.top = (co.y + moveBlockShadowY) * imgs.width + (int)(lastMoveY2 - lastDownY);
                destRect.right = (co.x + 1 + moveBlockShadowX) * imgs.width + (int)(lastMoveX2 - lastDownX);
                destRect.bottom = (co.y + 1 + moveBlockShadowY) * imgs.width + (int)(lastMoveY2 - lastDownY);
                int npmsx2 = (destRect.left + imgs.width / 2) / imgs.width;
                int npmsy2 = (destRect.top + imgs.width / 2) / imgs.width;
                int dx = npmsx2 - npmsx;
                int dy = npmsy2 - npmsy;
                if (dx != 0 || dy != 0) {

                    {
                        // The offset is applied to the start position, because in this mode the
                        // block stays there during the drag; the clamp below is the same as in
                        // NO_PUSH2.
                        moveBlock.x = (byte) (movedBlockStartX + dx);
                        moveBlock.y = (byte) (movedBlockStartY + dy);
                        // adjust result within boundaries
                        moveBlock.x = (byte) (Math.max(moveBlock.x, -moveBlock.minx));
                        moveBlock.x = (byte) (Math.min(moveBlock.x, App.instance.BOARD_WIDTH - moveBlock.maxx - 1));
                        moveBlock.y = (byte) (Math.max(moveBlock.y, -moveBlock.miny));
                        moveBlock.y = (byte) (Math.min(moveBlock.y, App.instance.BOARD_HEIGHT - moveBlock.maxy - 1));

                        model.refresh();
                        // In this mode ACTION_MOVE never updates lastCorrectX, so it still equals
                        // the start, and a bad drop returns the block to where it was grabbed.
                        if (!model.isBlockLayoutOK()) {
                            moveBlock.x = (byte) lastCorrectX;
                            moveBlock.y = (byte) lastCorrectY;
                            model.refresh();
                        } else {
                            lastCorrectX = moveBlock.x;
                            lastCorrectY = moveBlock.y;
                        }
                        isDone();

                    }
                }

            }
            // Clearing the grab removes the highlight and the floating copy on the next draw.
            moveBlock = null;
            invalidate();
            break;
        default:
            // For any other action, a grabbed block left in a failing layout goes back to where
            // the drag began.
            if (moveBlock != null) {

                if (!model.isBlockLayoutOK()) {
                    moveBlock.x = (byte) movedBlockStartX;
                    moveBlock.y = (byte) movedBlockStartY;
                    model.refresh();

                }
            }
            moveBlock = null;
            invalidate();
        }
        return true;
    }

    /**
     * Runs after each committed move. When the level is complete, it refreshes the game's message
     * and, at most once every four seconds, shows a toast with the level number (index plus one)
     * and a dialog whose Yes button calls game.nextLevel. The level is saved and marked complete
     * on every call while it is complete, not only when the dialog appears.
     */
    private void isDone() {
        if (model.level.isCompleteExtreme()) {
            game.refreshMSG();
            if (System.currentTimeMillis() - lastTimeCompleted > 4000) {
                lastTimeCompleted = System.currentTimeMillis();
                Toast t = Toast.makeText(game,
                        String.format(game.getString(R.string.level_completed), model.level.index + 1), Toast.LENGTH_SHORT);
                t.show();
                AlertDialog.Builder b = new AlertDialog.Builder(game).setTitle(game.getString(R.string.app_name)).setMessage(
                        game.getString(R.string.next_level_question));
                b.setIcon(R.drawable.icon);
                b.setPositiveButton(game.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        game.nextLevel();
                    }
                });
                b.setNegativeButton(game.getString(R.string.no), null);
                b.show();
            }
            LevelProvider lp = LevelProvider.getInstance(game, game.diff);
            lp.saveLevel(model.level);
            lp.levelComplete(model.level.index, game.getApplicationContext());
        }
    }

    DialogInterface di;
}
