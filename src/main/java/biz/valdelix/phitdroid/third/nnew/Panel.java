/*
 * A custom View that draws a Model's board and turns finger drags into block moves. onDraw paints
 * each brick bitmap and outlines the sides where the neighbouring cell holds a different value. It
 * also highlights the held block and marks the level's target area in a way that depends on
 * game.diff. onTouchEvent picks a block on ACTION_DOWN and converts finger travel into cell steps
 * for model.move on ACTION_MOVE. After each successful move it checks for completion, then saves
 * the level through LevelProvider and offers the next one. The fields imgs, game and model are
 * used without null checks, so they must be set before the first draw or touch.
 */
package biz.valdelix.phitdroid.third.nnew;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import biz.valdelix.phitdroid.third.R;
import biz.valdelix.phitdroid.third.nnew.model.Block;
import biz.valdelix.phitdroid.third.nnew.model.Model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Panel extends View
{
    /**
     * Supplies the cell size in pixels (width), the brick bitmaps indexed by board value, and the
     * crossPoints offsets used when picking a block under the finger.
     */
    public Imgs imgs;
    public Game game;
    public Model model;
    /**
     * When true, a drag moves the block so it keeps the finger's cell offset from the down point.
     * When false, it moves by the finger's travel since the last step.
     */
    public boolean superSlide = true;

    public Panel(Context context)
    {
        super(context);
    }

    public Panel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public Panel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    private Paint paint = new Paint();

    @Override
    protected void onDraw(Canvas canvas)
    {
        paint.setColor(0xffcccccc);
        paint.setAntiAlias(true);
        // For diff 3 or less, a rounded grey rectangle marks the target area: level.width by
        // level.height cells starting shiftDown rows down, the same region isCompleteClassic
        // checks.
        if (game.diff <= 3)
        {
            canvas.drawRoundRect(new RectF(0, imgs.width * Model.shiftDown, model.level.width * imgs.width, (model.level.height + Model.shiftDown) * imgs.width), imgs.width / 8, imgs.width / 8, paint);
        }
        paint.setAntiAlias(false);
        {
            // Cells are squares of imgs.width pixels, so cell (x, y) spans x*w to (x+1)*w across.
            // A board value of 0 is empty and draws no brick.
            for (int y = 0; y < Model.BOARD_HEIGHT; y++)
                for (int x = 0; x < Model.BOARD_WIDTH; x++)
                {
                    Block b = model.findBlock(x, y);
                    int item=model.board[y][x];
                    if (item != 0)
                    {
                        paint.setAlpha(255);
                    
                        if (imgs.imgs[model.board[y][x]] == null)
                        {
                            // Fails with the screen size, board size and Game.diff2 in the
                            // message, so a missing bitmap can be traced.
                            throw new NullPointerException(App.instance.width+" "+App.instance.height+" "+Model.BOARD_WIDTH+" "+Model.BOARD_HEIGHT+" "+Game.diff2);
                        }
                        canvas.drawBitmap(imgs.imgs[model.board[y][x]], imgs.width * x, imgs.width * y, paint);

                        paint.setColor(0xffffffaa);
                        paint.setColor(0xff444400);
                        // Neighbours outside the board read as 0 through model.get, so a brick on
                        // the board edge always gets an outline on that side.
                        paint.setStrokeWidth(2f); 
                        // draw a border on each side that touches a different item
                        if(model.get(x,y-1)!=item)
                        canvas.drawLine(imgs.width * x, imgs.width * y, (x + 1) * imgs.width, imgs.width * y, paint);

                        if(model.get(x+1,y)!=item)
                        canvas.drawLine((x + 1) * imgs.width - 0, imgs.width * y, (x + 1) * imgs.width - 0, (y + 1) * imgs.width, paint);

                        if(model.get(x-1,y)!=item)
                        canvas.drawLine(imgs.width * x, imgs.width * y, imgs.width * x, (y + 1) * imgs.width, paint);

                        if(model.get(x,y+1)!=item)
                        canvas.drawLine(imgs.width * x, (y + 1) * imgs.width - 0, (x + 1) * imgs.width, (y + 1) * imgs.width - 0, paint);
                    }
                    // The held block gets a half-transparent white fill on each of its cells,
                    // drawn after the brick so it lies on top.
                    if (b != null && b == moveBlock) {
                        paint.setColor(0xffffffff);
                        paint.setAlpha(128);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(imgs.width * x + 1 - 1, imgs.width * y + 1 - 1, (x + 1) * imgs.width - 1 + 1, (y + 1) * imgs.width - 1 + 1, paint);
                    }
                }
        }
        
        // From diff 4 on, the target area is not drawn. Instead the required cell count, width
        // times height, is shown right-aligned along the top of the board.
        if(game.diff>=4)
        {
        	paint.setAntiAlias(true);
        	paint.setColor(0xff444444);
        	paint.setTextSize(imgs.width);
        	paint.setTextAlign(Paint.Align.RIGHT);
        	canvas.drawText(String.valueOf(model.level.width*model.level.height), imgs.width*Model.BOARD_WIDTH, imgs.width, paint);
        }
        
    }

    /**
     * Drag state: the held block (null when none), plus the touch position and cell at ACTION_DOWN
     * and at the last step taken.
     */
    private Block moveBlock;
    private float lastDownX;
    private float lastDownY;
    private float lastMoveX;
    private float lastMoveY;
    private int downIX;
    private int downIY;
    private int moveIX;
    private int moveIY;
    private int movedBlockStartX;
    private int movedBlockStartY;

    /**
     * Picks the block under a touch point. If the cell directly under it is empty, it samples the
     * point shifted by each imgs.crossPoints offset and returns the block hit most often. On equal
     * counts, the first block met in HashMap order wins, because only a strictly greater count
     * replaces it. Returns null when no sample hits a block.
     */
    private Block findMoveBlock(float x, float y)
    {
        HashMap<Block, Integer> counter = new HashMap<Block, Integer>();
        int ix = (int) (x / imgs.width);
        int iy = (int) (y / imgs.width);
        Block moveBlock = model.findBlock(ix, iy);
        if (moveBlock == null)
        {
            // find again for max count
            for (int i = 0; i < imgs.crossPoints.length; i++)
            {
                ix = (int) ((imgs.crossPoints[i][0] + x) / imgs.width);
                iy = (int) ((imgs.crossPoints[i][1] + y) / imgs.width);
                moveBlock = model.findBlock(ix, iy);
                if (moveBlock != null)
                {
                    Integer c = counter.get(moveBlock);
                    if (c == null)
                        counter.put(moveBlock, 1);
                    else counter.put(moveBlock, c + 1);
                }
            }
            if (counter.size() > 0)
            {
                Set<Map.Entry<Block, Integer>> set = counter.entrySet();
                int k = -1;
                for (Map.Entry<Block, Integer> e : set)
                {
                    if (e.getValue() > k)
                    {
                        moveBlock = e.getKey();
                        k = e.getValue();
                    }          		
                }
            }
            else
            { 
            	moveBlock=null;
            }
        }
        return moveBlock;
    }
    DialogInterface di;
    /**
     * Time of the last completion toast, so the toast shows at most once every 4 seconds.
     */
    private long lastTimeCompleted;
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        float x = e.getX();
        float y = e.getY();
        switch (e.getAction())
        {
        // The down point also serves as the first last-move point. The block's starting origin is
        // saved so superSlide can measure how far the block has already moved.
        case MotionEvent.ACTION_DOWN:
            lastDownX = x;
            lastDownY = y;
            lastMoveX = x;
            lastMoveY = y;
            downIX = (int) (x / imgs.width);
            downIY = (int) (y / imgs.width);
            moveIX = (int) (x / imgs.width);
            moveIY = (int) (y / imgs.width);
            moveBlock = findMoveBlock(x, y);
            if (moveBlock != null)
            {
                movedBlockStartX = moveBlock.x;
                movedBlockStartY = moveBlock.y;
                invalidate();
            }
            break;
        // Releasing drops the held block and redraws to clear its highlight.
        case MotionEvent.ACTION_UP:
            {
            	moveBlock = null;
            	invalidate();
            }
            break;
        case MotionEvent.ACTION_MOVE:
        if (moveBlock != null)
        {
            int dx,dy;
        	if(superSlide)
        	{
	        	// The wanted shift is the finger's cell offset since down minus the block's shift
	        	// so far. Example: down in column 2 with block origin 1, finger now in column 5
	        	// and block at 2 gives ddx = -3, dddx = -1, so dx = -1 - (-3) = 2.
	        	int mix = (int) (x / imgs.width);
	        	int miy = (int) (y / imgs.width);
        		int ddx=downIX-mix;
	        	int ddy=downIY-miy;
	        	int dddx=movedBlockStartX-moveBlock.x;
	        	int dddy=movedBlockStartY-moveBlock.y;
	        	
	            dx = dddx-ddx;
	            dy = dddy-ddy;        		
        	}
        	else
        	{
        		// Travel is cut to whole cells toward zero, so less than one cell gives 0.
        		// Horizontal travel is measured from lastMoveX and vertical travel from lastDownY.
        		float ddx=x-lastMoveX;
	        	float ddy=y-lastDownY;

	            dx = (int)(ddx / imgs.width);
	            dy = (int)(ddy / imgs.width);
        	}
            if (dx != 0 || dy != 0)
            {
                // Only the axis that produced a step resets its reference point, so partial travel
                // on the other axis keeps adding up.
                if (dx != 0)
                    lastMoveX = x;
                if (dy != 0)
                    lastDownY = y;

                // model.move returns true if at least one single-cell step succeeded, and only
                // then is the board rebuilt and redrawn.
                if (model.move(moveBlock, dx, dy))
                {
                    model.refresh();
                    invalidate();

                    // Completion holds when diff is 3 or less and every target cell is filled, or
                    // when the bounding-box check on the level passes, whatever the difficulty.
                    if (game.diff <= 3 && model.isCompleteClassic() || model.level.isCompleteExtreme())
                    {
                        
                    	if(System.currentTimeMillis()-lastTimeCompleted>4000)
                    	{
                    		lastTimeCompleted=System.currentTimeMillis();
                    		Toast t=Toast.makeText(game, "Level #"+(model.level.index+1)+" completed !", Toast.LENGTH_SHORT);
                    		t.show();
                    	}
                    	// The level is saved and marked complete on every completing move, even
                    	// when the toast is held back, and a Next Level dialog is shown each time.
                    	LevelProvider lp = LevelProvider.getInstance(game, game.diff);
                    	 lp.saveLevel(model.level);
                        lp.levelComplete(model.level.index,game.getApplicationContext());

                        AlertDialog.Builder b=new AlertDialog.Builder(game).setTitle("Phit Droid").setMessage("Next Level?");
                        b.setIcon(R.drawable.icon);
                        b.setPositiveButton("Yes", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									game.nextLevel();
								}
							});
      
                        b.setNegativeButton("No", null);
                        b.show();
                    }
                }
            }
        }
        break;
        }
        // Every event is consumed so the view keeps getting MOVE and UP events for the gesture.
        return true;
    }

}
