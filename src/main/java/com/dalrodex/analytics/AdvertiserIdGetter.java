/*
 * Gives the Android id from the secure settings as the advertiser id, with no other source tried
 * and nothing cached.
 */
package com.dalrodex.analytics;

import android.content.Context;

import com.dalrodex.utils.AndroidUtils;

/**
 * The id under which this device is known to the advertising and subscription servers. No
 * advertising-id service is bound to the SDK, so it is the device's Android id. May block: call it
 * off the main thread.
 */
public class AdvertiserIdGetter {

    public static String getAdvertiserId(Context context) {
        return AndroidUtils.getAndroidId(context);
    }
}
