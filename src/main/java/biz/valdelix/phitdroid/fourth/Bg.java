/*
 * Paints the view's backdrop as either the shared App background bitmap or a solid colour,
 * depending on whether fill is set.
 */
package biz.valdelix.phitdroid.fourth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import biz.valdelix.phitdroid.third.nnew.App;

public class Bg extends View {
    public Bitmap background;
    /**
     * Packed 0xRRGGBB colour; null selects the App background bitmap instead.
     */
    public Integer fill;

    public Bg(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Bg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Bg(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (App.instance != null && App.instance.background != null && fill == null) {

            canvas.drawBitmap(App.instance.background, 0, 0, null);
        } else if (fill != null) {
            // Alpha bits are ignored, so 0xFFFFAA gives red 255, green 255 and blue 170. With
            // neither a fill nor an App background, nothing is drawn.
            canvas.drawRGB((fill & 0xff0000) >> 16, (fill & 0xff00) >> 8, fill & 0xff);
        }
    }

}
