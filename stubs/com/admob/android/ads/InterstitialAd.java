// Stand-in for the AdMob SDK's interstitial ad, which no package registry serves. There is no ad
// network here, so every request is reported to the listener as failed and nothing is shown.
package com.admob.android.ads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {

    public enum Event { SCREEN_CHANGE }

    private InterstitialAdListener listener;

    public InterstitialAd(Event event, InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void requestAd(Context context) {
        if (listener != null) {
            listener.onFailedToReceiveInterstitial(this);
        }
    }

    public void show(Activity activity) {
    }
}
