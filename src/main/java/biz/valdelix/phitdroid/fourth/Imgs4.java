/*
 * Builds and caches the square tile bitmaps the board is drawn with, sized to fit the screen. One
 * instance is created with the screen size. init2(boardSize) sets the board's columns and rows on
 * App, derives a tile width that fits both ways, cuts a ten-tile drawable strip into imgs and
 * computes crossPoints from half the tile width. Game calls init2 on create and on resume, and the
 * work is redone only when the board size changes.
 */
package biz.valdelix.phitdroid.fourth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import biz.valdelix.phitdroid.third.R;
import biz.valdelix.phitdroid.third.nnew.App;

public class Imgs4 {

    private static Imgs4 instance;
    /**
     * Both colour tables hold 11 ARGB values and share their first entry.
     */
    public static final int[] colors = {
            0xFF444444,
            0xFF4D0000,
            0xFF4D2E00,
            0xFF3D4D00,
            0xFF0F4D00,
            0xFF004D1F,
            0xFF004D4D,
            0xFF001F4D,
            0xFF0F004D,
            0xFF3D004D,
            0xFF4D002E,


    };
    public static final int[] colors2 = {
            0xFF444444,
            0xFFFF0000,
            0xFFFF9900,
            0xFFCCFF00,
            0xFF33FF00,
            0xFF00FF66,
            0xFF00FFFF,
            0xFF0066FF,
            0xFF3300FF,
            0xFFCC00FF,
            0xFFFF0099,
    };


    public float[][] crossPoints;
    public int width;

    private int currentBoardSize = -1;
    public Bitmap[] imgs = new Bitmap[11];

    public int screenWidth;
    public int screenHeight;

    /**
     * Lazily creates the single instance; once it exists, the screen sizes passed on later calls
     * are ignored.
     */
    public static synchronized Imgs4 getInstance2(Context context, int screenWidth, int screenHeight) {
        if (instance == null) instance = new Imgs4(screenWidth, screenHeight);
        return instance;
    }

    private Imgs4(int screenWidth, int screenHeight) {


        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        long t1 = System.currentTimeMillis();

        long t2 = System.currentTimeMillis();

        Log.e("TIME ", "TIME = " + (t2 - t1));
    }

    private void init2() {

        switch (Pref.getBoardSize(App.instance)) {
            case 1:
                App.instance.BOARD_WIDTH = 9;
                App.instance.BOARD_HEIGHT = 10;
                break;
            case 2:
                App.instance.BOARD_WIDTH = 12;
                App.instance.BOARD_HEIGHT = 12;
                break;
            case 0:
            default:
                App.instance.BOARD_WIDTH = 8;
                App.instance.BOARD_HEIGHT = 10;
                break;

        }

        // Tile width is the smaller of the per-column width and the per-row height after reserving
        // 76 density-scaled pixels. Take a 480 by 800 screen with density 1.5 on the default 8 by
        // 10 board: 480/8 = 60 versus (800 - 114)/10 = 68.6, so the width is 60.
        width = (int) Math.min(screenWidth / App.instance.BOARD_WIDTH,
                (screenHeight - 76 * App.instance.densityFactor) / App.instance.BOARD_HEIGHT);

        // Rows are then recomputed to fill the height: in that example, 686 / 60 truncates to 11.
        App.instance.BOARD_HEIGHT = (int) ((screenHeight - 76 * App.instance.densityFactor) / width);

        crossPoints = Util.calculateCrossPoints(width / 2f, 16);


        Drawable[] bricks = { App.instance.getResources().getDrawable(R.drawable.imgs4), };

        // The drawable is stretched to a strip ten tiles wide and one tile high before it is
        // rendered into a single bitmap.
        bricks[0].setBounds(0, 0, width * 10, width);

        Bitmap tmp = Bitmap.createBitmap(width * 10, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmp);
        bricks[0].draw(canvas);

        Canvas tmpCanvas;

        // Tile i of the strip is copied into imgs[i + 1], so imgs[1] to imgs[10] are filled and
        // imgs[0] stays null.
        for (int i = 0; i < imgs.length - 1; i++) {
            imgs[i + 1] = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            tmpCanvas = new Canvas(imgs[i + 1]);
            tmpCanvas.drawBitmap(tmp, new Rect(width * i, 0, width * (i + 1), width), new Rect(0, 0, width, width), null);

        }
    }

    public void init2(int boardSize) {
        // boardSize only decides whether to rebuild, because the private init2 reads the size from
        // preferences again. currentBoardSize starts at -1, so a first call with a real size
        // always builds.
        if (boardSize != currentBoardSize) {
            currentBoardSize = boardSize;
            init2();
        }
    }

}
