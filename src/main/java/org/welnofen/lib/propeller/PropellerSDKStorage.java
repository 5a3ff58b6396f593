/*
 * Persists SDK state in one private SharedPreferences file, reached through the application
 * context. Strings are stored as they are, while bundles go through a map into JSON text and back.
 * A null value removes its key rather than storing null. Each writer commits at once and returns
 * whether the write succeeded, and readers give null, an empty Bundle or 0 when nothing usable is
 * stored.
 */
package org.welnofen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK keeps across restarts, in the application's private preferences. Bundles are kept
 * as JSON.
 */
final class PropellerSDKStorage {

    /**
     * The name of the preferences file; changing it makes every previously stored value
     * unreachable.
     */
    private static final String PREFERENCES_NAME = "PropellerSDKStorage";

    private static final String KEY_USER_DETAILS = "userDetails";

    private static final String KEY_DYNAMIC_DATA = "dynamicData";

    private static final String KEY_TOURNAMENT_INFO = "tournamentInfo";

    private static final String KEY_LAST_MATCH_RESULT = "lastMatchResult";

    private static final String KEY_SOCIAL_LOGIN = "socialLogin";

    private static final String KEY_CACHED_IMAGES = "cachedImages";

    /**
     * Cooldown entries are namespaced per caller key, so key "x" is stored as "cooldown.x".
     */
    private static final String KEY_COOLDOWN_PREFIX = "cooldown.";

    private static final String KEY_APPLICATION_VERSION = "applicationVersion";

    private PropellerSDKStorage() {
        // Throws so that even a reflective instantiation fails; every member shown is static.
        throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
    }

    private static SharedPreferences preferences(final Context context) {
        // Using the application context means every caller shares the same file, whatever context
        // it passes.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
            Context.MODE_PRIVATE);
    }

    private static boolean storeString(final Context context, final String key,
        final String value) {
        final SharedPreferences.Editor editor = preferences(context).edit();
        // A null value removes the key, so a later loadString returns null instead of a stale
        // value.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // commit() writes synchronously on the calling thread and reports success, which every
        // store method passes back.
        return editor.commit();
    }

    private static String loadString(final Context context, final String key) {
        return preferences(context).getString(key, null);
    }

    /**
     * A bundle that is not stored, or that cannot be read, loads as null.
     */
    private static Bundle loadBundle(final Context context, final String key) {
        final JSONObject json = JSONHelper.parseJSONObject(loadString(context, key));
        // A null parse result is reported to callers as a missing bundle.
        if (json == null) {
            return null;
        }
        try {
            return PropellerSDKUtil.toBundle(JSONHelper.toMap(json));
        } catch (final JSONException e) {
            // A JSON object that cannot be converted is logged and treated as absent, not
            // rethrown.
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                "Problem reading stored " + key);
            return null;
        }
    }

    private static boolean storeBundle(final Context context, final String key,
        final Bundle bundle) {
        if (bundle == null) {
            // Storing a null bundle clears the key.
            return storeString(context, key, null);
        }
        try {
            return storeString(context, key,
                JSONHelper.toJSONObject(PropellerSDKUtil.toMap(bundle)).toString());
        } catch (final JSONException e) {
            // A bundle that cannot be turned into JSON leaves the old stored value in place and
            // reports false.
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                "Problem storing " + key);
            return false;
        }
    }

    private static Bundle loadBundleOrEmpty(final Context context, final String key) {
        final Bundle bundle = loadBundle(context, key);
        // User details, dynamic data and cached images load through here, so callers of those get
        // an empty Bundle, never null.
        return bundle != null ? bundle : new Bundle();
    }

    static Bundle loadUserDetails(final Context context) {
        return loadBundleOrEmpty(context, KEY_USER_DETAILS);
    }

    static boolean storeUserDetails(final Context context, final Bundle userDetails) {
        return storeBundle(context, KEY_USER_DETAILS, userDetails);
    }

    static Bundle loadDynamicData(final Context context) {
        return loadBundleOrEmpty(context, KEY_DYNAMIC_DATA);
    }

    static boolean storeDynamicData(final Context context, final Bundle dynamicData) {
        return storeBundle(context, KEY_DYNAMIC_DATA, dynamicData);
    }

    static String loadTournamentInfoData(final Context context) {
        return loadString(context, KEY_TOURNAMENT_INFO);
    }

    static boolean storeTournamentInfoData(final Context context, final String data) {
        return storeString(context, KEY_TOURNAMENT_INFO, data);
    }

    static Bundle loadLastMatchResultData(final Context context) {
        // Unlike the other bundles, this one can load as null, which lets a caller tell that no
        // match result is stored.
        return loadBundle(context, KEY_LAST_MATCH_RESULT);
    }

    static boolean storeLastMatchResultData(final Context context, final Bundle matchResult) {
        return storeBundle(context, KEY_LAST_MATCH_RESULT, matchResult);
    }

    static String loadSocialLoginData(final Context context) {
        return loadString(context, KEY_SOCIAL_LOGIN);
    }

    static boolean storeSocialLoginData(final Context context, final String data) {
        return storeString(context, KEY_SOCIAL_LOGIN, data);
    }

    static Bundle loadCachedImageData(final Context context) {
        return loadBundleOrEmpty(context, KEY_CACHED_IMAGES);
    }

    static boolean storeCachedImageData(final Context context, final Bundle data) {
        return storeBundle(context, KEY_CACHED_IMAGES, data);
    }

    static long loadCooldownData(final Context context, final String key) {
        // An unset cooldown reads as 0.
        return preferences(context).getLong(KEY_COOLDOWN_PREFIX + key, 0L);
    }

    static boolean storeCooldownData(final Context context, final String key,
        final long endDate) {
        // Stored as a plain long, outside the JSON path; commit() reports whether it was written.
        return preferences(context).edit().putLong(KEY_COOLDOWN_PREFIX + key, endDate)
            .commit();
    }

    /**
     * Keeps the version of the application that last started the SDK.
     */
    static boolean storeApplicationData(final Activity activity) {
        String version = null;
        try {
            final PackageInfo info = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(), 0);
            version = info.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                "Unable to read the application version");
        }
        // When the package lookup fails, or versionName is null, the null version removes the
        // stored one.
        return storeString(activity, KEY_APPLICATION_VERSION, version);
    }
}
