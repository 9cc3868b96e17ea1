/*
 * A piece: bricks at coordinates relative to origin x, y, all sharing one color.
 */
package biz.valdelix.phitdroid.third.nnew.model;

import java.util.LinkedList;

public class Block
{
    public LinkedList<Coordinate> coordinates = new LinkedList<Coordinate>();
    public byte x;
    public byte y;
    public byte color;
}
