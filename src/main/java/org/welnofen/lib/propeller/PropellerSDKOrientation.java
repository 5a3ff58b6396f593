package org.welnofen.lib.propeller;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * The orientations a game can ask the SDK screen to take. CURRENT_AUTO keeps the category of the
 * device's current orientation and lets the sensor turn it.
 */
public enum PropellerSDKOrientation {
    LANDSCAPE("landscape"),
    PORTRAIT("portrait"),
    CURRENT_AUTO("auto");

    private final String mValue;

    PropellerSDKOrientation(final String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    /**
     * Matches the lower-case value, not the constant name, so "auto" finds CURRENT_AUTO. An
     * unknown or null value gives null.
     */
    public static PropellerSDKOrientation findByValue(final String value) {
        for (final PropellerSDKOrientation orientation : values()) {
            if (orientation.mValue.equals(value)) {
                return orientation;
            }
        }
        return null;
    }

    /**
     * LANDSCAPE or PORTRAIT: the orientation itself, or for CURRENT_AUTO the device's current one.
     */
    public PropellerSDKOrientation category(final Context context) {
        if (this != CURRENT_AUTO) {
            return this;
        }
        final int current = context.getResources().getConfiguration().orientation;
        // Any configuration other than landscape, such as portrait or undefined, counts as
        // portrait.
        return current == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE : PORTRAIT;
    }

    public int screenOrientation(final Context context) {
        switch (this) {
            case LANDSCAPE:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case PORTRAIT:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            default:
                // CURRENT_AUTO keeps the current category but lets the sensor flip within it, for
                // example landscape to reverse landscape.
                return category(context) == LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
    }
}
