package org.welnofen.lib.propeller;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Values the server can change at run time. The server sends each as a JSON object {"value": ...}
 * under the key; without a stored one the environment's URL or the built-in default applies.
 */
public enum PropellerSDKDynamicData {
    ONLINE_SDK_URL("onlineSdkUrl", Integer.valueOf(0)),
    WELNOFEN_API_URL("welnofenApiUrl", Integer.valueOf(1)),
    TOURNAMENT_API_URL("tournamentApiUrl", Integer.valueOf(2)),
    CHALLENGE_API_URL("challengeApiUrl", Integer.valueOf(3)),
    CDN_API_URL("cdnApiUrl", Integer.valueOf(4)),
    TRANSACTION_API_URL("transactionApiUrl", Integer.valueOf(5)),
    COOLDOWN_SYNC_TOURNAMENT_INFO("cooldownSyncTournamentInfo", Long.valueOf(300L)),
    COOLDOWN_REQUEST_DYNAMIC_DATA("cooldownRequestDynamicData", Long.valueOf(600L)),
    ANALYTICS_SAMPLING_FACTOR("analyticsSamplingFactor", Long.valueOf(1L)),
    TIMEOUT_LOADING_SCREEN("timeoutLoadingScreen", Long.valueOf(30L)),
    LANDSCAPE_LOADING_SCREEN("landscapeLoadingScreen", ""),
    PORTRAIT_LOADING_SCREEN("portraitLoadingScreen", "");

    private final String mKey;

    /**
     * A Long or String default, or for a server URL the Integer index of the environment's URL.
     */
    private final Object mDefault;

    PropellerSDKDynamicData(final String key, final Object defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public String key() {
        return mKey;
    }

    public Object value(final Context context) {
        // Each entry is stored as the JSON text of {"value": ...} under its key.
        final Bundle dynamicData = PropellerSDKStorage.loadDynamicData(context);
        final JSONObject stored = JSONHelper.parseJSONObject(dynamicData.getString(mKey));
        // A missing entry, text that fails to parse, or a JSON null value falls through to the
        // default.
        if ((stored != null) && !stored.isNull("value")) {
            if (mDefault instanceof Long) {
                // Long.MIN_VALUE marks a value that is not a number. For example, {"value":"abc"}
                // for COOLDOWN_REQUEST_DYNAMIC_DATA gives the default 600, while {"value":"120"}
                // gives 120.
                final long value = stored.optLong("value", Long.MIN_VALUE);
                if (value != Long.MIN_VALUE) {
                    return Long.valueOf(value);
                }
            } else {
                // Any other stored value is returned as a string, server URLs included.
                return stored.optString("value");
            }
        }
        if (mDefault instanceof Integer) {
            PropellerSDKEnvironment environment = PropellerSDK.getEnvironment();
            // When no environment is set, the production URLs apply.
            if (environment == null) {
                environment = PropellerSDKEnvironment.PRODUCTION;
            }
            return environment.url(((Integer) mDefault).intValue());
        }
        return mDefault;
    }
}
