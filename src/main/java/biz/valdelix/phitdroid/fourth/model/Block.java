/*
 * Holds one block's cells as Coordinates plus byte fields that Level.read fills and Model shifts;
 * the constructor starts the cell list empty.
 */
package biz.valdelix.phitdroid.fourth.model;

import java.util.ArrayList;

public class Block {
	public byte minx, miny;
	public byte maxx, maxy;
	public byte sx;
	public byte sy;
	public byte x;
	public byte y;
	public byte color;
	public ArrayList<Coordinate> coordinates;

	public Block() {
		super();
		coordinates = new ArrayList<Coordinate>();
	}

}
