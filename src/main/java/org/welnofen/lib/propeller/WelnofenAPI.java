/*
 * Builds GET and POST requests to server addresses read from the stored dynamic data and turns
 * each answer into a single call on a caller's callback. One instance, set by init, holds the game
 * id and secret that newParams adds to every request except the CDN one. Every public request goes
 * through send, which resolves the server URL, makes a fresh client and attaches the callback
 * built by newAsyncCallback. That callback sorts the answer and, for requests given a cooldown,
 * starts it only after a result was handed over. init must run before instance() is used, because
 * until then instance() returns null.
 */
package org.welnofen.lib.propeller;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The requests to the game's servers: user info (Welnofen API), challenge counts (challenge
 * API), tournament info (tournament API) and dynamic data (Welnofen API, falling back to the CDN).
 * Each request runs off the UI thread and answers on it through a RequestCallback. Tournament info
 * and dynamic data are not sent while their cooldown is active, and a completed request starts it.
 */
public final class WelnofenAPI {

    /**
     * The field names of the servers' JSON answers.
     */
    public enum DataField {
        /**
         * Each constant holds the exact JSON key, returned by value(), that the answer-handling
         * code and callers look up in response maps.
         */
        RESULT("result"),
        ERROR("error"),
        USER("user"),
        ID("id"),
        PLAYER_TOKEN("playerToken"),
        ANALYTICS_ID("analyticsId"),
        USER_TYPE("type"),
        CREATED_AT("createdAt"),
        DAYS_SINCE_CREATED("daysSinceCreated"),
        COUNTRY_CODE("country"),
        TESTING_GROUP("testingGroup"),
        ANALYTICS_DIVISOR("analyticsDivisor"),
        COUNT("count"),
        COUNTRIES("countries"),
        NAME("name"),
        CAMPAIGN_NAME("campaignName"),
        SPONSOR_NAME("sponsorName"),
        START_DATE("startDate"),
        END_DATE("endDate"),
        SDK_LOGO("sdkLogo"),
        NOTIFICATIONS("notifications"),
        CHECKSUM("checksum"),
        DATA("data");

        private final String mValue;

        DataField(final String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    /**
     * Exactly one method is called for each request, on the main thread: onCompleted with the
     * answer when the server gave a result, onError with the answer when it reported an error,
     * onFailed with the HTTP response for any other answer that is not a success, and
     * onNonRecoverableError when no answer came or it could not be read.
     */
    public abstract static class RequestCallback {

        /**
         * The default bodies only log. Subclasses override the methods they care about, and any
         * RuntimeException they throw is caught and logged by the request's callback.
         */
        public void onCompleted(final Map<String, Object> responseData) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                "Welnofen API request completed");
        }

        public void onError(final Map<String, Object> responseData) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                "Welnofen API request error: "
                    + (responseData != null ? responseData.get(DataField.ERROR.value()) : null));
        }

        public void onNonRecoverableError(final Exception e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                "Welnofen API request failed without an answer");
        }

        public void onFailed(final HttpResponse httpResponse) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                "Welnofen API request failed with status "
                    + (httpResponse != null ? httpResponse.getStatus() : 0));
        }
    }

    private static final String PARAM_GAME_ID = "gameId";

    private static final String PARAM_GAME_SECRET = "gameSecret";

    private static final String PARAM_DEVICE_ID = "deviceId";

    private static final String PARAM_TOKEN = "token";

    private static final String PARAM_VERSION = "version";

    private static final String PARAM_PLAYER_TOKEN = "playerToken";

    private static final String PARAM_TOURNAMENT_IDS = "tournamentIds";

    private static final String PARAM_CHECKSUM = "checksum";

    /**
     * Replaced on each init call; it stays null until the first one.
     */
    private static WelnofenAPI sInstance;

    private final String mGameId;

    private final String mGameSecret;

    private WelnofenAPI(final String gameId, final String gameSecret) {
        super();
        mGameId = gameId;
        mGameSecret = gameSecret;
    }

    public static void init(final String gameId, final String gameSecret) {
        // Calling init again swaps the instance, so later calls to instance() use the new id and
        // secret.
        sInstance = new WelnofenAPI(gameId, gameSecret);
    }

    public static WelnofenAPI instance() {
        return sInstance;
    }

    /**
     * Asks for the user of this device, registering the notification token with it.
     */
    public boolean requestUserInfo(final Context context, final String deviceId,
        final String token, final String version, final RequestCallback callback) {
        final ParameterMap params = newParams();
        // put drops null values, so a missing token or version leaves the parameter out rather
        // than sending an empty value.
        put(params, PARAM_DEVICE_ID, deviceId);
        put(params, PARAM_TOKEN, token);
        put(params, PARAM_VERSION, version);
        // This is the only POST request; the rest use GET. No cooldown is passed, so user info can
        // be requested at any time.
        return send(context, PropellerSDKDynamicData.WELNOFEN_API_URL, "/user", true,
            params, null, callback);
    }

    /**
     * Asks for the players' challenge counts in the given tournaments.
     */
    public boolean requestChallengeCounts(final Context context,
        final List<String> tournaments, final RequestCallback callback) {
        // With no tournaments nothing is sent and false is returned, and the callback is never
        // called.
        if ((tournaments == null) || tournaments.isEmpty()) {
            return false;
        }
        final ParameterMap params = newParams();
        // Ids are joined with commas: ["a", "b"] is sent as "a,b".
        put(params, PARAM_TOURNAMENT_IDS, TextUtils.join(",", tournaments));
        // The token comes from the stored user details; if none is stored, the parameter is left
        // out.
        put(params, PARAM_PLAYER_TOKEN, getPlayerToken(context));
        return send(context, PropellerSDKDynamicData.CHALLENGE_API_URL, "/counts", false,
            params, null, callback);
    }

    /**
     * Sends nothing and returns false while the tournament info cooldown is active.
     */
    public boolean requestTournamentInfo(final Context context,
        final RequestCallback callback) {
        final PropellerSDKDynamicData cooldown = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO;
        // The cooldown is looked up by its key; while it runs, the callback is not called at all.
        if (PropellerSDKCooldownManager.instance().isActive(cooldown.key())) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                "Tournament info request in cooldown");
            return false;
        }
        // Only the game id and secret are sent.
        return send(context, PropellerSDKDynamicData.TOURNAMENT_API_URL, "/info", false,
            newParams(), cooldown, callback);
    }

    /**
     * Sends nothing and returns false while the dynamic data cooldown is active. The checksum of
     * the stored data (if any) lets the server leave the data out when nothing changed.
     */
    public boolean requestDynamicData(final Context context, final String checksum,
        final RequestCallback callback) {
        final PropellerSDKDynamicData cooldown = PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA;
        if (PropellerSDKCooldownManager.instance().isActive(cooldown.key())) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                "Dynamic data request in cooldown");
            return false;
        }
        final ParameterMap params = newParams();
        // A null checksum is left out, so the server sees no stored data to compare against.
        put(params, PARAM_CHECKSUM, checksum);
        return send(context, PropellerSDKDynamicData.WELNOFEN_API_URL, "/dynamicdata", false,
            params, cooldown, callback);
    }

    /**
     * The game's dynamic data file on the CDN, asked for when the Welnofen API could not answer.
     * It always holds the whole data.
     */
    public boolean requestDynamicDataFallback(final Context context, final String checksum,
        final RequestCallback callback) {
        // The game id is escaped into one path segment and no query parameters are sent. This path
        // passes the same cooldown as requestDynamicData but does not check it first, so a
        // successful fallback also starts the cooldown for the main request.
        return send(context, PropellerSDKDynamicData.CDN_API_URL, "/" + Uri.encode(mGameId)
            + "/dynamicdata.json", false, null,
            PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA, callback);
    }

    private ParameterMap newParams() {
        // Every request built here starts with the game id and secret, and either is left out if
        // null.
        final ParameterMap params = new ParameterMap();
        put(params, PARAM_GAME_ID, mGameId);
        put(params, PARAM_GAME_SECRET, mGameSecret);
        return params;
    }

    private static void put(final ParameterMap params, final String key, final String value) {
        if (value != null) {
            params.add(key, value);
        }
    }

    private static String getPlayerToken(final Context context) {
        final Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        return userDetails != null ? userDetails.getString(PropellerSDKUserDetail.TOKEN
            .value()) : null;
    }

    private boolean send(final Context context, final PropellerSDKDynamicData server,
        final String path, final boolean post, final ParameterMap params,
        final PropellerSDKDynamicData cooldown, final RequestCallback callback) {
        // A false return means nothing was sent and no callback will come; true means only that
        // the request was started.
        if ((context == null) || (callback == null)) {
            return false;
        }
        // The server's address is read from the stored dynamic data for this context and must be a
        // string.
        final String url = (String) server.value(context);
        if (TextUtils.isEmpty(url)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                "Missing server URL " + server.key());
            return false;
        }
        // The URL is split so that its path is kept: a server whose URL path is "/v2" is sent
        // "/v2/user" for user info.
        final Uri uri = Uri.parse(url);
        // Each request gets its own client bound to the server's scheme and authority.
        final AsyncHttpClient client = PropellerSDKUtil.getHttpClient(PropellerSDKUtil
            .getBaseUrl(uri));
        final String fullPath = PropellerSDKUtil.getUrlPath(uri) + path;
        // The callback runs later on the main thread, so it keeps the application context rather
        // than the caller's.
        final AsyncCallback asyncCallback = newAsyncCallback(context.getApplicationContext(),
            cooldown, callback);
        if (post) {
            client.post(fullPath, params, asyncCallback);
        } else {
            client.get(fullPath, params, asyncCallback);
        }
        return true;
    }

    private static AsyncCallback newAsyncCallback(final Context context,
        final PropellerSDKDynamicData cooldown, final RequestCallback callback) {
        return new AsyncCallback() {
            @Override
            public void onComplete(final HttpResponse httpResponse) {
                final int status = httpResponse.getStatus();
                // The body is read as text and parsed; when it gives no JSON object, responseData
                // stays null.
                final JSONObject json = JSONHelper.parseJSONObject(httpResponse
                    .getBodyAsString());
                Map<String, Object> responseData = null;
                if (json != null) {
                    // A conversion failure is treated like an unreadable body.
                    try {
                        responseData = JSONHelper.toMap(json);
                    } catch (final JSONException e) {
                        responseData = null;
                    }
                }
                try {
                    // The checks run in order, so an error key wins over the status. A 500 with an
                    // error field goes to onError, a 404 with a plain body to onFailed, and a 200
                    // without a result to onNonRecoverableError.
                    if ((responseData != null)
                        && responseData.containsKey(DataField.ERROR.value())) {
                        callback.onError(responseData);
                    } else if ((status < 200) || (status >= 300)) {
                        callback.onFailed(httpResponse);
                    } else if ((responseData == null)
                        || !responseData.containsKey(DataField.RESULT.value())) {
                        callback.onNonRecoverableError(new JSONException(
                            "Missing or invalid result in answer from " + httpResponse.getUrl()));
                    } else {
                        // The cooldown starts only after onCompleted returns; if it throws, the
                        // catch below skips the cooldown, so the next request is not held back.
                        callback.onCompleted(responseData);
                        if (cooldown != null) {
                            // The stored period is in seconds: a value of 600 starts a cooldown of
                            // 600000 milliseconds.
                            final long period = ((Long) cooldown.value(context)).longValue();
                            PropellerSDKCooldownManager.instance().start(context,
                                cooldown.key(), period * 1000L);
                        }
                    }
                } catch (final RuntimeException e) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e,
                        "Problem handling the answer from " + httpResponse.getUrl());
                }
            }

            @Override
            public void onError(final Exception e) {
                try {
                    // This runs when no answer came at all; the exception comes from the HTTP
                    // client, such as the IOException it makes when there was no response.
                    callback.onNonRecoverableError(e);
                } catch (final RuntimeException handlerException) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, handlerException,
                        "Problem handling a request failure");
                }
            }
        };
    }
}
