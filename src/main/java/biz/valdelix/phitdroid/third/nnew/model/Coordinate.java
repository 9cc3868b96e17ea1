package biz.valdelix.phitdroid.third.nnew.model;

/**
 * One cell of a block, as an offset from the block's position: x is the column, y the row.
 */
public class Coordinate
{
    public final byte x;
    public final byte y;

    public Coordinate(byte x, byte y)
    {
        this.x = x;
        this.y = y;
    }
}
