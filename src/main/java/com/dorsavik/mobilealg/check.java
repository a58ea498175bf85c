/*
 * Answers whether an active network is connected, through the connectivity service of the Context
 * given to the constructor.
 */
package com.dorsavik.mobilealg;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class check {

    private Context context;

    public check(Context context) {
        this.context = context;
    }

    // true when the device has a connected network
    public boolean isconnecting() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this returns null, and the && stops before isConnected is called.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
