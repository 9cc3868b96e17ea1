package biz.valdelix.phitdroid.third.model;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Model {
	public static final int BOARD_WIDTH = 10;
	public static final int BOARD_HEIGHT = 12;
	private LinkedList<Block> blocks;
	public int[][] board;
	public int totalBricks;

	public Model(Level level) {
		this.level = level;
		board = new int[BOARD_HEIGHT][BOARD_WIDTH];
		blocksMap = new Block[Model.BOARD_HEIGHT][Model.BOARD_WIDTH];
		blocks = level.blocks;
		// board and blocksMap must be allocated before this call.
		refresh();
		// Assumes the level's bricks exactly fill width × height. move2helper compares against
		// this count to detect overlaps.
		totalBricks = level.width * level.height;
	}

	/**
	 * blocks is the level's own list, so this also changes the level.
	 */
	public void addBlock(Block block) {
		blocks.add(block);

		List<Coordinate> coordinates = block.coordinates;
		for (Coordinate c : coordinates) {
			board[c.y + block.y][c.x + block.x] = block.color;
			blocksMap[c.y + block.y][c.x + block.x] = block;
			this.totalBricks++;
		}

	}

	public Level level;
	public Block[][] blocksMap;

	/**
	 * Rebuilds board and blocksMap from block offsets. move runs it after each step that fits, so
	 * the next step sees the new places.
	 */
	public void refresh() {
		for (int y = 0; y < BOARD_HEIGHT; y++) {
			for (int x = 0; x < BOARD_WIDTH; x++) {
				board[y][x] = 0;
				blocksMap[y][x] = null;
			}
		}
		for (Block block : blocks) {
			List<Coordinate> coordinates = block.coordinates;
			for (Coordinate c : coordinates) {
				board[c.y + block.y][c.x + block.x] = block.color;
				blocksMap[c.y + block.y][c.x + block.x] = block;
			}
		}

	}

	/**
	 * Off-board cells give null here and 0 in get, so edge neighbours can be probed without bounds
	 * checks.
	 */
	public Block findBlock(int x, int y) {
		if (x < 0 || x >= BOARD_WIDTH || y < 0 || y >= BOARD_HEIGHT) {
			return null;
		}
		return blocksMap[y][x];
	}

	public int get(int x, int y) {
		if (x < 0 || x >= BOARD_WIDTH || y < 0 || y >= BOARD_HEIGHT) {
			return 0;
		}
		return board[y][x];
	}

	/**
	 * Moves one cell per step, all horizontal steps first. Returns true if any step succeeded, and
	 * a failed step does not stop the remaining ones.
	 */
	public boolean move(Block block, int dx, int dy) {
		boolean ret = false;
		int sx = (int) Math.signum(dx);
		dx = Math.abs(dx);
		for (int j = 0; j < dx; j++) {
			ret |= move2helper(block, sx, 0);
		}
		int sy = (int) Math.signum(dy);
		dy = Math.abs(dy);
		for (int j = 0; j < dy; j++) {
			ret |= move2helper(block, 0, sy);
		}
		return ret;
	}

	/**
	 * calculates if level is finished.
	 * 
	 * @return true if level is completed, false otherwise
	 */
	public boolean isLevelComplete() {
		// ignore the 2 top rows
		for (int y = 2; y < level.height + 2; y++) {
			// Rows run from 2 to height + 1, so height must not exceed 10.
			for (int x = 0; x < level.width; x++) {
				if (this.board[y][x] == 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * moves the block in one direction if valid move
	 * 
	 * @param dy
	 *            exactly one of dx and dy should be non zero
	 */
	private boolean move2helper(Block block, int dx, int dy) {
		// find the nodespace. the block which must move and which ones must
		// move with it
		Set<Block> all = findAll(block, dx, dy, new HashSet<Block>());

		// pretend to move them
		for (Block block2 : all) {
			block2.x += dx;
			block2.y += dy;
		}

		// check all positions on that level if we have duplicates or out of
		// range
		HashSet<Integer> counter = new HashSet<Integer>();
		for (Block block2 : blocks) {
			for (Coordinate coordinate : block2.coordinates) {
				int x = coordinate.x + block2.x;
				int y = coordinate.y + block2.y;
				if (x >= 0 && x < BOARD_WIDTH && y >= 0 && y < BOARD_HEIGHT) {
					// The key is unique per cell, e.g. (3, 2) gives 23. Two bricks on one cell
					// share a key and shrink the set.
					counter.add(y * BOARD_WIDTH + x);
				} else {
					undo(all, dx, dy);
					return false;
				}
			}
		}

		// if counter has full size of all bricks, then this is valid, if less
		// -> undo
		if (counter.size() < totalBricks) {
			undo(all, dx, dy);
			return false;
		}

		refresh();
		return true;
	}

	private void undo(Set<Block> all, int dx, int dy) {
		for (Block block : all) {
			block.x -= dx;
			block.y -= dy;
		}

	}

	/**
	 * Collects the block plus every block occupying a cell it would enter, recursively. The found
	 * check stops revisits and cycles.
	 */
	private HashSet<Block> findAll(Block block, int dx, int dy,
			HashSet<Block> found) {
		found.add(block);
		for (Coordinate coordinate : block.coordinates) {
			int x = coordinate.x + block.x + dx;
			int y = coordinate.y + block.y + dy;
			Block found2 = findBlock(x, y);
			if (found2 == null || found2 == block || found.contains(found2)) {
				continue;
			}
			found.addAll(findAll(found2, dx, dy, found));
		}

		return found;
	}

}
