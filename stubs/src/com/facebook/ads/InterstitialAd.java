// Stand-in for the Facebook Audience Network SDK (ad service). There is no ad network here:
// every load reports an error, so no ad is ever loaded or shown.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // Fails at once on the caller's thread; the SDK loads over the network first.
        listener.onError(this, new AdError());
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
