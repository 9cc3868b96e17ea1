/*
 * Holds one puzzle's target size and pieces, parsed from packed bytes, and tests whether the
 * placed pieces span a rectangle of that size.
 */
package biz.valdelix.phitdroid.third.nnew.model;

import java.util.LinkedList;

public class Level
{
    public LinkedList<Block> blocks = new LinkedList<Block>();
    public byte width;
    public byte height;
    public int index;

    // [ (width<<4|height), blockCount, per block: coordCount, (x<<4|y)*coordCount ]
    public void read(byte[] b, int offset, int index)
    {
        this.index = index;
        int i = offset;
        // Width sits in the high nibble and height in the low one, so 0x45 gives width 4 and
        // height 5. Each coordinate byte uses the same packing.
        int bb=b[i++]&0xff;
        height = (byte) (bb & 0x0f);
        width = (byte) (bb >> 4);
        
        int n = b[i++];// number of blocks
        for (int k = 0; k < n; k++)
        {
            Block block = new Block();
            blocks.add(block);
            // Colors run from 1 to n, leaving 0 to mean an empty board cell.
            block.color = (byte) (k + 1);
            int m = b[i++];// number of coordinates
            for (int j = 0; j < m; j++)
            {
                bb=b[i++]&0xff;
                byte y = (byte) (bb & 0x0f);
                byte x = (byte) (bb >> 4);
                Coordinate c = new Coordinate(x, y);
                block.coordinates.add(c);
            }
        }
    }

    /**
     * Grows the bounding box of all bricks in board coordinates and stops early once its area
     * exceeds width*height. It returns true only when the area is equal, e.g. a 3x2 level whose
     * bricks span columns 1 to 3 and rows 4 to 5.
     */
    public boolean isCompleteExtreme()
    {
        int minX=Integer.MAX_VALUE;
        int maxX=Integer.MIN_VALUE;
        int minY=Integer.MAX_VALUE;
        int maxY=Integer.MIN_VALUE;
        int size = width * height;

        for (Block b : blocks)
        {
            for (Coordinate c : b.coordinates)
            {
            	int cx=c.x+b.x;
            	int cy=c.y+b.y;
            	if(cx<minX)minX=cx;
            	if(cx>maxX)maxX=cx;
            	if(cy<minY)minY=cy;
            	if(cy>maxY)maxY=cy;
            }
            if((maxX-minX+1)*(maxY-minY+1)>size)
            	return false;
        }
        return (maxX-minX+1)*(maxY-minY+1)==size;

    }
}
