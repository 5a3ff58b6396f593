/*
 * Base class the game extends and hands to launch. The three abstract outcome methods must be
 * implemented. The social methods return false by default, meaning the game does not take the
 * request. The lifecycle hooks are empty by default, so a game overrides only the ones it needs.
 */
package org.welnofen.lib.propeller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * Implemented by the game and handed to launch: the SDK screen's outcome, the social requests
 * (answer true when the game takes one) and the SDK screen's lifecycle.
 */
public abstract class PropellerSDKListener {

    public abstract void sdkCompletedWithExit();

    public abstract void sdkCompletedWithMatch(Map<String, Object> match);

    public abstract void sdkFailed(String message, Map<String, Object> result);

    /**
     * Return true only when the game takes the login request.
     */
    public boolean sdkSocialLogin(final Context context, final boolean allowCache) {
        return false;
    }

    public boolean sdkSocialInvite(final Context context, final Map<String, Object> invite) {
        return false;
    }

    public boolean sdkSocialShare(final Context context, final Map<String, Object> share) {
        return false;
    }

    /**
     * Each lifecycle hook receives the SDK screen as its context argument; the default does
     * nothing.
     */
    public void sdkOnCreate(final Context activity, final Bundle savedInstanceState) {
    }

    public void sdkOnRestart(final Context activity) {
    }

    public void sdkOnStart(final Context activity) {
    }

    public void sdkOnRestoreInstanceState(final Context activity, final Bundle savedInstanceState) {
    }

    public void sdkOnActivityResult(final Context activity, final int requestCode,
        final int resultCode, final Intent intent) {
    }

    public void sdkOnResume(final Context activity) {
    }

    public void sdkOnPause(final Context activity) {
    }

    public void sdkOnSaveInstanceState(final Context activity, final Bundle outState) {
    }

    public void sdkOnStop(final Context activity) {
    }

    public void sdkOnDestroy(final Context activity) {
    }
}
