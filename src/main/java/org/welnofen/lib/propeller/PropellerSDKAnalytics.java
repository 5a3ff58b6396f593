/*
 * Builds analytics events as JSON objects and posts them in batches to the "/analytics" path of
 * the API URL from dynamic data, with shared preferences as the on-device cache. init must run
 * first, because instance() returns what it created and its fields go out as fixed parameters of
 * every post. send takes the cached events out of storage, adds the new event and posts them all.
 * Failure or rejection hands the batch to cacheEvents, which appends it to storage and trims to
 * the newest 100. cache only appends, so its events wait for the next send.
 */
package org.welnofen.lib.propeller;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics events, posted to the Welnofen API. An event that cannot go out now is cached on the
 * device and goes out with the next send; so do the events of a send that failed.
 */
public final class PropellerSDKAnalytics {

    /**
     * Names of the optional event fields; value() is the JSON key each one is written under.
     */
    public enum Property {
        APP_RUN_TYPE("appRunType"),
        TOURNAMENT_ID("tournamentId"),
        MATCH_ID("matchId");

        private final String mValue;

        Property(final String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    private static final String PREFERENCES_NAME = "PropellerSDKAnalytics";

    private static final String KEY_EVENTS = "events";

    /**
     * The most events kept in the cache; the oldest go first.
     */
    private static final int MAX_CACHED_EVENTS = 100;

    /**
     * Replaced on every init and null before the first one.
     */
    private static PropellerSDKAnalytics sInstance;

    private final String mGameId;

    private final String mAnalyticsKey;

    private final String mOSType;

    private final String mOSVersion;

    private final String mPlatform;

    private final String mLauncherVersion;

    private final String mBuildNumber;

    private PropellerSDKAnalytics(final String gameId, final String analyticsKey,
        final String osType, final String osVersion, final String platform,
        final String launcherVersion, final String buildNumber) {
        super();
        mGameId = gameId;
        mAnalyticsKey = analyticsKey;
        mOSType = osType;
        mOSVersion = osVersion;
        mPlatform = platform;
        mLauncherVersion = launcherVersion;
        mBuildNumber = buildNumber;
    }

    public static void init(final String gameId, final String analyticsKey,
        final String osType, final String osVersion, final String platform,
        final String launcherVersion, final String buildNumber) {
        sInstance = new PropellerSDKAnalytics(gameId, analyticsKey, osType, osVersion,
            platform, launcherVersion, buildNumber);
    }

    public static PropellerSDKAnalytics instance() {
        return sInstance;
    }

    /**
     * Posts the event together with every cached one. When they do not reach the server they are
     * cached again.
     */
    public void send(final Context context, final String name,
        final Map<Property, Object> properties) {
        // The asynchronous callback and the preferences use only the application context, not the
        // caller's.
        final Context appContext = context.getApplicationContext();
        final JSONArray events;
        // Reading the cache, adding the event and emptying storage happen under one class lock,
        // which cacheEvents also takes. A concurrent send therefore cannot post the same cached
        // events twice or drop events appended in between.
        synchronized (PropellerSDKAnalytics.class) {
            events = loadEvents(appContext);
            events.put(newEvent(appContext, name, properties));
            storeEvents(appContext, new JSONArray());
        }
        final String url = (String) PropellerSDKDynamicData.WELNOFEN_API_URL.value(appContext);
        // Without an API URL nothing is posted; the whole batch, new event included, goes back
        // into the cache.
        if (TextUtils.isEmpty(url)) {
            cacheEvents(appContext, events);
            return;
        }
        final Uri uri = Uri.parse(url);
        final AsyncHttpClient client = PropellerSDKUtil.getHttpClient(PropellerSDKUtil
            .getBaseUrl(uri));
        final ParameterMap params = new ParameterMap();
        // put leaves out any fixed field that is null instead of sending an empty parameter.
        put(params, "gameId", mGameId);
        put(params, "key", mAnalyticsKey);
        put(params, "osType", mOSType);
        put(params, "osVersion", mOSVersion);
        put(params, "platform", mPlatform);
        put(params, "launcherVersion", mLauncherVersion);
        put(params, "buildNumber", mBuildNumber);
        // The whole batch travels as one form parameter holding the JSON array text, e.g.
        // [{"name":"start","time":1700000000000}].
        params.add(KEY_EVENTS, events.toString());
        client.post(PropellerSDKUtil.getUrlPath(uri) + "/analytics", params,
            new AsyncCallback() {
                @Override
                public void onComplete(final HttpResponse httpResponse) {
                    final JSONObject json = JSONHelper.parseJSONObject(httpResponse
                        .getBodyAsString());
                    final int status = httpResponse.getStatus();
                    // Success needs all of a 2xx status, a body that parses as a JSON object and
                    // no error field. For example, status 200 with {"error":"bad key"} recaches
                    // the batch, and the events keep their original time field.
                    if ((status < 200) || (status >= 300) || (json == null)
                        || json.has(WelnofenAPI.DataField.ERROR.value())) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                            "Analytics not accepted (status " + status + "), cached");
                        cacheEvents(appContext, events);
                    }
                }

                @Override
                public void onError(final Exception e) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                        "Analytics not sent, cached");
                    // A request that never completed also recaches the batch, so network failures
                    // lose nothing beyond the 100-event limit.
                    cacheEvents(appContext, events);
                }
            });
    }

    /**
     * Keeps the event on the device until the next send.
     */
    public void cache(final Context context, final String name,
        final Map<Property, Object> properties) {
        final Context appContext = context.getApplicationContext();
        final JSONArray events = new JSONArray();
        events.put(newEvent(appContext, name, properties));
        cacheEvents(appContext, events);
    }

    /**
     * Each event has its name and the time in milliseconds since the epoch. It also gets
     * analyticsId and userId from the stored user details when present. putOpt skips null values,
     * so missing details leave those fields out. On JSONException the event is still returned with
     * whatever fields were set before the failure.
     */
    private static JSONObject newEvent(final Context context, final String name,
        final Map<Property, Object> properties) {
        final JSONObject event = new JSONObject();
        try {
            event.put("name", name);
            event.put("time", System.currentTimeMillis());
            final Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
            if (userDetails != null) {
                event.putOpt("analyticsId", userDetails
                    .getString(PropellerSDKUserDetail.ANALYTICS_ID.value()));
                event.putOpt("userId", userDetails.getString(PropellerSDKUserDetail.ID
                    .value()));
            }
            if (properties != null) {
                for (final Map.Entry<Property, Object> entry : properties.entrySet()) {
                    // JSONObject.wrap turns maps, collections and arrays into JSON types, so
                    // property values need not be JSON already.
                    event.putOpt(entry.getKey().value(), JSONObject.wrap(entry.getValue()));
                }
            }
        } catch (final JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                "Problem building the analytics event " + name);
        }
        return event;
    }

    /**
     * New events go after the stored ones, and only the last MAX_CACHED_EVENTS are kept. Example:
     * 95 cached plus 10 new gives 105, so the copy starts at index 5 and the five oldest are
     * dropped.
     */
    private static void cacheEvents(final Context context, final JSONArray events) {
        synchronized (PropellerSDKAnalytics.class) {
            final JSONArray cached = loadEvents(context);
            for (int i = 0; i < events.length(); i++) {
                cached.put(events.opt(i));
            }
            final JSONArray kept = new JSONArray();
            for (int i = Math.max(0, cached.length() - MAX_CACHED_EVENTS); i < cached
                .length(); i++) {
                kept.put(cached.opt(i));
            }
            storeEvents(context, kept);
        }
    }

    private static SharedPreferences preferences(final Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static JSONArray loadEvents(final Context context) {
        // Missing or unparsable stored text reads as an empty array, so an unreadable cache is
        // replaced at the next store.
        final String data = preferences(context).getString(KEY_EVENTS, null);
        if (data != null) {
            try {
                return new JSONArray(data);
            } catch (final JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                    "Problem reading the cached analytics");
            }
        }
        return new JSONArray();
    }

    private static void storeEvents(final Context context, final JSONArray events) {
        // commit writes synchronously before returning, so the following read under the same lock
        // sees this data; its result is not checked.
        preferences(context).edit().putString(KEY_EVENTS, events.toString()).commit();
    }

    private static void put(final ParameterMap params, final String key, final String value) {
        if (value != null) {
            params.add(key, value);
        }
    }
}
