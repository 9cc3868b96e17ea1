// Stand-in for the AdSense SDK's ad view, which no package registry serves: a plain grey box
// where the banner would stand. No ad is ever delivered.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GoogleAdView extends View {
    private int autoRefreshSeconds;
    private AdSpec adSpec;

    public GoogleAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xff808080);
    }

    public void setAutoRefreshSeconds(int seconds) {
        autoRefreshSeconds = seconds;
    }

    public void showAds(AdSpec adSpec) {
        this.adSpec = adSpec;
    }
}
