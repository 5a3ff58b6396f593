package org.welnofen.lib.propeller.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gcm.GCMBaseIntentService;

import org.welnofen.lib.propeller.PropellerSDK;
import org.welnofen.lib.propeller.PropellerSDKUtil;
import org.welnofen.lib.propeller.PropellerSDKUtil.LogLevel;

/**
 * <p>The GCM intent service of the Propeller SDK, declared in the application manifest. GCM
 * starts it with registration changes and push messages.</p>
 * 
 * <p>A registration id is handed to {@link PropellerSDK#setNotificationToken(String)} (null once
 * unregistered) on the main thread; a push message is handed to
 * {@link PropellerSDK#handleGCMNotification(Context, Intent, Intent)} with the application's
 * launch activity as the notification's target.</p>
 */
public class PropellerSDKGCMIntentService extends GCMBaseIntentService {

  /**
   * The sender id given to {@link PropellerSDKGCM#onCreate(Context, String)}, for the logs; null
   * when the service was started before it (a push message after a restart).
   */
  private static String sSenderId;

  public PropellerSDKGCMIntentService() {

    super();
  }

  /**
   * Only stores the sender id for log lines; registration and messages work without it.
   */
  static void initialize(Context context, String senderId) {

    sSenderId = senderId;
    PropellerSDKUtil.log(LogLevel.DEBUG, "GCM intent service set up for sender ID " + senderId
        + " in " + context.getPackageName());
  }

  @Override
  protected void onRegistered(Context context, String registrationId) {

    PropellerSDKUtil.log(LogLevel.DEBUG, "GCM registered for sender ID " + sSenderId);
    // The registration id goes to the SDK asynchronously, after this callback has returned.
    setNotificationToken(registrationId);
  }

  @Override
  protected void onUnregistered(Context context, String registrationId) {

    PropellerSDKUtil.log(LogLevel.DEBUG, "GCM unregistered for sender ID " + sSenderId);
    // Unregistering clears the SDK's token by handing it null.
    setNotificationToken(null);
  }

  @Override
  protected void onMessage(Context context, Intent intent) {

    // Android returns null here when the package has no launcher activity.
    final Intent intentToLaunch = context.getPackageManager()
        .getLaunchIntentForPackage(context.getPackageName());
    // A message that is not shown as a notification is only logged and otherwise dropped.
    if (!PropellerSDK.handleGCMNotification(context, intent, intentToLaunch)) {
      PropellerSDKUtil.log(LogLevel.DEBUG, "GCM message not shown as a notification");
    }
  }

  @Override
  protected void onError(Context context, String errorId) {

    PropellerSDKUtil.log(LogLevel.ERROR, "GCM error for sender ID " + sSenderId + ": " + errorId);
  }

  /**
   * The SDK's state lives on the main thread, so the token is handed over there rather than on
   * this service's worker thread.
   */
  private static void setNotificationToken(final String token) {

    // The post runs on a later turn of the main loop, not on this service's thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        PropellerSDK.setNotificationToken(token);
      }
    });
  }
}
