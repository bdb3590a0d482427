/*
 * Stand-in for the StartApp ad SDK, an ad service that is not rebuilt here: init does nothing.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String appId) {
    }
}
