/*
 * Keeps the grids for a level: board holds each cell's block color (0 for empty) and blocksMap
 * holds the block there. refresh rebuilds both from the blocks' positions. move shifts a block one
 * cell at a time, and each step also pushes every block it would run into. A step is undone if any
 * brick would leave the board or the bricks would cover fewer distinct cells than totalBricks.
 * BOARD_WIDTH, BOARD_HEIGHT and shiftDown are static, so every Model shares them.
 */
package biz.valdelix.phitdroid.third.nnew.model;

import biz.valdelix.phitdroid.third.nnew.App;
import biz.valdelix.phitdroid.third.nnew.Game;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class Model
{
    public static int BOARD_WIDTH = 8;
    public static int BOARD_HEIGHT = 10;

    /**
     * Rows above the target area. The constructor sets it to centre the level vertically, e.g. (10
     * - 6) / 2 = 2.
     */
    public static int shiftDown = 2;

    public int[][] board;
    public Block[][] blocksMap;

    public int totalBricks;

    public Level level;
    /**
     * The same list object as level.blocks, so moves and added blocks change the level that Panel
     * later saves.
     */
    private LinkedList<Block> blocks;


    public Model(Level level)
    {
        this.level=level;
        
        board = new int[BOARD_HEIGHT][BOARD_WIDTH];
        blocksMap = new Block[BOARD_HEIGHT][BOARD_WIDTH];
        this.blocks = level.blocks;
        refresh();
        // The level's cell count. move2helper requires the bricks to cover this many distinct
        // cells.
        totalBricks=level.width*level.height;
        
        shiftDown=(BOARD_HEIGHT-level.height)/2;
        
    }
    
    public void addBlock(Block block)
    {
    	blocks.add(block);

    	List<Coordinate> coordinates = block.coordinates;
        for (Coordinate c : coordinates)
        {
            board[c.y + block.y][c.x + block.x] = block.color;
            blocksMap[c.y + block.y][c.x + block.x] = block;
            totalBricks++;
        }
    }

    public void refresh()
    {
    	try{
        for (int y = 0; y < BOARD_HEIGHT; y++)
            for (int x = 0; x < BOARD_WIDTH; x++)
            {
                board[y][x] = 0;
                blocksMap[y][x] = null;
            }
        for (Block block : blocks)
        {
            List<Coordinate> coordinates = block.coordinates;
            for (Coordinate c : coordinates)
            {
                board[c.y + block.y][c.x + block.x] = block.color;
                blocksMap[c.y + block.y][c.x + block.x] = block;
            }
        }
    	}
    	catch(ArrayIndexOutOfBoundsException e)
    	{
    		// A brick outside the board is reported with the screen size, board size and
    		// Game.diff2 in the message.
    		throw new ArrayIndexOutOfBoundsException(App.instance.width+" "+App.instance.height+" "+Model.BOARD_WIDTH+" "+Model.BOARD_HEIGHT+" "+Game.diff2);
    	}
    }

    public Block findBlock(int x, int y)
    {
        if (x >= 0 && x < BOARD_WIDTH && y >= 0 && y < BOARD_HEIGHT)
            return blocksMap[y][x];
        else return null;

    }

    public int get(int x, int y)
    {
        if (x >= 0 && x < BOARD_WIDTH && y >= 0 && y < BOARD_HEIGHT)
            return board[y][x];
        else return 0;
    }

    /**
     * Steps horizontally first, then vertically, one cell per step. A rejected step does not stop
     * the later ones, and the result is true if any step succeeded.
     */
    public boolean move(Block b, int kx, int ky)
    {
        boolean moved = false;
        {
            int s = (int) Math.signum(kx);
            int k = Math.abs(kx);
            for (int i = 0; i < k; i++)
                moved |= move2helper(b, s, 0);

        }

        {
            int s = (int) Math.signum(ky);
            int k = Math.abs(ky);
            for (int i = 0; i < k; i++)
                moved |= move2helper(b, 0, s);

        }

        return moved;
    }

    public boolean isCompleteClassic()
    {
        // True when every cell of the target rectangle holds a brick: level.width columns by
        // level.height rows, starting at row shiftDown.
        for (int y = shiftDown; y < level.height + shiftDown; y++)
            for (int x = 0; x < level.width; x++)
            {
                if (board[y][x] == 0) return false;
            }

        return true;
    }

    private boolean move2helper(Block b, int kx, int ky)
    {
        // Shifts the block and every block it pushes before checking, so a chain of touching
        // blocks moves as one.
        HashSet<Block> all = findAll(b, kx, ky, new HashSet<Block>());
        for (Block b1 : all)
        {
            b1.x += kx;
            b1.y += ky;
        }

        HashSet<Integer> counter = new HashSet<Integer>();
        for (Block block : blocks)
        	{
            LinkedList<Coordinate> coordinates = block.coordinates;
            for (Coordinate c : coordinates)
            {
            	int px=c.x + block.x;
            	int py=c.y + block.y;
                // Any brick off the board rejects the whole step.
                if (px>= 0 && px < BOARD_WIDTH && py >= 0 && py < BOARD_HEIGHT)
                    counter.add(BOARD_WIDTH*py + px);
                else
                {
                	undo(all, kx, ky);
                	return false;
                }
            }
        }

        // overlapping bricks reduce the number of distinct cells
        boolean result;
        if (counter.size() < totalBricks)
        {
            undo(all, kx, ky);
            result=false;
        }
        else
        {
            result=true;
            refresh();
        }
        return result;
    }

	private void undo(HashSet<Block> all, int kx, int ky)
	{
		for (Block b2 : all)
		{
		    b2.x -= (kx);
		    b2.y -= (ky);
		}
	}

    /**
     * Collects b and, recursively, each other block in a cell that one of b's bricks would move
     * into. The shared found set keeps a block from being visited twice.
     */
    private HashSet<Block> findAll(Block b, int kx, int ky, HashSet<Block> found)
    {
        found.add(b);
        LinkedList<Coordinate> coordinates = b.coordinates;
        for (Coordinate c : coordinates)
        {
            int cx = c.x + b.x + kx;
            int cy = c.y + b.y + ky;

            Block b1 = findBlock(cx, cy);
            if (b1 != null && b1 != b)
            {
                if (!found.contains(b1))
                {
                    found.addAll(findAll(b1, kx, ky, found));
                }
            }
        }
        return found;
    }
}
