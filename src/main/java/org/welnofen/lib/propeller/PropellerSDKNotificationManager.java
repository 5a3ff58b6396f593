package org.welnofen.lib.propeller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether push and local notifications are on, in its own shared preferences so the
 * setting survives restarts. A type that was never set reads as off.
 */
final class PropellerSDKNotificationManager {

    private static final String PREFERENCES_NAME = "PropellerSDKNotifications";

    private final PropellerSDKNotificationListener mListener;

    PropellerSDKNotificationManager(
        final PropellerSDKNotificationListener listener) {
        mListener = listener;
    }

    /**
     * Stores the setting first, then tells the listener once for each concrete type, even when
     * the setting did not change (turning push on again registers with GCM again). ALL covers
     * PUSH and LOCAL. Returns whether the setting was stored.
     */
    boolean setEnabled(final Context context, final boolean enabled,
        final PropellerSDKNotificationType type) {
        // Nothing is stored and the listener is not told.
        if ((context == null) || (type == null)) {
            return false;
        }
        // ALL expands to PUSH and LOCAL, so each is stored and reported on its own.
        final PropellerSDKNotificationType[] types = getConcreteTypes(type);
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        for (final PropellerSDKNotificationType item : types) {
            editor.putBoolean(item.name(), enabled);
        }
        // commit writes synchronously. On failure the listener is not told, even though the
        // setting may be unchanged.
        if (!editor.commit()) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                "Unable to store the " + type.name()
                    + " notification setting");
            return false;
        }
        if (mListener != null) {
            for (final PropellerSDKNotificationType item : types) {
                if (enabled) {
                    mListener.sdkOnNotificationEnabled(context, item);
                } else {
                    mListener.sdkOnNotificationDisabled(context, item);
                }
            }
        }
        return true;
    }

    /**
     * ALL is on only when both PUSH and LOCAL are on.
     */
    static boolean isEnabled(final Context context,
        final PropellerSDKNotificationType type) {
        if ((context == null) || (type == null)) {
            return false;
        }
        final SharedPreferences preferences = getPreferences(context);
        for (final PropellerSDKNotificationType item : getConcreteTypes(type)) {
            // A type never set reads as off, so a fresh install has all notifications off.
            if (!preferences.getBoolean(item.name(), false)) {
                return false;
            }
        }
        return true;
    }

    private static PropellerSDKNotificationType[] getConcreteTypes(
        final PropellerSDKNotificationType type) {
        if (type == PropellerSDKNotificationType.ALL) {
            return new PropellerSDKNotificationType[] {
                PropellerSDKNotificationType.PUSH,
                PropellerSDKNotificationType.LOCAL };
        }
        return new PropellerSDKNotificationType[] { type };
    }

    private static SharedPreferences getPreferences(final Context context) {
        // Uses the application context, so every caller reads and writes the same preferences.
        return context.getApplicationContext().getSharedPreferences(
            PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
