/*
 * Custom view that draws the puzzle board and lets the user drag blocks with one finger. Imgs,
 * Model and Game are assigned from outside after construction; onDraw and onTouchEvent use imgs
 * and model directly. A touch picks a block, either the one under the finger or the block most
 * nearby probe points hit. Later moves ask the model to shift it by whole cells. The dragged block
 * is shared between touch handling, which sets it, and onDraw, which highlights its cells. When a
 * move completes the level, a toast is shown and the level is saved and reported through
 * LevelProvider.
 */
package biz.valdelix.phitdroid.third;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import biz.valdelix.phitdroid.third.model.Block;
import biz.valdelix.phitdroid.third.model.Model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Panel extends View
{
	public Imgs imgs;
	public Model model;
	public Game game;
	
	private Paint paint = new Paint();

	public Panel(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public Panel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public Panel(Context context)
	{
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		paint.setColor(Color.LTGRAY);
		paint.setAntiAlias(true);
		// The rounded backing spans the level's width and runs from two cells down to height+2
		// cells, with a corner radius of one eighth of a cell.
		canvas.drawRoundRect(new RectF(0, imgs.width * 2, model.level.width * imgs.width, (model.level.height + 2) * imgs.width), imgs.width / 8, imgs.width / 8, paint);
		paint.setAntiAlias(false);

		// Always scans a fixed 12 by 10 grid of cells, whatever size the level has.
		for (int y = 0; y < 12; y++)
		{
			for (int x = 0; x < 10; x++)
			{
				Block moveBlock1 = moveBlock;
				Block moveBlock2 = model.findBlock(x, y);
				// Non-zero cell values index imgs.imgs directly, so each shape value needs a
				// bitmap at that index.
				int shape = model.board[y][x];
				if (shape != 0)
				{
					paint.setAlpha(255);
					canvas.drawBitmap(imgs.imgs[model.board[y][x]], imgs.width * x, imgs.width * y, paint);

					paint.setColor(0xffffffaa);
					paint.setColor(0xff444400);
					paint.setStrokeWidth(2.0f);

					// An edge is drawn only where the neighbour holds a different shape, so each
					// connected piece gets one outline and no lines inside it.
					if (model.get(x, y - 1) != shape)
						canvas.drawLine(imgs.width * x, imgs.width * y, imgs.width * (x + 1), imgs.width * y, paint);

					if (model.get(x + 1, y) != shape)
						canvas.drawLine(imgs.width * (x + 1) - 0, imgs.width * y, imgs.width * (x + 1) - 0, imgs.width * (y + 1), paint);

					if (model.get(x - 1, y) != shape)
						canvas.drawLine(imgs.width * x, imgs.width * y, imgs.width * x, imgs.width * (y + 1), paint);

					if (model.get(x, y + 1) != shape)
						canvas.drawLine(imgs.width * x, imgs.width * (y + 1) - 0, imgs.width * (x + 1), imgs.width * (y + 1) - 0, paint);
				}
				// Every cell of the dragged block gets a translucent white overlay.
				if (moveBlock2 != null && moveBlock2 == moveBlock1)
				{
					paint.setColor(Color.WHITE);
					paint.setAlpha(128);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(imgs.width * x + 1 - 1, imgs.width * y + 1 - 1, imgs.width * (x + 1) - 1 + 1, imgs.width * (y + 1) - 1 + 1, paint);
				}

			}
		}
	}

	/**
	 * Returns the block under the touch point. If that cell is empty, the point is offset by each
	 * entry of imgs.crossPoints and the hits are counted per block; the block with most hits wins.
	 * Ties go to whichever the map yields first, and the result is null when nothing is hit.
	 */
	private Block findMoveBlock(float downX, float downY)
	{
		Block moveBlock1 = null;
		HashMap<Block, Integer> counter = new HashMap<Block, Integer>();

		int ix = (int)(downX / imgs.width);
		int iy = (int)(downY / imgs.width);
		moveBlock1 = model.findBlock(ix, iy);

		if (moveBlock1 == null)
		{
			for (int i = 0; i < imgs.crossPoints.length; i++)
			{
				ix = (int)((imgs.crossPoints[i][0] + downX) / imgs.width);
				iy = (int)((imgs.crossPoints[i][1] + downY) / imgs.width);
				moveBlock1 = model.findBlock(ix, iy);
				if (moveBlock1 != null)
				{
					Integer count = counter.get(moveBlock1);
					if (count == null)
						counter.put(moveBlock1, 1);
					else
						counter.put(moveBlock1, count + 1);
				}
			}

			moveBlock1 = null;
			int maxCount = -1;
			if (counter.size() > 0)
			{
				Set<Map.Entry<Block, Integer>> set = counter.entrySet();
				for (Map.Entry<Block, Integer> e : set)
				{
					if (e.getValue() > maxCount)
					{
						moveBlock1 = e.getKey();
						maxCount = e.getValue();
					}
				}
			}
		}
		return moveBlock1;
	}

	private float lastDownX;
	private float lastDownY;

	private float lastMoveX;
	private float lastMoveY;

	private Block moveBlock;

	private int downIX;
	private int downIY;
	private int moveIX;
	private int moveIY;
	/**
	 * Block position at press time, used to measure how far the block has already moved during
	 * this drag.
	 */
	private int movedBlockStartX;
	private int movedBlockStartY;
	
	/**
	 * Wall-clock time of the last completion toast, used to throttle them.
	 */
	private long lastTimeCompleted;

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		{
			lastDownX = x;
			lastDownY = y;
			lastMoveX = x;
			lastMoveY = y;

			downIX = (int)(x / imgs.width);
			downIY = (int)(y / imgs.width);
			moveIX = (int)(x / imgs.width);
			moveIY = (int)(y / imgs.width);

			// Redraws only when a block was picked, so its highlight appears.
			moveBlock = findMoveBlock(x, y);
			if (moveBlock != null)
			{
				movedBlockStartX = moveBlock.x;
				movedBlockStartY = moveBlock.y;
				invalidate();
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		{
			// Releasing ends the drag and removes the highlight.
			moveBlock = null;
			invalidate();
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			if (moveBlock == null)
				break;

			int dx;
			int dy;
			int dddx, dddy;

			int mix = (int)(x / imgs.width);
			int miy = (int)(y / imgs.width);
			int ddx = downIX - mix;
			int ddy = downIY - miy;
			dddx = movedBlockStartX - moveBlock.x;
			dddy = movedBlockStartY - moveBlock.y;

			// The step is the cells the finger has travelled since the press minus the cells the
			// block has already moved. For example, a press in cell 3 and a finger now in cell 5
			// gives ddx=-2; with the block not yet moved, dddx=0 and dx=2.
			dx = dddx - ddx;
			dy = dddy - ddy;

			if (dx == 0 && dy == 0)
				break;

			if (dx != 0)
				lastMoveX = x;
			if (dy != 0)
				lastDownY = y;

			// Redraw and the completion check happen only when the model accepts the move.
			if (model.move(moveBlock, dx, dy))
			{
				model.refresh();
				invalidate();
				if (model.isLevelComplete())
				{
					// show the completion toasts at most once every 4 seconds
					if (System.currentTimeMillis() - lastTimeCompleted > 1000 * 4)
					{
						lastTimeCompleted = System.currentTimeMillis();
						Toast t = Toast.makeText(game, "Level #" + (model.level.index + 1) + " completed !", Toast.LENGTH_SHORT);
						t.show();
						
						// The extra hint appears only for the first three levels, indexes 0 to 2.
						if (model.level.index < 3)
						{
							t = Toast.makeText(game, "Press menu button and see options", Toast.LENGTH_SHORT);
							t.show();
						}
					}
					
					// Saving and reporting run on every accepted move that leaves the level
					// complete, not only when the toast is shown.
					LevelProvider provider = LevelProvider.getInstance(game, game.diff);
					provider.saveLevel(model.level);
					provider.levelComplete(model.level.index, game.getApplicationContext());
				}
			}

			break;
		}
		}

		// Returning true consumes every event, so the MOVE and UP events keep arriving after DOWN.
		return true;
	}
}
