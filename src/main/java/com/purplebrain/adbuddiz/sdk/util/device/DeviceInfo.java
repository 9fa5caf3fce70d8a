/*
 * Maps the current configuration to LANDSCAPE when it says landscape and to PORTRAIT otherwise,
 * undefined included; AdBuddiz.setContext must have run first.
 */
package com.purplebrain.adbuddiz.sdk.util.device;

import android.content.res.Configuration;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.model.Orientation;

public final class DeviceInfo {
    public static Orientation getOrientation() {
        int orientation = AdBuddiz.getContext().getResources().getConfiguration().orientation;
        return (orientation == Configuration.ORIENTATION_LANDSCAPE) ? Orientation.LANDSCAPE :
            Orientation.PORTRAIT;
    }
}
