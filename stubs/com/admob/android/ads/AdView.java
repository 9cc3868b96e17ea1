// Stand-in for the AdMob SDK's banner view, which no package registry serves: a plain grey box
// where the banner would stand. No ad is ever delivered.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private int requestInterval;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xff808080);
    }

    public void setRequestInterval(int seconds) {
        requestInterval = seconds;
    }
}
