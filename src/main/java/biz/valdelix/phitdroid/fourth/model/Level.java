/*
 * Parses one level from a packed byte array into Blocks and checks whether the placed blocks form
 * a full rectangle. read walks the bytes once, filling each Block's cells and bounding box in
 * order. isCompleteExtreme later reads the x and y offsets that Model changes.
 */
package biz.valdelix.phitdroid.fourth.model;

import java.util.LinkedList;

public class Level {
	public byte width, height;
	public LinkedList<Block>blocks;
	public int index;
	public Level(){
		super();
		blocks=new LinkedList<Block>();
		
	}
	/*
	 * width*height<256
	 * pos 0 -> low nibble height, high nibble width
	 * pos1 -> number of blocks
	 * block -> sx,sy,number of coordinates
	 * 
	 * 
	 * coordinate -> one byte, high nibble x, low nibble y
	 */
		public void read(byte[] data,int offset,int index){
			this.index=index;
			int pos=offset;
			// Masking with 0xff keeps bytes of 0x80 and above positive, so the shift yields 0..15;
			// for example, 0x45 gives width 4 and height 5.
			int onebyte=(data[pos++] & 0x000000ff);
			height=  (byte)(onebyte & 0x0000000f);
			width= (byte)((onebyte ) >> 4);
			int numberOfBlocks=data[pos++];
			for (int i=0;i<numberOfBlocks;++i){
				Block b=new Block();
				// The box starts at the opposite extremes so that the first cell sets all four
				// bounds.
				b.minx=127;
				b.miny=127;
				b.maxx=-128;
				b.maxy=-128;
				blocks.add(b);
				b.sx=data[pos++];
				b.sy=data[pos++];
				// Colours start at 1, which leaves 0 free to mark empty board cells.
				b.color=(byte)(i+1);
				int numberOfCoordinates=data[pos++];
				for (int j=0;j<numberOfCoordinates;++j){
					 // This is the same nibble split as the header; 0x23 gives cell x 2, y 3.
					 onebyte=(data[pos++] & 0x000000ff);
							byte cy=  (byte)(onebyte & 0x0000000f);
							byte cx= (byte)((onebyte ) >> 4);
							if (cx<b.minx)b.minx=cx;
							if (cy<b.miny)b.miny=cy;
							if (cx>b.maxx)b.maxx=cx;
							if (cy>b.maxy)b.maxy=cy;
							
			        Coordinate c = new Coordinate(cx,cy);
			      
			        b.coordinates.add(c);
				}
			}
		}
		
	
    /**
     * Grows one bounding box over every block's cells, each shifted by the block's x and y, and
     * fails early once the box's area exceeds width*height. It returns true only when the area
     * equals width*height: with width 3 and height 2, cells spanning x 4..6 and y 1..2 give 3*2 =
     * 6.
     */
    public boolean isCompleteExtreme(){
		int maxx=Integer.MIN_VALUE;
		int minx=Integer.MAX_VALUE;
		
		int miny=Integer.MAX_VALUE;
		int maxy=Integer.MIN_VALUE;
		int numberOfBricks=width*height;
		for (Block b:blocks){
		
			for (Coordinate c:b.coordinates){
				int cx=c.x+b.x;
				int cy=c.y+b.y;
				if (cx<minx)minx=cx;
				if (cx>maxx)maxx=cx;
				if (cy<miny)miny=cy;
				if (cy>maxy)maxy=cy;
				
			}
			if ((maxx-minx+1)*(maxy-miny+1)>numberOfBricks)return false;
		}
		if ((maxx-minx+1)*(maxy-miny+1)==numberOfBricks)return true;
		return false;
	}
}
