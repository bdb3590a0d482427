/*
 * Stand-in for the StartApp ad SDK, an ad service that is not rebuilt here: it shows no ad on back.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {
    public static void onBackPressed(Context context) {
    }
}
