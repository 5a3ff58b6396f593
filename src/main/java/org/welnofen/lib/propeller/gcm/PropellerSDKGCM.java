package org.welnofen.lib.propeller.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import org.welnofen.lib.propeller.PropellerSDK;
import org.welnofen.lib.propeller.PropellerSDKUtil;
import org.welnofen.lib.propeller.PropellerSDKUtil.LogLevel;

/**
 * <p>This utility class is responsible for initializing and communicating
 * with the Google Cloud Messaging (GCM) Service.</p>
 * 
 * <p><b>Using the Google Cloud Messaging Service</b></p>
 * 
 * <ol>
 * <li>Use the <a href="http://developer.android.com/tools/help/sdk-manager.html">Android SDK Manager</a>
 * to import the <b>Google Cloud Messaging Library</b> into your project.</li>
 * 
 * <li>Follow the registration and setup documentation from <a href="http://developer.android.com/guide/google/gcm/gs.html">Google</a>
 * to obtain your <b>Android API Key</b>. After completion of this step you should have a <b>sender id</b>.</li>
 * 
 * <li>Call {@link #onCreate(Context, String)} to initialize the GCM library.</li>
 * 
 * <li>Call {@link #register(Context)} to register your application with the GCM servers.</li>
 * 
 * <li>Call {@link #unregister(Context)} to un-register your application from the GCM servers.</li>
 * </ol>
 * 
 */
public final class PropellerSDKGCM {

  /**
   * Static-only utility; the constructor throws so that even a reflective instantiation fails.
   */
  private PropellerSDKGCM() {

    throw new AssertionError("Cannot instantiate " + this.getClass().getSimpleName());
  }

  
  /**
   * Trimmed, non-empty sender id; set only by onCreate and read by register when no registration
   * id is cached.
   */
  private static String sSenderId;
  /**
   * Becomes true only after the device and manifest checks pass, and is never reset, so onCreate
   * succeeds at most once per process.
   */
  private static boolean sInitialized;

  
  /**
   * Initializes the Google Cloud Messaging Service.
   * 
   * @param context the calling application context <b>required</b>
   * @param senderId the Android API sender id <b>required</b>
   * @return <code>true</code> if and only if successful
   */
  public static boolean onCreate(Context context, String senderId) {

    boolean success = false;

    if (sInitialized) {
      PropellerSDKUtil.log(LogLevel.WARN, "Attempting to re-initialize the Propeller SDK GCM library");
    } else {
      if (context == null) {
        PropellerSDKUtil.log(LogLevel.WARN, "Undefined context");
      } else if (senderId == null) {
        PropellerSDKUtil.log(LogLevel.WARN, "Undefined sender ID");
      } else {
        // Surrounding whitespace is dropped, so a sender id of only spaces is rejected as invalid.
        senderId = senderId.trim();
        if (TextUtils.isEmpty(senderId)) {
          PropellerSDKUtil.log(LogLevel.WARN, "Invalid sender ID");
        } else {
          // The sender id and the intent service setup are kept even if a later check fails, but
          // sInitialized stays false, so a later onCreate call may retry with another id.
          sSenderId = senderId;
          
          PropellerSDKGCMIntentService.initialize(context, senderId);
  
          try {
            GCMRegistrar.checkDevice(context);
          } catch (UnsupportedOperationException exception) {
            PropellerSDKUtil.log(LogLevel.WARN, exception, "Device does not support GCM");
            // Returns false without marking the library initialized, so register and unregister
            // keep refusing.
            return success;
          }
  
          try {
            GCMRegistrar.checkManifest(context);
          } catch (IllegalStateException exception) {
            PropellerSDKUtil.log(LogLevel.ERROR, exception, "Manifest is not properly configured for GCM");
            return success;
          }
  
          sInitialized = true;
          success = true;
        }
      }
    }

    return success;
  }

  /**
   * Register your application with the <b>Google Cloud Messaging Service</b>.
   * If a registration identifier is already cached it is passed to the Propeller SDK;
   * otherwise a new registration is requested.
   * 
   * @param context calling application context <b>required</b>
   * @return <code>true</code> if and only if successful
   */
  public static boolean register(Context context) {

    boolean success = false;

    if (context == null) {
      PropellerSDKUtil.log(LogLevel.WARN, "Undefined calling context");
    } else if (!sInitialized) {
      PropellerSDKUtil.log(LogLevel.WARN, "Propeller SDK GCM library has not been initialized");
    } else {
      // An empty id means the device has no cached registration yet.
      final String regId = GCMRegistrar.getRegistrationId(context);
      if (TextUtils.isEmpty(regId)) {
        // The new id is not passed to the Propeller SDK here; only a cached id is handed over
        // directly.
        GCMRegistrar.register(context, sSenderId);
      } else {
        PropellerSDK.setNotificationToken(regId);
      }

      // True means a request was made or a token was passed on, not that GCM accepted it.
      success = true;
    }

    return success;
  }

  /**
   * Unregister your application with the Google Cloud Messaging Service
   * and clear the notification token in the Propeller SDK.
   * 
   * @param context calling application context <b>required</b>
   * @return <code>true</code> if and only if successful
   */
  public static boolean unregister(Context context) {

    boolean success = false;

    if (context == null) {
      PropellerSDKUtil.log(LogLevel.WARN, "Undefined calling context");
    } else if (!sInitialized) {
      PropellerSDKUtil.log(LogLevel.WARN, "Propeller SDK GCM library has not been initialized");
    } else {
      GCMRegistrar.unregister(context);
      // The token is cleared right after the unregister call, without waiting for GCM to confirm.
      PropellerSDK.setNotificationToken(null);
      
      success = true;
    }
    
    return success;
  }
}
