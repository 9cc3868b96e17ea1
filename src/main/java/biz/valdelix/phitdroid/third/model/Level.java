/*
 * Converts a level to and from bytes: width in the high nibble and height in the low nibble, a
 * block count, then per block a cell count and one byte per cell, x high and y low. save writes
 * origin plus offset; read keeps cells with origin zero and colors blocks 1, 2, ... in order.
 */
package biz.valdelix.phitdroid.third.model;

import java.util.Iterator;
import java.util.LinkedList;

public class Level {
	public byte width;
	public byte height;
	public LinkedList<Block> blocks = new LinkedList<Block>();
	public int index;

	public void save(byte[] buffer, int offset) {
		int pos = offset;
		int x;
		x = width;
		x <<= 4;
		x |= height;

		buffer[pos++] = (byte) x;
		buffer[pos++] = (byte) blocks.size();
		for (Block block : blocks) {
			int ll = block.coordinates.size();
			buffer[pos++] = (byte) ll;

			Iterator<Coordinate> iterator = block.coordinates.iterator();
			while (iterator.hasNext()) {
				Coordinate next = iterator.next();
				x = block.x + next.x;
				x <<= 4;
				x |= block.y + next.y;
				buffer[pos++] = (byte) x;
			}
		}
	}

	public void read(byte[] data, int offset, int i) {
		this.index = i;
		int pos = offset;
		// The & 0xff keeps the shift positive: byte 0xA3 gives width 10, height 3.
		int t = data[pos++] & 0xff;
		height = (byte) (t & 0x0f);
		width = (byte) (t >> 4);

		int noOfBlocks = data[pos++];
		for (int j = 0; j < noOfBlocks; j++) {
			Block block = new Block();
			blocks.add(block);
			block.color = (byte) (j + 1);
			int lx = data[pos++];
			for (int x = 0; x < lx; x++) {
				t = data[pos++] & 0xff;
				byte py = (byte) (t & 0x0f);
				byte px = (byte) (t >> 4);
				Coordinate coordinate = new Coordinate(px, py);

				block.coordinates.add(coordinate);
			}
		}
	}
}
