/*
 * Process-wide holder for the tile bitmaps. The singleton keeps the screen size from its first
 * creation. init2(diff) picks board columns and rows from the difficulty group and the full-screen
 * pixel count, writes them into Model's static board size, then rebuilds the tiles. The private
 * init2 fits a square tile to that board, renders the imgs drawable as a strip of eleven tiles and
 * cuts it into slots 1 to 11, leaving slot 0 empty. Callers such as Game call init2(diff) before
 * sizing a Model or a view from the board.
 */
package biz.valdelix.phitdroid.third.nnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import biz.valdelix.phitdroid.third.R;
import biz.valdelix.phitdroid.third.nnew.model.Model;

public class Imgs
{
    
    /**
     * Computed on each rebuild by Util.calculateCrossPoints from half the tile width and 16.
     */
    public float[][] crossPoints;
    /**
     * Side of one square tile in pixels, set by the private init2.
     */
    public int width;
    
    public Bitmap[] imgs = new Bitmap[12];
    
    
    public int screenWidth;
    public int screenHeight;
    
    private static Imgs instance;
    private Imgs(int screenWidth, int screenHeight)
    {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        long t1 = System.currentTimeMillis();
        long t2 = System.currentTimeMillis();
        Log.e("TIME ", "TIME = " + (t2 - t1));
    }
    
    /**
     * Only the first call's sizes are kept; later arguments are ignored.
     */
    public static synchronized Imgs getInstance2(Context c, int screenWidth, int screenHeight)
    {
        if (instance == null)
        {
            instance = new Imgs(screenWidth, screenHeight);
        }
        return instance;
    }
    
    /**
     * Twelve ARGB values, as many as there are imgs slots.
     */
    public static final int[] colors = 
        {         
        0xff444444,
        0xffff0000,
        0xffff8b00,
        0xffe8ff00,
        0xff5dff00,
        0xff00ff2e,
        0xff00ffb9,
        0xff00b9ff,
        0xff002eff,
        0xff5d00ff,
        0xffe800ff,
        0xffff008b,
        };
    
    /**
     * -1 matches no difficulty, so the first init2(diff) always rebuilds, while repeating the same
     * difficulty skips the work.
     */
    private int currentDiff = -1; 
    
    private void init2()
    {
        // The tile side must fit both directions. A 320 by 400 area with an 8 by 10 board gives
        // min(40, 40) = 40; with a 10 by 12 board it gives min(32, 33) = 32.
        width = Math.min(screenWidth / Model.BOARD_WIDTH, screenHeight / Model.BOARD_HEIGHT);
        crossPoints = Util.calculateCrossPoints(width / 2f, 16);
        
        Drawable bricks = App.instance.getResources().getDrawable(R.drawable.imgs);
        // The drawable is stretched over eleven tile widths, one column per tile.
        bricks.setBounds(0, 0, width * 11, width);
        Bitmap tmp = Bitmap.createBitmap(width * 11, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmp); 
        bricks.draw(canvas);
        
        // cut the strip into single bricks, slot 0 stays empty
        for (int i = 0; i < imgs.length - 1; i++)
        {
            imgs[i + 1] = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(imgs[i + 1]);
            // Column i of the strip goes to slot i + 1; for example, i = 0 copies x from 0 to
            // width into imgs[1].
            c.drawBitmap(tmp, new Rect(width * i, 0, (i + 1) * width, width), new Rect(0, 0, width, width), null);
        }
    }
    
    public void init2(int diff)
    {
        if (diff != currentDiff)
        {
            currentDiff = diff;
            
            // Uses the full screen size from App, not the reduced height kept here, to select the
            // board.
            int wh = App.instance.width * App.instance.height;
            // Difficulties 0, 1, 4 and 5 get 8-column boards on the listed pixel counts, while 2,
            // 3, 6 and 7 get 10 columns with more rows. Other screens get 10 by 10 in both groups.
            // Any other difficulty records currentDiff but leaves the board and tiles as they
            // were.
            switch (diff)
            {
                case 0:
                case 1:
                case 4:
                case 5:
                {
                    switch (wh)
                    {
                        case 320 * 480:
                        {
                            Model.BOARD_WIDTH = 8;
                            Model.BOARD_HEIGHT = 10;
                            init2();
                            break;
                        }
                        case 384000:
                        {
                            Model.BOARD_WIDTH = 8;
                            Model.BOARD_HEIGHT = 11;
                            init2();
                            break;
                        }
                        case 409920:
                        {
                            Model.BOARD_WIDTH = 8;
                            Model.BOARD_HEIGHT = 12;
                            init2();
                            break;
                        }
                        default:
                        {
                            Model.BOARD_WIDTH = 10;
                            Model.BOARD_HEIGHT = 10;
                            init2();
                        }
                    }
                    break;
                }
                case 2:
                case 3:
                case 6:
                case 7:
                {
                    switch (wh)
                    {
                        case 320 * 480:
                        {
                            Model.BOARD_WIDTH = 10;
                            Model.BOARD_HEIGHT = 12;
                            init2();
                            break;
                        }
                        case 384000:
                        {
                            Model.BOARD_WIDTH = 10;
                            Model.BOARD_HEIGHT = 14;
                            init2();
                            break;
                        }
                        case 409920:
                        {
                            Model.BOARD_WIDTH = 10;
                            Model.BOARD_HEIGHT = 15;
                            init2();
                            break;
                        }
                        default:
                        {
                            Model.BOARD_WIDTH = 10;
                            Model.BOARD_HEIGHT = 10;
                            init2();
                        }
                    }
                    
                    break;
                }
            }
        }
    }
}
