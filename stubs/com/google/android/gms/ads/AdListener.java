// Plain stand-in for AdMob's AdListener (an ad service, not served here): no ad ever loads, so it is never told so.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
