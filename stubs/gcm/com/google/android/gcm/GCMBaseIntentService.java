/*
 * Stand-in for the Google Cloud Messaging client library's GCMBaseIntentService, which is not
 * served here. It is a small working replacement, compiled with the main code, with only the
 * members that the SDK uses: an IntentService that dispatches the intents GCMRegistrar (or a
 * push message) starts it with to onRegistered, onUnregistered, onMessage and onError.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

  protected GCMBaseIntentService() {
    super("GCMIntentService");
  }

  /** Called with the registration id when the app is registered. */
  protected abstract void onRegistered(Context context, String registrationId);

  /** Called with the old registration id when the app is unregistered. */
  protected abstract void onUnregistered(Context context, String registrationId);

  /** Called with the push message's intent; its extras are the message's data. */
  protected abstract void onMessage(Context context, Intent intent);

  /** Called with the error id when a registration change fails. */
  protected abstract void onError(Context context, String errorId);

  @Override
  protected final void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final Context context = getApplicationContext();
    final String action = intent.getAction();
    if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
      final String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
      final String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
      // Every error goes to onError here, while the real library retries SERVICE_NOT_AVAILABLE
      // with backoff instead.
      if (error != null) {
        onError(context, error);
      } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
        onUnregistered(context, regId);
      } else if (regId != null) {
        onRegistered(context, regId);
      } else {
        Log.w(GCMRegistrar.TAG, "Registration intent without a registration id");
      }
    } else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
      onMessage(context, intent);
    } else {
      Log.w(GCMRegistrar.TAG, "Unknown intent action: " + action);
    }
  }
}
