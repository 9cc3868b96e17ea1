/*
 * Builds and caches the brick tiles and cross points used for drawing, sized once from the screen.
 * getInstance creates the single instance on first use and ignores the sizes on later calls. The
 * constructor runs init2 first because calculateCrossPoints needs the tile width that init2 sets.
 * colors holds as many entries as imgs has slots.
 */
package biz.valdelix.phitdroid.third;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class Imgs{
	  public Bitmap [] imgs;
	private static Imgs instance;
	public static synchronized Imgs getInstance(Context context,int width,int height){
		if (instance==null)
		instance=new Imgs(context,width,height);
		return instance;
		
	}
	public int width;
	public int screenWidth, screenHeight;
	public float crossPoints[][];
	
	private Imgs(Context context,int screenWidth,int screenHeight){
		imgs=new Bitmap[17];
		this.screenWidth=screenWidth;
		this.screenHeight=screenHeight;
		long start=System.currentTimeMillis();
		init2(context);
		crossPoints=Util.calculateCrossPoints(width/2f,16);
		long end=System.currentTimeMillis();
		Log.e("TIME ","TIME = "+(end-start));
	}
	public static final int colors[]={0xff444444,0xffff0000 ,0xffff5500,0xffffaa00,0xffffff00,0xffaaff00,0xff55ff00, 0xff00ff00 ,0xff00ff55,0xff00ffaa,0xff00ffff,0xff00aaff,0xff0055ff,0xff0000ff,0xff5500ff,0xffaa00ff,0xffff00ff};
	
	// cuts the 16-tile strip into single bricks; slot 0 stays empty
	private void init2(Context context){
		// The tile fits a 10-by-12 grid: a 480x720 area gives min(48, 60) = 48.
		width=Math.min(screenWidth/10, screenHeight/12);
		Drawable bricks=context.getResources().getDrawable(R.drawable.imgs_old);
		// Scaling the drawable to exactly 16*width by width makes slice i start at x = width*i in
		// tmp.
		bricks.setBounds(0, 0, width*16, width);
		Bitmap tmp=Bitmap.createBitmap(width*16,width,Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(tmp);
		bricks.draw(canvas);
		int i;
		for (i=0;i<imgs.length-1;++i){

			imgs[i+1] = Bitmap.createBitmap(width,width,Bitmap.Config.ARGB_8888);

			Canvas c  = new Canvas(imgs[i+1]);
			c.drawBitmap(tmp, new Rect(width*i,0,width*(i+1),width) , new Rect(0,0,width,width), null);
		}
	}
	
	

	

	
}
