/*
 * Stand-in for the Google Cloud Messaging client library's GCMRegistrar, which is not served
 * here. It is a small working replacement, compiled with the main code, with only the members
 * that the SDK calls. It does locally what the push service would do: register issues a
 * registration id, keeps it on the device (shared preferences) and delivers it to the app's
 * intent service (the service declared in the manifest that extends GCMBaseIntentService);
 * unregister clears it and tells that service. A real app replaces this file with the real
 * library.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

  static final String TAG = "GCMRegistrar";

  /** Action of the intents that carry a registration change to the app's intent service. */
  static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK =
      "com.google.android.c2dm.intent.REGISTRATION";
  /** Action of the intents that carry a push message to the app's intent service. */
  static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
  static final String EXTRA_REGISTRATION_ID = "registration_id";
  static final String EXTRA_UNREGISTERED = "unregistered";
  static final String EXTRA_ERROR = "error";

  /** The permission an app asks for to receive push messages. */
  static final String PERMISSION_GCM_RECEIVE = "com.google.android.c2dm.permission.RECEIVE";

  private static final String PREFERENCES = "com.google.android.gcm";
  private static final String PROPERTY_REG_ID = "regId";

  private GCMRegistrar() {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws UnsupportedOperationException when the device cannot take part in GCM (API level
   * below 8, the first that GCM supports).
   */
  public static void checkDevice(Context context) {
    // Only the API level is checked here, while the real library also throws when the Google
    // Services Framework package is not installed.
    if (Build.VERSION.SDK_INT < 8) {
      throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
          + Build.VERSION.SDK_INT + ")");
    }
  }

  /**
   * Throws IllegalStateException when the app's manifest, as the PackageManager reports it,
   * lacks what GCM needs: the permission PACKAGE.permission.C2D_MESSAGE defined, the permissions
   * com.google.android.c2dm.permission.RECEIVE and PACKAGE.permission.C2D_MESSAGE asked for, and
   * a service that extends GCMBaseIntentService.
   */
  public static void checkManifest(Context context) {
    final String packageName = context.getPackageName();
    final PackageManager packageManager = context.getPackageManager();
    final String permissionName = packageName + ".permission.C2D_MESSAGE";
    try {
      packageManager.getPermissionInfo(permissionName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException("Application does not define permission " + permissionName);
    }
    final PackageInfo packageInfo;
    try {
      packageInfo = packageManager.getPackageInfo(packageName,
          PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException("Could not get package info for " + packageName, e);
    }
    final String[] requested = packageInfo.requestedPermissions == null ? new String[0]
        : packageInfo.requestedPermissions;
    for (String permission : new String[] { PERMISSION_GCM_RECEIVE, permissionName }) {
      boolean found = false;
      for (String item : requested) {
        found |= permission.equals(item);
      }
      if (!found) {
        throw new IllegalStateException("Application does not use permission " + permission);
      }
    }
    if (findIntentService(context, packageInfo) == null) {
      throw new IllegalStateException("No service extending "
          + GCMBaseIntentService.class.getName() + " declared in the manifest of " + packageName);
    }
  }

  /** The cached registration id, or "" when there is none. */
  public static String getRegistrationId(Context context) {
    return getPreferences(context).getString(PROPERTY_REG_ID, "");
  }

  /**
   * Registers the app for the given senders: the id cached on the device is kept, otherwise a
   * new one is issued and cached; either way it is delivered to the app's intent service.
   */
  public static void register(Context context, String... senderIds) {
    if (senderIds == null || senderIds.length == 0) {
      throw new IllegalArgumentException("No sender id provided");
    }
    for (String senderId : senderIds) {
      if (TextUtils.isEmpty(senderId)) {
        throw new IllegalArgumentException("Invalid sender id: " + senderId);
      }
    }
    String regId = getRegistrationId(context);
    if (regId.length() == 0) {
      // The id is made on the device here, while the real library gets it from the GCM servers
      // asynchronously.
      regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
      getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }
    final Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
    intent.putExtra(EXTRA_REGISTRATION_ID, regId);
    deliver(context, intent);
  }

  /**
   * Clears the cached registration id and tells the app's intent service which id it was.
   * Nothing is told when no id was cached.
   */
  public static void unregister(Context context) {
    final String regId = getRegistrationId(context);
    // The id is cleared at once here, while the real library clears it only when the GCM servers'
    // answer to the unregistration arrives.
    getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
    if (regId.length() > 0) {
      final Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
      intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
      intent.putExtra(EXTRA_REGISTRATION_ID, regId);
      deliver(context, intent);
    }
  }

  /** Starts the app's intent service with the intent, as the push service would. */
  private static void deliver(Context context, Intent intent) {
    ServiceInfo service = null;
    try {
      service = findIntentService(context, context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES));
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG, "Could not get package info", e);
    }
    if (service == null) {
      Log.w(TAG, "No GCM intent service to deliver " + intent.getExtras() + " to");
      return;
    }
    intent.setComponent(new ComponentName(context.getPackageName(), service.name));
    context.startService(intent);
  }

  /** The first declared service whose class extends GCMBaseIntentService, or null. */
  private static ServiceInfo findIntentService(Context context, PackageInfo packageInfo) {
    if (packageInfo.services != null) {
      for (ServiceInfo service : packageInfo.services) {
        try {
          final Class<?> clazz = Class.forName(service.name, false, context.getClassLoader());
          if (GCMBaseIntentService.class.isAssignableFrom(clazz)) {
            return service;
          }
        } catch (ClassNotFoundException e) {
          Log.w(TAG, "Service class not found: " + service.name);
        }
      }
    }
    return null;
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFERENCES,
        Context.MODE_PRIVATE);
  }
}
