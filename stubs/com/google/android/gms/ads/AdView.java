// Plain stand-in for AdMob's AdView (an ad service, not served here): an empty view that takes its place in the
// layouts; no ad ever loads and nothing reaches the network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
