// Stand-in for the AdWhirl SDK's mediation layout, which no package registry serves: a plain
// grey box no larger than the size it is given. No ad is ever delivered.
package com.adwhirl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {

    public interface AdWhirlInterface {
        void adWhirlGeneric();
    }

    private AdWhirlInterface adWhirlInterface;
    private int maxWidth;
    private int maxHeight;

    public AdWhirlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xff808080);
    }

    public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
        this.adWhirlInterface = adWhirlInterface;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
