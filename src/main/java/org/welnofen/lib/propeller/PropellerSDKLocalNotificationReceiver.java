package org.welnofen.lib.propeller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The SDK's alarm receiver, declared in the manifest. A game may declare a subclass instead; the
 * SDK then schedules its alarms for that subclass. The alarm is handed to
 * {@link PropellerSDK#handleLocalNotification(Context, Intent, Intent)}, with the game's launch
 * activity as the notification's target.
 */
public class PropellerSDKLocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Intent intentToLaunch = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        if (intentToLaunch != null) {
            // A receiver's context is not an activity, so the launch needs a new task.
            intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                "The application has no launch activity");
        }
        // The alarm is handed on even without a launch activity, with a null target.
        PropellerSDK.handleLocalNotification(context, intent, intentToLaunch);
    }
}
