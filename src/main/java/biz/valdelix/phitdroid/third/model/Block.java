/*
 * A colored piece: a byte origin plus cell coordinates.
 */
package biz.valdelix.phitdroid.third.model;

import java.util.LinkedList;

public class Block {
	public byte x;
	public byte y;
	public byte color;
	public LinkedList<Coordinate> coordinates = new LinkedList<Coordinate>();

}
