package org.welnofen.lib.propeller;

/**
 * The server environments. Each gives the default server URLs and the analytics id; the debug
 * environment takes its URLs from setDebugEnvironment.
 */
public enum PropellerSDKEnvironment {
    PRODUCTION("production", "psdk-production",
        "https://sdk.acmeplay.example/launch", "https://api.acmeplay.example/v1",
        "https://tournament.acmeplay.example/v1", "https://challenge.acmeplay.example/v1",
        "https://cdn.acmeplay.example/sdk", "https://transaction.acmeplay.example/v1"),
    SANDBOX("sandbox", "psdk-sandbox",
        "https://sdk-sandbox.acmeplay.example/launch", "https://api-sandbox.acmeplay.example/v1",
        "https://tournament-sandbox.acmeplay.example/v1", "https://challenge-sandbox.acmeplay.example/v1",
        "https://cdn-sandbox.acmeplay.example/sdk", "https://transaction-sandbox.acmeplay.example/v1"),
    /**
     * DEBUG has no URLs or analytics id until setDebugEnvironment sets them.
     */
    DEBUG("debug", null, null, null, null, null, null, null);

    private final String mValue;

    private String mAnalyticsId;

    /**
     * Not final, because setDebugEnvironment replaces DEBUG's URLs.
     */
    private String[] mUrls;

    PropellerSDKEnvironment(final String value, final String analyticsId,
        final String... urls) {
        mValue = value;
        mAnalyticsId = analyticsId;
        mUrls = urls;
    }

    public String value() {
        return mValue;
    }

    public String analyticsId() {
        return mAnalyticsId;
    }

    /**
     * The environment's URL for a server URL of the dynamic data, in the order of
     * setDebugEnvironment's parameters.
     */
    String url(final int index) {
        // The index runs from 0 to 5, matching the Integer defaults in PropellerSDKDynamicData.
        return mUrls[index];
    }

    static void setDebugEnvironment(final String onlineSdkUrl,
        final String welnofenApiUrl, final String tournamentApiUrl,
        final String challengeApiUrl, final String cdnApiUrl,
        final String transactionApiUrl, final String analyticsId) {
        // The order must match those indexes: online SDK, Welnofen API, tournament, challenge,
        // CDN, transaction.
        DEBUG.mUrls = new String[] { onlineSdkUrl, welnofenApiUrl, tournamentApiUrl,
            challengeApiUrl, cdnApiUrl, transactionApiUrl };
        DEBUG.mAnalyticsId = analyticsId;
    }
}
