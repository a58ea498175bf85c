// Plain stand-in for Google's consent SDK (an ad service, not served here): it asks no server, so no update is
// ever reported.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation();
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
    }
}
