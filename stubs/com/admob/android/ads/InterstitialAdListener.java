// Stand-in for the AdMob SDK's interstitial listener, which no package registry serves.
package com.admob.android.ads;

public interface InterstitialAdListener {
    void onReceiveInterstitial(InterstitialAd ad);

    void onFailedToReceiveInterstitial(InterstitialAd ad);
}
