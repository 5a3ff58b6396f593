package org.welnofen.lib.propeller;

import android.content.Context;

/**
 * Told when a notification type is turned on or off. It is told once for each concrete type
 * (PUSH, LOCAL), never for ALL.
 */
public interface PropellerSDKNotificationListener {

    /**
     * Called only after the setting is stored, and also when it was already on.
     */
    void sdkOnNotificationEnabled(Context context,
        PropellerSDKNotificationType type);

    void sdkOnNotificationDisabled(Context context,
        PropellerSDKNotificationType type);
}
