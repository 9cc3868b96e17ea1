/*
 * Keeps the board state for a level's blocks and moves them, pushing any blocks in the way. board
 * holds each cell's block colour and blocksMap the Block itself, both indexed [y][x]. refresh
 * rebuilds both together from each block's cells plus its x and y offset. move splits a shift into
 * unit steps; each step gathers the pushed chain through findAll, shifts it, validates the layout,
 * and then either refreshes or undoes. The static shiftDown and shiftLeft come from the last Model
 * constructed and are read by refreshAsHint.
 */
package biz.valdelix.phitdroid.fourth.model;

import android.util.Log;

import biz.valdelix.phitdroid.fourth.Game;
import biz.valdelix.phitdroid.third.nnew.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class Model{
    public static int shiftDown=0;// vertical offset that centres the level on the board
    public static int shiftLeft=0;// horizontal offset that centres the level on the board
	public int[][] board;
	public Block[][]blocksMap;
	public Level level;
	private  int numberOfBlocks;

	public int totalBricks;
	private LinkedList<Block> blocks;
	public boolean hint=false;
	/**
	 * The board size comes from App.instance, so App.instance must be set before a Model is built.
	 * The constructor throws when the blocks' cells land on fewer than width*height distinct
	 * positions.
	 */
	public Model(Level level) {
		super();
		this.level = level;
		board = new int[App.instance.BOARD_HEIGHT ][App.instance.BOARD_WIDTH];
		blocksMap= new Block[App.instance.BOARD_HEIGHT ][App.instance.BOARD_WIDTH];
		this.blocks=level.blocks;
		this.numberOfBlocks=blocks.size();
		refresh();
		totalBricks=level.width*level.height;
		HashSet<Integer> counter=new HashSet<>();
  		for (int i=0;i<numberOfBlocks;++i){
			Block b=blocks.get(i);
			ArrayList<Coordinate> coordinates = b.coordinates;
			for(int j=0,nc=coordinates.size();j<nc;++j){
				Coordinate c=coordinates.get(j);
				int px = c.x + b.x;
				int py = c.y + b.y;
				// Each cell is keyed as px+py*BOARD_WIDTH; on a 10-wide board, px 3 and py 2 give
				// 23.
				counter.add(px+py*App.instance.BOARD_WIDTH);
				}
			}
		if (counter.size() < totalBricks) throw new ArrayIndexOutOfBoundsException();
		// Integer division rounds down: a board height of 12 and a level height of 5 give
		// shiftDown 3.
		shiftDown=(App.instance.BOARD_HEIGHT-level.height)/2;
		shiftLeft=(App.instance.BOARD_WIDTH-level.width)/2;
	}
	
	/**
	 * Clears both grids before painting, so cells left behind by a moved block read as empty. A
	 * cell outside the board is logged with the level index and rethrown with the screen and board
	 * sizes in the message.
	 */
	public void refresh(){
		hint=false;
		try {
			for(int y=0;y<App.instance.BOARD_HEIGHT;++y){
				for(int x=0;x<App.instance.BOARD_WIDTH;++x){
						board[y][x]=0;
						blocksMap[y][x]=null;
					}
				}
			for(int i=0;i<numberOfBlocks;++i){
				Block block = blocks.get(i);
				List<Coordinate> coordinates = block.coordinates;
				for (int j=0,nc=block.coordinates.size();j<nc;++j){
					Coordinate c = coordinates.get(j);
					board[c.y + block.y][c.x + block.x]=block.color;
					blocksMap[c.y + block.y][c.x + block.x]=block;

				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e("", "level.index " + level.index);
			throw new ArrayIndexOutOfBoundsException(App.instance.width + " " + App.instance.height+" "+App.instance.BOARD_WIDTH + " " + App.instance.BOARD_HEIGHT + " " + Game.diff2+" "+board.length+ " "+ board[1].length+ " "+ blocksMap.length+" "+blocksMap[1].length);
		}
		
	}

	/**
	 * Paints only the first block in the list. It places that block by subtracting its sx and sy
	 * and adding the centring shifts, instead of using its x and y. hint stays true until refresh
	 * is called.
	 */
	public void refreshAsHint() {
		hint = true;
		try {
			for (int y = 0; y < App.instance.BOARD_HEIGHT; ++y) {
				for (int x = 0; x < App.instance.BOARD_WIDTH; ++x) {
					board[y][x] = 0;
					blocksMap[y][x] = null;
				}
			}
			for (int i = 0; i < 1; ++i) {
				Block block = blocks.get(i);
				List<Coordinate> coordinates = block.coordinates;
				for (Coordinate c : coordinates) {
					board[c.y - block.sy+shiftDown][c.x - block.sx+shiftLeft] = block.color;
					blocksMap[c.y - block.sy+shiftDown][c.x - block.sx+shiftLeft] = block;

				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ArrayIndexOutOfBoundsException(App.instance.width + " " + App.instance.height + " " + App.instance.BOARD_WIDTH + " " + App.instance.BOARD_HEIGHT + " " + Game.diff2);
		}
	}
	
	/**
	 * Off-board positions yield null instead of throwing, which lets findAll probe cells that a
	 * step would push past the edge.
	 */
	public Block findBlock(int x, int y){
		Block block;
		if (x<0||x>=App.instance.BOARD_WIDTH||y<0||y>=App.instance.BOARD_HEIGHT) block=null;else
		block = blocksMap[y][x];
		return block;
		
	
	}
	/**
	 * Returns 0, the empty value, for positions off the board.
	 */
	public int get(int x, int y) {
		if (x < 0 || x >= App.instance.BOARD_WIDTH || y < 0 || y >= App.instance.BOARD_HEIGHT) return 0;
		return board[y][x];
	}
	
	/**
	 * 
	 * @param b
	 * @param kx
	 * @param ky
	 * @return true if it moved
	 */
	public boolean move(Block b, int kx, int ky) {
		// Steps one cell at a time, all horizontal steps first and then vertical ones. A blocked
		// step does not stop later ones, and moved is true if any step succeeded; for example, kx
		// -2 and ky 1 try two steps of -1 in x, then one step of +1 in y.
		boolean moved = false;
		int signX = (int) Math.signum(kx);
		int absX = Math.abs(kx);
		int i;
		for (i = 0; i < absX; ++i) {
			moved |= move2helper(b, signX, 0);
		}
		int signY = (int) Math.signum(ky);

		int absY = Math.abs(ky);
		for (i = 0; i < absY; ++i) {
			moved |= move2helper(b, 0, signY);
		}
		return moved;
	}
	
	/**
	 * Moves the block and everything it pushes by one cell. It rejects the step if any cell leaves
	 * the board or if the cells fall to fewer than totalBricks distinct positions.
	 */
	private boolean move2helper(Block block, int kx, int ky) {
		HashSet<Block> all = findAll(block, kx, ky, new HashSet<Block>());

		// findAll reads blocksMap, which only refresh rebuilds, so a step that fits refreshes it
		// for the next step.
		for (Block b: all) {
			b.x += kx;
			b.y += ky;
		}

		HashSet<Integer> counter = new HashSet<Integer>();
  		for (int i = 0; i < numberOfBlocks; ++i) {
			Block b = blocks.get(i);
			ArrayList<Coordinate> coordinates = b.coordinates;
			for (int j = 0, nc = coordinates.size(); j < nc; ++j) {
				Coordinate c = coordinates.get(j);
				int px = c.x + b.x;
				int py = c.y + b.y;
				// The bounds check must come before keying, because an off-board cell such as px
				// -1, py 1 would get the same key as the valid cell BOARD_WIDTH-1, 0.
				if (px < 0 || px >= App.instance.BOARD_WIDTH||py < 0 || py >= App.instance.BOARD_HEIGHT) {
					undo(all, kx, ky);
					return false;
				}
				counter.add(px + py * App.instance.BOARD_WIDTH);
			}
		}

		boolean fits;
		if (counter.size() < totalBricks) {
			undo(all, kx, ky);//undo changes
			fits = false;
		} else {
			fits = true;
			refresh();
		}
		return fits;
	}
	
	/**
	 * Repeats the distinct-cell test from move2helper, without bounds checks and without changing
	 * any block.
	 */
	public boolean isBlockLayoutOK() {
		HashSet<Integer> counter = new HashSet<Integer>();
		for (int i = 0; i < numberOfBlocks; ++i) {
			Block b = blocks.get(i);
			ArrayList<Coordinate> coordinates = b.coordinates;
			for (int j = 0, nc = coordinates.size(); j < nc; ++j) {
				Coordinate c = coordinates.get(j);
				int px = c.x + b.x;
				int py = c.y + b.y;
				counter.add(px + py * App.instance.BOARD_WIDTH);
			}
		}
		boolean fits;
		if (counter.size() < totalBricks) {
			fits = false;
		} else {
			fits = true;
		}
		return fits;
	}

	/**
	 * Reverts every block in the set, so that blocksMap, untouched since the last refresh, matches
	 * the positions again.
	 */
	private void undo(HashSet<Block> all, int kx, int ky) {
		for (Block b : all) {
					b.x -= kx;
					b.y -= ky;
			
		}

	}
	
	/**
	 * Recursively collects b and each block that b's cells would overlap after the shift. found is
	 * shared across the recursion, so no block in it is visited twice and cycles end.
	 */
	private HashSet<Block> findAll(Block b, int kx, int ky, HashSet<Block> found) {
		found.add(b);
		ArrayList<Coordinate> coordinates = b.coordinates;

		for (int i = 0,nc=coordinates.size(); i < nc;++i) {
			Coordinate c = coordinates.get(i);
			int cx = c.x + b.x + kx;
			int cy = c.y + b.y + ky;
			Block n = findBlock(cx, cy);
				
				if (n != null && n != b && !found.contains(n)) {
					found.addAll(findAll(n, kx, ky, found));
				}
		}
		
		return found;
	}

}
