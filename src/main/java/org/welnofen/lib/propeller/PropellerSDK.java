/*
 * Serves as the Android-side facade of a game SDK. A singleton built by initialize holds the game
 * credentials, starts a separate SDK activity with intent extras and turns that activity's results
 * into calls on the current listener. Static state records the host activity, the server
 * environment, the push token and lifecycle flags, so one of the lifecycle forwarders (normally
 * onCreate) must run before initialize, and the host must forward onActivityResult, onResume and
 * onPause. Background WelnofenAPI requests fetch user info, dynamic data, tournament info and
 * challenge counts; their replies go through PropellerSDKStorage and are announced with
 * LocalBroadcastManager intents. Virtual goods follow a connect, query, process and disconnect
 * exchange driven by WelnofenTransactionAPI callbacks, and push and local notifications are
 * validated, posted and scheduled here as well.
 */
package org.welnofen.lib.propeller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import com.turbomanage.httpclient.HttpResponse;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the transaction callback so that WelnofenTransactionAPI.init(…, this, …) sends every
 * virtual-goods server reply back to welnofenTransactionAPICallback on this singleton.
 */
public final class PropellerSDK
    implements WelnofenTransactionAPIListener {

    /**
     * Intent extra that holds the JSON payload string of a GCM notification; handleGCMNotification
     * parses it, checks its id and reads its aps object.
     */
    private static final String NOTIFICATION_KEY_PAYLOAD = "payload";

    /**
     * Object inside the payload that carries the alert text and the badge count.
     */
    private static final String NOTIFICATION_KEY_APS = "aps";

    /**
     * Separate intent extra with optional JSON whose ticker and title entries override the
     * defaults derived from the payload.
     */
    private static final String NOTIFICATION_KEY_CUSTOM_DATA = "customData";

    /**
     * The title, ticker, text and number keys are used in both directions:
     * scheduleTournamentNotification writes them into alarm bundles and handleLocalNotification
     * reads the same keys back from the fired intent, so renaming one side alone breaks local
     * notifications.
     */
    private static final String NOTIFICATION_KEY_TITLE = "title";

    private static final String NOTIFICATION_KEY_TICKER = "ticker";

    private static final String NOTIFICATION_KEY_TEXT = "text";

    private static final String NOTIFICATION_KEY_NUMBER = "number";

    /**
     * Parses server start dates in ISO form; the quoted Z is matched as a literal character, so
     * the text is read in the formatter's default time zone rather than being treated as UTC.
     */
    private static final SimpleDateFormat DATETIME_INPUT_FORMAT = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    /**
     * Form written back into user details by updateUserDetails, with a space instead of the T
     * separator and no Z suffix.
     */
    private static final SimpleDateFormat DATETIME_OUTPUT_FORMAT = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Sent together with the push token both in user info requests and in the launch parameters,
     * so changing it changes what both report.
     */
    private static String sNotificationVersion = "2";

    /**
     * Chosen once: useSandbox or useDebugServers may set it before initialize, otherwise
     * initialize falls back to production; any later attempt only logs a warning.
     */
    private static PropellerSDKEnvironment sEnvironment;

    /**
     * Singleton created by initialize; instance() returns null until then, and while it is null
     * the static lifecycle forwarders only record the activity.
     */
    private static PropellerSDK sInstance;

    /**
     * Host activity most recently passed to a lifecycle forwarder; requests, broadcasts, storage
     * calls, dialogs and launches all use it, which is why every lifecycle call refreshes it.
     */
    private static Activity sActivity;

    /**
     * Set through setPropellerSDKActivity; hasLaunched, the social completion forwarders and the
     * user-info callback test it for null to know whether the SDK UI is up.
     */
    private static PropellerSDKActivity sPropellerSDKActivity;

    /**
     * Raised just before startActivityForResult so the host's next onPause, caused by the SDK
     * activity covering it, is not counted as the app going to the background.
     */
    private static boolean sIsStartingPropellerSDKActivity;

    /**
     * Package-visible flag set by onPause and consumed by onResume so that exactly one 'App run'
     * resume event is sent per return from the background.
     */
    static boolean sApplicationHasResumedFromBackground;

    /**
     * Push token; user info is requested only once it is non-null, and it is added to the launch
     * parameters only while push notifications are enabled.
     */
    private static String sNotificationToken;

    /**
     * Host listener told about notification enable and disable events after the SDK has done its
     * own handling for that type.
     */
    private static PropellerSDKNotificationListener sNotificationListener;

    /**
     * Receiver class used as the target of local-notification alarms, resolved lazily from the
     * manifest and then reused for the life of the process.
     */
    private static Class<?> sLocalNotificationReceiverClass;

    /**
     * Game id and secret are passed to WelnofenAPI at construction, to WelnofenTransactionAPI on
     * each virtual-goods call and into every launch bundle.
     */
    private String mGameId;

    private String mGameSecret;

    /**
     * Orientation sent to the SDK activity; it starts as CURRENT_AUTO and setOrientation can
     * replace it for later launches.
     */
    private PropellerSDKOrientation mGameOrientation;

    /**
     * Device id from PropellerSDKUtil.getUID, sent as DEVICE_ID in every launch bundle.
     */
    private String mDeviceId;

    /**
     * Reported as "level " plus the platform API level, for example "level 19", both to analytics
     * and as OS_VERSION.
     */
    private String mOSVersion;

    private String mPlatform;

    /**
     * Total of the per-player counts from the last challenge-count reply; updateUserDetails zeroes
     * it when handed an empty bundle.
     */
    private int mChallengeCount;

    /**
     * Built from the auxiliary JSON at construction; it gates login, invite and share and supplies
     * the provider names shown in the login prompt.
     */
    private PropellerSDKSocialProviderManager mSocialProviderManager;

    /**
     * True only between the user accepting the delayed-launch prompt and the next
     * sdkSocialLoginCompleted, which then performs the launch with mDelayedLaunchListener and
     * clears both.
     */
    private boolean mDelayedLaunch;

    /**
     * Listener saved for the pending delayed launch, because mListener is only assigned once a
     * launch actually starts.
     */
    private PropellerSDKListener mDelayedLaunchListener;

    /**
     * Set when the host listener accepts a social login request, so the later completion can be
     * forwarded to the SDK activity.
     */
    private boolean mInSocialLogin;

    /**
     * Listener of the most recent launch; until the next launch it receives the SDK lifecycle
     * relays, the social requests and the final exit, match or failure result.
     */
    private PropellerSDKListener mListener;

    /**
     * Switches push and local notifications on and off and reports back through the listener built
     * by getNotificationListener.
     */
    private PropellerSDKNotificationManager mNotificationManager;

    /**
     * Result intent captured by onActivityResult and consumed on the next onResume, so SDK results
     * are handled once the host is in the foreground again.
     */
    private Intent mResultData;

    /**
     * Every server URL must be present and parse as a URI, or construction fails with an assertion
     * error. The cooldowns are restored before the Welnofen API requests run, so they can respect
     * them.
     */
    private PropellerSDK(final String gameId, final String gameSecret,
        final PropellerSDKEnvironment environment, final String auxData) {
        super();
        Assert.assertNotNull("The SDK environment is undefined", environment);
        // The analytics id comes from the environment, while each server URL is read through
        // PropellerSDKDynamicData using the host activity.
        final String analId = environment.analyticsId();
        final String onlineSdkUrl = (String) PropellerSDKDynamicData.ONLINE_SDK_URL
            .value(sActivity);
        final String welnofenApiUrl = (String) PropellerSDKDynamicData.WELNOFEN_API_URL
            .value(sActivity);
        final String tournamentApiUrl = (String) PropellerSDKDynamicData.TOURNAMENT_API_URL
            .value(sActivity);
        final String challengeApiUrl = (String) PropellerSDKDynamicData.CHALLENGE_API_URL
            .value(sActivity);
        final String cdnApiUrl = (String) PropellerSDKDynamicData.CDN_API_URL
            .value(sActivity);
        final String transactionApiUrl = (String) PropellerSDKDynamicData.TRANSACTION_API_URL
            .value(sActivity);
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.VERBOSE,
            "PropellerSDK initializing with params " + gameId + ", "
                + onlineSdkUrl + ", " + welnofenApiUrl
                + ", " + tournamentApiUrl + ", " + challengeApiUrl + ", "
                + cdnApiUrl + ", " + transactionApiUrl + ", " + analId);
        Assert.assertTrue("The online SDK server URL is undefined or the "
            + "format is invalid", isValidUrl(onlineSdkUrl));
        Assert.assertTrue("The Welnofen API server URL is undefined or the "
            + "format is invalid", isValidUrl(welnofenApiUrl));
        Assert.assertTrue("The Tournament API server URL is undefined or the "
            + "format is invalid", isValidUrl(tournamentApiUrl));
        Assert.assertTrue("The Challenge API server URL is undefined or the "
            + "format is invalid", isValidUrl(challengeApiUrl));
        Assert.assertTrue("The CDN API server URL is undefined or the "
            + "format is invalid", isValidUrl(cdnApiUrl));
        Assert.assertTrue("The TRANSACTION API server URL is undefined or the "
            + "format is invalid", isValidUrl(transactionApiUrl));
        mGameId = gameId;
        mGameSecret = gameSecret;
        mGameOrientation = PropellerSDKOrientation.CURRENT_AUTO;
        mDeviceId = PropellerSDKUtil.getUID(sActivity);
        mOSVersion = "level " + android.os.Build.VERSION.SDK_INT;
        mPlatform = android.os.Build.MODEL;
        mChallengeCount = 0;
        // A null or empty auxData yields a manager with no providers, so no social capability has
        // been declared.
        mSocialProviderManager = parseSocialProviderManager(auxData);
        mDelayedLaunch = false;
        mInSocialLogin = false;
        // The listener built here does the SDK's own registration and cleanup work before the
        // host's static notification listener is told.
        mNotificationManager = new PropellerSDKNotificationManager(
            getNotificationListener());
        initCooldowns();
        // Analytics are set up before the API requests, so the initial 'App run' event is sent or
        // cached before any reply arrives.
        initAnalytics(gameId, analId);
        initWelnofenAPI(gameId, gameSecret);
        initNotifications();
    }

    /**
     * Ensures an analytics id is stored, initialises analytics with platform details, then sends
     * an 'App run' event of type init, but only for users selected by shouldSendAnalytics.
     */
    private void initAnalytics(final String gameId, final String analId) {
        initDefaultUserAnalyticsId(sActivity);
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
            "PropellerSDK Initialize starting Analytics");
        // The same version and build strings are sent as LAUNCHER_VERSION and BUILD_NUMBER by
        // addSDKParams, so both places need to change together.
        PropellerSDKAnalytics.init(gameId, analId, "Android", mOSVersion,
            mPlatform, "4.0", "127");
        // send first analytic on initialization
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
            "PropellerSDK sending analytics");
        if (shouldSendAnalytics()) {
            final Map<PropellerSDKAnalytics.Property, Object> properties = new HashMap<PropellerSDKAnalytics.Property, Object>();
            properties.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "init");
            sendAnalytics("App run", properties);
        }
    }

    /**
     * Stores a random UUID as the analytics id the first time none is present, giving sampling and
     * the ANALYTICS_ID launch parameter a stable value across runs; an existing id is never
     * replaced here.
     */
    private void initDefaultUserAnalyticsId(final Context context) {
        final Bundle bundle = PropellerSDKStorage.loadUserDetails(context);
        String analyticsId = null;
        if (bundle != null) {
            analyticsId = bundle.getString(PropellerSDKUserDetail.ANALYTICS_ID
                .value());
        }
        if (TextUtils.isEmpty(analyticsId)) {
            bundle.putString(PropellerSDKUserDetail.ANALYTICS_ID.value(), UUID
                .randomUUID().toString());
            PropellerSDKStorage.storeUserDetails(context, bundle);
        }
    }

    /**
     * Initialises the API client with the credentials, then fires the dynamic data request and a
     * tournament info request that stores its result without broadcasting it.
     */
    private void initWelnofenAPI(final String gameId, final String gameSecret) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
            "PropellerSDK Initialize starting Welnofen API");
        WelnofenAPI.init(gameId, gameSecret);
        requestDynamicData();
        requestTournamentInfo(false);
    }

    /**
     * Restores the two persisted cooldowns, so the throttling of tournament sync and dynamic-data
     * requests carries over an app restart.
     */
    private void initCooldowns() {
        initCooldown(sActivity,
            PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO);
        initCooldown(sActivity,
            PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA);
    }

    /**
     * Restores one cooldown only if its stored end is still in the future, capped at the
     * configured length so a stored end far ahead cannot block for longer.
     */
    private void initCooldown(final Context context,
        final PropellerSDKDynamicData dynamicData) {
        final long endDate = PropellerSDKStorage.loadCooldownData(sActivity,
            dynamicData.key());
        final long currentDate = System.currentTimeMillis();
        if (endDate > currentDate) {
            // Example: stored end 600 s away and a configured value of 300 s gives a limit of now
            // plus 300000 ms; the earlier of the two ends wins, so the cooldown restarts with
            // 300000 ms.
            long endDateLimit = (Long) dynamicData.value(context) * 1000L
                + currentDate;
            endDateLimit = endDate > endDateLimit ? endDateLimit : endDate;
            final long cooldownPeriod = endDateLimit - currentDate;
            final PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager
                .instance();
            cooldownManager.start(context, dynamicData.key(), cooldownPeriod);
        }
    }

    /**
     * On first run every notification type is switched on; on later runs only push is enabled
     * again, and only if it was already enabled, so its enable handling runs on each start while
     * local keeps its stored state.
     */
    private void initNotifications() {
        if (PropellerSDKUtil.isApplicationFirstRun(sActivity)) {
            mNotificationManager.setEnabled(sActivity, true,
                PropellerSDKNotificationType.ALL);
        } else if (PropellerSDKNotificationManager.isEnabled(sActivity,
            PropellerSDKNotificationType.PUSH)) {
            mNotificationManager.setEnabled(sActivity, true,
                PropellerSDKNotificationType.PUSH);
        }
    }

    /**
     * Must run before initialize: once an environment exists, including the production default
     * chosen there, this only logs a warning.
     */
    public static void useSandbox() {
        if (sEnvironment != null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                "Attempting to use a Sandbox configuration on an already defined "
                    + sEnvironment.value() + " environment");
        } else {
            sEnvironment = PropellerSDKEnvironment.SANDBOX;
        }
    }

    @SuppressWarnings("unused")
    private static void useDebugServers(final String onlineSdkUrl, 
            final String welnofenApiUrl, final String tournamentApiUrl, 
            final String challengeApiUrl, final String cdnApiUrl, 
            final String transactionApiUrl) {
        if (sEnvironment != null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                "Attempting to use a Debug configuration on an already defined "
                    + sEnvironment.value() + " environment");
        } else {
            PropellerSDKEnvironment.setDebugEnvironment(onlineSdkUrl, welnofenApiUrl,
                tournamentApiUrl, challengeApiUrl, cdnApiUrl, transactionApiUrl,
                PropellerSDKEnvironment.SANDBOX.analyticsId());
            sEnvironment = PropellerSDKEnvironment.DEBUG;
        }
    }

    /**
     * Initialises with no auxiliary data, so no social provider or capability is declared.
     */
    public static void initialize(final String gameId, final String gameSecret) {
        initialize(gameId, gameSecret, null);
    }

    /**
     * Builds the auxiliary JSON for a single provider from three flags, using the social action
     * values as capability names and a JSON null for each disabled flag, which
     * parseSocialProviderManager drops.
     */
    public static void initialize(final String gameId,
        final String gameSecret, final boolean gameHasLogin,
        final boolean gameHasInvite, final boolean gameHasShare) {
        final String jsonFormat = "{\"social\":[{\"provider\":\"%s\",\"cap\":[%s]}]}";
        final List<String> capabilities = new ArrayList<String>();
        capabilities
            .add(gameHasLogin ? "\"" + PropellerSDKSocialAction.LOGIN.value()
                + "\"" : "null");
        capabilities.add(gameHasInvite ? "\""
            + PropellerSDKSocialAction.INVITE.value() + "\"" : "null");
        capabilities
            .add(gameHasShare ? "\"" + PropellerSDKSocialAction.SHARE.value()
                + "\"" : "null");
        // Example: login true, invite false and share true give cap:["<login>",null,"<share>"], so
        // only login and share end up registered.
        final String parsedCapabilities = TextUtils.join(",", capabilities);
        final String aux = String.format(jsonFormat,
            "facebook", parsedCapabilities);
        initialize(gameId, gameSecret, aux);
    }

    /**
     * Only the first call builds the singleton; repeats just log a warning. An empty id or secret,
     * or no activity set yet, fails with a junit AssertionFailedError.
     */
    private static void initialize(final String gameId,
        final String gameSecret, final String auxData) {
        if (instance() != null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                "Attempting to re-initialize the Propeller SDK");
        } else {
            Assert.assertTrue("The game ID is undefined or the format is "
                + "invalid", isValidGameId(gameId));
            Assert.assertTrue("The game secret is undefined or the format is "
                + "invalid", isValidGameSecret(gameSecret));
            Assert.assertNotNull("Must call setActivity() first", sActivity);
            // Production is the default when neither useSandbox nor useDebugServers ran before
            // this call.
            if (sEnvironment == null) {
                sEnvironment = PropellerSDKEnvironment.PRODUCTION;
            }
            sInstance = new PropellerSDK(gameId, gameSecret, sEnvironment,
                auxData);
            // Runs after sInstance is assigned because requestUserInfo returns false while the
            // instance is null; without a push token it still does nothing, and
            // setNotificationToken triggers it later.
            requestUserInfo();
        }
    }

    public static PropellerSDK instance() {
        return sInstance;
    }

    /**
     * True while PropellerSDKActivity is registered through setPropellerSDKActivity, that is while
     * the SDK UI is up.
     */
    public static boolean hasLaunched() {
        return sPropellerSDKActivity != null;
    }

    private static boolean isValidGameId(final String gameId) {
        return !TextUtils.isEmpty(gameId);
    }

    private static boolean isValidGameSecret(final String gameSecret) {
        return !TextUtils.isEmpty(gameSecret);
    }

    private static boolean isValidGameOrientation(
        final String gameOrientation) {
        // Accepts only strings that PropellerSDKOrientation.findByValue recognises; null from the
        // lookup means invalid.
        return PropellerSDKOrientation.findByValue(gameOrientation) != null;
    }

    /**
     * Rejects null or empty strings and any string java.net.URI cannot parse; only syntax is
     * checked, so a relative reference such as "abc" passes.
     */
    private static boolean isValidUrl(final String sdkUrl) {
        boolean result = false;
        if (!TextUtils.isEmpty(sdkUrl)) {
            try {
                new URI(sdkUrl);
                result = true;
            } catch (final URISyntaxException e) {
                result = false;
            }
        }
        return result;
    }

    private static boolean isValidTournamentId(final String tournamentId) {
        return !TextUtils.isEmpty(tournamentId);
    }

    private static boolean isValidMatchId(final String matchId) {
        return !TextUtils.isEmpty(matchId);
    }

    private static boolean isValidScore(final Object score) {
        return score != null;
    }

    private static boolean isValidVideo(final String video) {
        // A missing video is allowed, but a present one must contain some non-whitespace
        // character.
        return video == null || (video.trim().length() != 0);
    }

    private static boolean isValidCurrencies(final Bundle currencies) {
        // Currencies are optional, but a present empty bundle is rejected.
        return currencies == null || !currencies.isEmpty();
    }

    /**
     * Requires the tournament id, match id and score keys, non-empty ids and a non-null score;
     * video and currencies are optional but checked when present. An id stored as a non-String
     * reads back from Bundle.getString as null and fails.
     */
    private static boolean isValidMatchResult(final Bundle matchResult) {
        final boolean isValid = (matchResult != null)
            && matchResult.containsKey(PropellerSDKParam.TOURNAMENT_ID.value())
            && matchResult.containsKey(PropellerSDKParam.MATCH_ID.value())
            && matchResult.containsKey(PropellerSDKParam.SCORE.value())
            && isValidTournamentId(matchResult
                .getString(PropellerSDKParam.TOURNAMENT_ID.value()))
            && isValidMatchId(matchResult.getString(PropellerSDKParam.MATCH_ID
                .value()))
            && isValidScore(matchResult.get(PropellerSDKParam.SCORE.value()))
            && isValidVideo(matchResult.getString(PropellerSDKParam.VIDEO
                .value()))
            && isValidCurrencies(matchResult
                .getBundle(PropellerSDKParam.CURRENCIES.value()));
        return isValid;
    }

    private static void setActivity(final Activity activity) {
        // Private setter behind every lifecycle forwarder; a null activity fails the assertion.
        Assert.assertNotNull("The Activity set for the SDK is null", activity);
        sActivity = activity;
    }

    static void setPropellerSDKActivity(
        final PropellerSDKActivity propellerSDKActivity) {
        // Passing null makes hasLaunched false again and stops social completions from being
        // forwarded.
        sPropellerSDKActivity = propellerSDKActivity;
    }

    /**
     * Stores the login JSON only if it has provider, id and token, then hands a new empty bundle
     * to updateUserDetails, which zeroes the challenge count and passes that empty bundle to
     * storage; the storage result does not affect the returned true.
     */
    @SuppressWarnings("boxing")
    private boolean setSocialLoginData(final String data) {
        boolean result = false;
        if ((sActivity != null) && validateSocialLoginData(data)) {
            PropellerSDKStorage.storeSocialLoginData(sActivity, data);
            final Bundle userDetails = new Bundle();
            updateUserDetails(userDetails);
            result = true;
        }
        return result;
    }

    void setChallengeCounts(final int count) {
        mChallengeCount = count;
    }

    /**
     * An unknown value fails an assertion instead of being ignored; a valid one affects only
     * launches made afterwards.
     */
    public void setOrientation(final String orientation) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
            "setOrientation to " + orientation);
        Assert.assertTrue("The gameOrientation format is invalid",
            isValidGameOrientation(orientation));
        mGameOrientation = PropellerSDKOrientation.findByValue(orientation);
    }

    /**
     * Re-requests user info only when the token actually changes, including changes to or from
     * null; a null token makes requestUserInfo return without a request.
     */
    public static void setNotificationToken(final String notificationToken) {
        if (!TextUtils.equals(notificationToken, sNotificationToken)) {
            sNotificationToken = notificationToken;
            requestUserInfo();
        }
    }

    private int getChallengeCounts() {
        return mChallengeCount;
    }

    /**
     * Reads the stored tournament JSON array back as a list; callers cast each entry to Bundle, so
     * the list must hold Bundles. Returns null when nothing is stored or the JSON cannot be
     * parsed.
     */
    private List<Object> getTournaments() {
        List<Object> results = null;
        final String data = PropellerSDKStorage
            .loadTournamentInfoData(sActivity);
        if (data != null) {
            try {
                final JSONArray jsonArray = new JSONArray(data);
                results = JSONHelper.toList(jsonArray, true);
            } catch (final JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                    "Problem parsing tournament info");
            }
        }
        return results;
    }

    /**
     * Returns the first stored tournament whose window contains now, with its dates converted from
     * stored milliseconds to seconds, so 1500000 becomes 1500. A missing date reads as 0, so a
     * tournament without an end never matches; null means none is active.
     */
    private Bundle getTournamentInfo() {
        final List<Object> tournaments = getTournaments();
        if (tournaments != null) {
            final long currentDate = System.currentTimeMillis();
            final String startDateKey = "startDate";
            final String endDateKey = "endDate";
            for (final Object item : tournaments) {
                final Bundle tournament = (Bundle) item;
                final long startDate = tournament.getLong(startDateKey, 0);
                final long endDate = tournament.getLong(endDateKey, 0);
                if ((currentDate >= startDate) && (currentDate <= endDate)
                    && (startDate <= endDate)) {
                    tournament.putLong(startDateKey, startDate / 1000L);
                    tournament.putLong(endDateKey, endDate / 1000L);
                    return tournament;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private boolean launch(final PropellerSDKAction action,
        final Bundle params, final PropellerSDKListener listener) {
        boolean result = true;
        if (action == null) {
            result = false;
        } else {
            // storing params in bundle to be passed to Intent
            final Bundle actionLaunchParams = (params != null ? params
                : new Bundle());
            // Every later SDK callback goes to this listener until the next launch replaces it.
            mListener = listener;
            addSDKParams(action, actionLaunchParams);

            // Each extra key is the host package name followed by a PropellerSDKActivity suffix;
            // onResume builds the same prefix to read the result extra.
            final String intentPrefix = sActivity.getApplicationContext()
                .getPackageName();

            final Intent intent = new Intent(sActivity,
                PropellerSDKActivity.class);
            intent.putExtra(intentPrefix + PropellerSDKActivity.INTENT_EXTRA_PSDK_URL, Uri
                .parse((String) PropellerSDKDynamicData.ONLINE_SDK_URL
                    .value(sActivity)));
            intent.putExtra(intentPrefix + PropellerSDKActivity.INTENT_EXTRA_PSDK_PARAMS,
                actionLaunchParams);
            intent.putExtra(intentPrefix + PropellerSDKActivity.INTENT_EXTRA_PSDK_LAUNCH_ACTION,
                action.ordinal());
            // A null orientation falls back to CURRENT_AUTO so the extra is always present.
            intent.putExtra(intentPrefix + PropellerSDKActivity.INTENT_EXTRA_PSDK_LAUNCH_ORIENTATION,
                mGameOrientation != null ? mGameOrientation.value()
                    : PropellerSDKOrientation.CURRENT_AUTO.value());
            intent
                .putExtra(intentPrefix
                    + PropellerSDKActivity.INTENT_EXTRA_PSDK_VOLUME_CONTROL_STREAM,
                    sActivity.getVolumeControlStream());

            intent
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Set before starting so the host's following onPause is recognised as caused by the
            // SDK activity rather than by leaving the app.
            sIsStartingPropellerSDKActivity = true;
            sActivity.startActivityForResult(intent,
                123456);
            // Zero transition resources together with FLAG_ACTIVITY_NO_ANIMATION remove the switch
            // animation.
            sActivity.overridePendingTransition(0, 0);

            if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.MEMORY)) {
                PropellerSDKUtil.dumpMemoryInfo(true);
            }
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public boolean launch(final PropellerSDKListener listener) {
        boolean result = true;
        final Bundle matchResult = PropellerSDKStorage
            .loadLastMatchResultData(sActivity);
        if ((matchResult != null) && isValidMatchResult(matchResult)) {
            Map<String, Object> resultData;
            // convert bundle to map
            try {
                resultData = PropellerSDKUtil.toMap(matchResult);
            } catch (final IllegalArgumentException e) {
                resultData = null;
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e,
                    "Problem converting last match result data bundle to a map");
                // A failed conversion returns false without launching anything.
                result = false;
            }
            if (result) {
                result = launchWithMatchResult(resultData, listener);
            }
        } else {
            if (shouldSendAnalytics()) {
                sendAnalytics("Launch");
            }
            result = false;
            // delayedLaunch returns true once the prompt is posted; the real launch then happens
            // in one of its runnables.
            if (validateDelayedLaunch(sActivity)) {
                result = delayedLaunch(listener);
            }
            // Direct launch when no prompt is needed or no listener was supplied.
            if (!result) {
                result = launch(PropellerSDKAction.LAUNCH, null, listener);
            }
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public boolean launchWithMatchResult(
        final Map<String, Object> matchResultData,
        final PropellerSDKListener listener) {
        boolean result = true;
        Bundle matchResult = null;
        // convert map to bundle
        try {
            matchResult = PropellerSDKUtil.toBundle(matchResultData);
        } catch (final IllegalArgumentException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e,
                "Problem converting match result data map to a bundle");
            result = false;
        }
        if (result) {
            if (!isValidMatchResult(matchResult)) {
                // Clearing first keeps launch(listener) from replaying an older stored result.
                PropellerSDKStorage.storeLastMatchResultData(sActivity, null);
                result = launch(listener);
            } else {
                if (shouldSendAnalytics()) {
                    final Map<PropellerSDKAnalytics.Property, Object> properties = new HashMap<PropellerSDKAnalytics.Property, Object>();
                    // Analytics take the ids from the caller's map, not from the converted bundle.
                    properties
                        .put(
                            PropellerSDKAnalytics.Property.TOURNAMENT_ID,
                            matchResultData.get(PropellerSDKParam.TOURNAMENT_ID
                                .value()));
                    properties.put(PropellerSDKAnalytics.Property.MATCH_ID,
                        matchResultData.get(PropellerSDKParam.MATCH_ID.value()));
                    sendAnalytics("Launch with result", properties);
                }
                PropellerSDKStorage.storeLastMatchResultData(sActivity,
                    matchResult);
                result = launch(PropellerSDKAction.RESULT, matchResult,
                    listener);
            }
        }
        return result;
    }

    /**
     * Returns false for a null listener so the caller launches directly. Otherwise the login
     * prompt is posted: declining or cancelling launches at once, accepting starts a social login
     * marked as delayed, and if the host listener refuses that login the launch happens
     * immediately.
     */
    private boolean delayedLaunch(final PropellerSDKListener listener) {
        if (listener == null) {
            return false;
        }
        final Runnable cancelRunnable = new Runnable() {
            public void run() {
                launch(PropellerSDKAction.LAUNCH, null, listener);
            }
        };
        final Runnable clickRunnable = new Runnable() {
            public void run() {
                // Set before socialLogin so that sdkSocialLoginCompleted, whenever the host calls
                // it, finds the pending launch and its listener.
                mDelayedLaunch = true;
                mDelayedLaunchListener = listener;
                final boolean result = socialLogin(sActivity, true, listener);
                if (!result) {
                    mDelayedLaunch = false;
                    mDelayedLaunchListener = null;
                    launch(PropellerSDKAction.LAUNCH, null, listener);
                }
            }
        };
        return requestSocialLoginPermission(sActivity, clickRunnable,
            cancelRunnable);
    }

    @SuppressWarnings("boxing")
    private void addSDKParams(final PropellerSDKAction action,
        final Bundle bundle) {
        // Launcher version
        bundle.putString(PropellerSDKParam.LAUNCHER_VERSION.value(),
            "4.0");

        // Launcher build number
        bundle.putString(PropellerSDKParam.BUILD_NUMBER.value(),
            "127");

        // Action
        bundle.putString(PropellerSDKParam.SDK_ACTION.value(), action.value());

        // Game ID
        bundle.putString(PropellerSDKParam.GAME_ID.value(), mGameId);

        // Game Secret
        bundle.putString(PropellerSDKParam.GAME_SECRET.value(), mGameSecret);

        // Device ID
        bundle.putString(PropellerSDKParam.DEVICE_ID.value(), mDeviceId);

        // OS Type
        bundle.putString(PropellerSDKParam.OS_TYPE.value(), "Android");

        // OS Version
        bundle.putString(PropellerSDKParam.OS_VERSION.value(), mOSVersion);

        // Platform Version
        bundle.putString(PropellerSDKParam.PLATFORM_VERSION.value(), mPlatform);

        // Notification provider
        if ((sNotificationToken != null)
            && PropellerSDKNotificationManager.isEnabled(sActivity,
                PropellerSDKNotificationType.PUSH)) {
            // Provider, token and version are added only together, and only when a token exists
            // and push notifications are enabled.
            bundle.putString(PropellerSDKParam.NOTIFICATION_PROVIDER.value(),
                "gcms");
            bundle.putString(PropellerSDKParam.NOTIFICATION_TOKEN.value(),
                sNotificationToken);
            bundle.putString(PropellerSDKParam.NOTIFICATION_VERSION.value(),
                sNotificationVersion);
        }

        // Screen density
        final Resources resources = sActivity.getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Density is sent as its float text, for example "2.0".
        bundle.putString(PropellerSDKParam.SCREEN_DENSITY.value(),
            Float.toString(displayMetrics.density));

        // DEBUG flag
        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT)) {
            // DEVELOPMENT is present only when the DEFAULT debug mode is enabled; otherwise the
            // key is absent.
            bundle.putString(PropellerSDKParam.DEVELOPMENT.value(), "1");
        }

        // >>> Social values
        // Host login status
        final boolean hasSocialLoginData = mSocialProviderManager
            .hasCapabilities(new String[] { PropellerSDKSocialAction.LOGIN.value() });
        // HOST_LOGIN reflects whether the login capability was declared at initialisation, not
        // whether login data has been stored.
        bundle.putString(PropellerSDKParam.HOST_LOGIN.value(),
            hasSocialLoginData ? "1" : "0");

        // User present status
        final Bundle userDetails = PropellerSDKStorage
            .loadUserDetails(sActivity);
        String startDate = null;
        if (userDetails != null) {
            startDate = userDetails.getString(PropellerSDKUserDetail.START_DATE
                .value());
        }
        // USER_PRESENT becomes "1" once stored user details hold a start date, which
        // requestUserInfo saves from the server reply.
        bundle.putString(PropellerSDKParam.USER_PRESENT.value(),
            (!TextUtils.isEmpty(startDate) ? "1" : "0"));

        // Analytics id
        final String analId = userDetails
            .getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
        // Analytics id from stored user details, either the one initDefaultUserAnalyticsId
        // generated or the one a user-info reply stored.
        bundle.putString(PropellerSDKParam.ANALYTICS_ID.value(), analId);
        // <<< Social values
    }

    /**
     * Requests the challenge count for the tournament list ["0"]; the reply broadcasts the new
     * total, a request that is not issued broadcasts the cached total, and with no network nothing
     * is broadcast.
     */
    public void syncChallengeCounts() {
        if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
            final List<String> tournaments = new ArrayList<String>();
            tournaments.add("0");
            if (!requestChallengeCounts(tournaments)) {
                broadcastChallengeCount(getChallengeCounts());
            }
        }
    }

    /**
     * A request that is not issued falls back to broadcasting the stored active tournament, which
     * is an intent without extras when none is active; with no network nothing happens.
     */
    public void syncTournamentInfo() {
        if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
            if (!requestTournamentInfo(true)) {
                broadcastTournamentInfo(getTournamentInfo());
            }
        }
    }

    /**
     * Returns true only when a connect was posted to the UI thread; false with no network or when
     * a virtual-goods session is already active, in which case that session continues. The goods
     * arrive later through welnofenTransactionAPICallback as a PropellerSDKVirtualGoodList
     * broadcast.
     */
    public boolean syncVirtualGoods() {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
            "syncVirtualGoods");
        boolean request = false;
        if (!PropellerSDKUtil.hasNetworkConnection(sActivity)) {
            request = false;
        } else {
            // init runs on every call with this singleton as the callback target.
            WelnofenTransactionAPI.init(sActivity, this, mGameId, mGameSecret);
            if (!WelnofenTransactionAPI.instance().vgServerActive()) {
                sActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestVirtualGoods();
                    }
                });
                request = true;
            }
        }
        return request;
    }

    /**
     * Acknowledges only the transaction currently open on the server: the given id must be
     * non-empty and equal vgServerTransactionID. consumed true asks the server to process it,
     * false just disconnects. The result says whether the acknowledgement was posted, not whether
     * it succeeded.
     */
    public boolean acknowledgeVirtualGoods(final String transactionId,
        final boolean consumed) {
        boolean acknowledged = false;
        if (!PropellerSDKUtil.hasNetworkConnection(sActivity)) {
            acknowledged = false;
        } else {
            WelnofenTransactionAPI.init(sActivity, this, mGameId, mGameSecret);
            if (WelnofenTransactionAPI.instance().vgServerActive()) {
                final String vgTransactionID = WelnofenTransactionAPI.instance()
                    .vgServerTransactionID();
                if (!TextUtils.isEmpty(vgTransactionID)
                    && !TextUtils.isEmpty(transactionId)
                    && transactionId.equals(vgTransactionID)) {
                    sActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ackVirtualGoods(transactionId, consumed);
                        }
                    });
                    acknowledged = true;
                }
            }
        }
        return acknowledged;
    }

    /**
     * Empty data does not count as a failure; text that is not a JSON object does, as does any
     * object carrying a "failed" key.
     */
    private boolean hasSocialActionFailed(final String data) {
        boolean failed = false;
        if (!TextUtils.isEmpty(data)) {
            try {
                final JSONObject json = new JSONObject(data);
                failed = json.has("failed");
            } catch (final JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                    "Problem validating social action failure: " + data);
                failed = true;
            }
        }
        return failed;
    }

    /**
     * Computes whether the login data was stored, then routes: a pending delayed launch replaces
     * that result with the launch outcome, even if the login failed or data was null; otherwise an
     * SDK activity waiting on the login gets the result and its answer is returned.
     */
    boolean sdkSocialLoginCompleted(final String data) {
        boolean result = false;
        if (data == null) {
            result = false;
        } else {
            //
            // 1. if failure data then return false
            // 2. if valid data store then return true
            // 3. all else false
            //
            if (hasSocialActionFailed(data)) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                    "Social login failed: " + data);
            } else if (!setSocialLoginData(data)) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                    "Unable to store the social login data: " + data);
            } else {
                result = true;
            }
        }
        if (mDelayedLaunch) {
            final PropellerSDKListener listener = mDelayedLaunchListener;
            mDelayedLaunch = false;
            mDelayedLaunchListener = null;
            result = launch(PropellerSDKAction.LAUNCH, null, listener);
        } else if (mInSocialLogin && (sPropellerSDKActivity != null)) {
            result = sPropellerSDKActivity.sdkSocialLoginCompleted(result);
        } else {
            // No one is waiting for the login, so the flag is just reset.
            mInSocialLogin = false;
        }
        return result;
    }

    /**
     * Map entry point for hosts; it encodes the map to JSON and delegates. An encoding failure
     * returns false before the routing step, so a pending delayed launch is not triggered.
     */
    public boolean sdkSocialLoginCompleted(final Map<String, Object> data) {
        boolean result = true;
        JSONObject json = null;
        // convert the map to a json string
        try {
            json = JSONHelper.toJSONObject(data);
        } catch (final JSONException e) {
            result = false;
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                "Problem encoding Map into JSON");
        }
        if (result) {
            final String dataAsJSONString = (json != null ? json.toString()
                : null);
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.VERBOSE,
                dataAsJSONString);
            result = sdkSocialLoginCompleted(dataAsJSONString);
        }
        return result;
    }

    /**
     * Forwards an invite completion to the SDK activity; false when the SDK UI is not up.
     */
    public boolean sdkSocialInviteCompleted() {
        if (sPropellerSDKActivity == null) {
            return false;
        }
        return sPropellerSDKActivity.sdkSocialInviteCompleted();
    }

    /**
     * Forwards a share completion to the SDK activity; false when the SDK UI is not up.
     */
    public boolean sdkSocialShareCompleted() {
        if (sPropellerSDKActivity == null) {
            return false;
        }
        return sPropellerSDKActivity.sdkSocialShareCompleted();
    }

    /**
     * To be forwarded from the host's onCreate: it records the activity, which initialize
     * requires, clears posted notifications, logs the SDK version and stores application data.
     */
    public static void onCreate(final Activity activity) {
        setActivity(activity);
        PropellerSDKUtil.clearNotifications(activity);
        PropellerSDKUtil.logSDKVersion(activity);
        PropellerSDKStorage.storeApplicationData(activity);
    }

    /**
     * Ignores calls before initialize, other request codes and cancellations. A missing intent is
     * reported as a failure at once; otherwise the intent is only kept and handled in the
     * following onResume.
     */
    public static void onActivityResult(final Activity activity,
        final int requestCode, final int resultCode, final Intent data) {
        setActivity(activity);
        final PropellerSDK instance = instance();
        if ((instance == null)
            || (requestCode != 123456)
            || (resultCode == Activity.RESULT_CANCELED)) {
            return;
        } else if (data == null) {
            instance.reportSdkFailed(activity,
                "Missing or undefined expected Intent");
        } else {
            instance.mResultData = data;
        }
    }

    /**
     * Sends the resume analytic once per return from the background, then handles a pending SDK
     * result: a missing extra or state is reported as a failure, SUCCESS and FAILED are
     * dispatched, and any other state is ignored.
     */
    public static void onResume(final Activity activity) {
        setActivity(activity);
        final PropellerSDK instance = instance();
        if (instance != null) {
            if (sApplicationHasResumedFromBackground) {
                sApplicationHasResumedFromBackground = false;
                if (instance.shouldSendAnalytics()) {
                    final Map<PropellerSDKAnalytics.Property, Object> properties = new HashMap<PropellerSDKAnalytics.Property, Object>();
                    properties.put(
                        PropellerSDKAnalytics.Property.APP_RUN_TYPE, "resume");
                    instance.sendAnalytics("App run", properties);
                }
            }
            if (instance.mResultData != null) {
                final Intent data = instance.mResultData;
                // Cleared before handling so a later onResume cannot process the same result
                // twice.
                instance.mResultData = null;
                final String intentPrefix = activity.getApplicationContext()
                    .getPackageName();
                final String intentExtra = intentPrefix + PropellerSDKActivity.INTENT_EXTRA_PSDK_RESULT;
                final PropellerSDKResult result = data
                    .getParcelableExtra(intentExtra);
                if (result == null) {
                    instance.reportSdkFailed(activity,
                        "Missing or undefined Intent extra " + intentExtra);
                } else {
                    final PropellerSDKResult.State resultState = result.getState();
                    if (resultState == null) {
                        instance.reportSdkFailed(activity,
                            "Result state is not set");
                    } else {
                        switch (resultState) {
                            case SUCCESS:
                                instance.handleActivityResultSuccess(activity,
                                    result);
                                break;
                            case FAILED:
                                instance.handleActivityResultFailed(activity,
                                    result);
                                break;
                            default:
                                break;
                        }
                        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.MEMORY)) {
                            PropellerSDKUtil.dumpMemoryInfo(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The pause caused by launch only clears the starting flag; any other pause marks a background
     * transition unless the activity is finishing. Example: the user leaves the app, the flag
     * becomes true, and the next onResume sends an 'App run' resume event.
     */
    public static void onPause(final Activity activity) {
        setActivity(activity);
        final PropellerSDK instance = instance();
        if (instance != null) {
            if (sIsStartingPropellerSDKActivity) {
                sIsStartingPropellerSDKActivity = false;
            } else {
                sApplicationHasResumedFromBackground = !activity.isFinishing();
            }
        }
    }

    /**
     * Validates and posts a push notification in stages, each only if the previous one passed:
     * payload present and valid JSON, payload id accepted by validateNotification, push enabled,
     * aps object present, optional custom data parsable. The alert becomes the message and the
     * badge the number, 0 if absent.
     */
    public static boolean handleGCMNotification(final Context context,
        final Intent intent, final Intent intentToLaunch) {
        boolean result = true;
        String data = null;
        if ((context == null) || (intent == null)) {
            result = false;
        } else {
            data = intent.getStringExtra(NOTIFICATION_KEY_PAYLOAD);
            if (TextUtils.isEmpty(data)) {
                result = false;
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                    "GCM notification playload content is missing or invalid");
            }
        }

        JSONObject jsonObject = null;
        if (result) {
            try {
                jsonObject = new JSONObject(data);
            } catch (final JSONException e) {
                result = false;
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                    "Problem parsing the GCM notification playload");
                // A payload that is not JSON returns false at once.
                return result;
            }
            final String id = jsonObject.optString("welnofenId");
            result = validateNotification(context, intent, id);
        }

        if (result) {
            result = PropellerSDKNotificationManager.isEnabled(context,
                PropellerSDKNotificationType.PUSH);
        }

        JSONObject jsonAPS = null;
        if (result) {
            jsonAPS = jsonObject.optJSONObject(NOTIFICATION_KEY_APS);
            if (jsonAPS == null) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                    "GCM notification aps content is missing or invalid");
                result = false;
            }
        }

        JSONObject jsonCustomData = null;
        if (result) {
            final String customData = intent
                .getStringExtra(NOTIFICATION_KEY_CUSTOM_DATA);
            if (!TextUtils.isEmpty(customData)) {
                try {
                    jsonCustomData = new JSONObject(customData);
                } catch (final JSONException e) {
                    result = false;
                    PropellerSDKUtil
                        .log(PropellerSDKUtil.LogLevel.WARN, e,
                            "Problem parsing the GCM notification custom data");
                    return result;
                }
            }

            final String message = jsonAPS.optString("alert", null);
            final int count = jsonAPS.optInt("badge", 0);

            // The ticker defaults to the alert and the title to the app label; custom data entries
            // override each of them when present.
            String ticker = message;
            String title = PropellerSDKUtil.getApplicationLabel(context);
            if (jsonCustomData != null) {
                ticker = jsonCustomData.optString(NOTIFICATION_KEY_TICKER,
                    ticker);
                title = jsonCustomData.optString(NOTIFICATION_KEY_TITLE, title);
            }

            // A launch intent gets an empty extras bundle if it had none, plus NEW_TASK, which the
            // platform requires when starting an activity from a context that is not an activity.
            if (intentToLaunch != null) {
                if (intentToLaunch.getExtras() == null) {
                    final Bundle bundle = new Bundle();
                    intentToLaunch.putExtras(bundle);
                }
                intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            final boolean success = PropellerSDKUtil.postNotification(context,
                intentToLaunch, PropellerSDKUtil
                    .getNotificationSmallIconResId(context), ticker,
                PropellerSDKUtil.getNotificationLargeIconBitmap(context),
                title, message, count);
            if (!success) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                    "Problem posting the GCM notification message");
            }
            // The outcome is simply whether posting succeeded.
            result = success;
        }

        return result;
    }

    /**
     * Applies the same checks as push, using the intent's own id and the LOCAL type; every display
     * value comes from the extras that scheduleTournamentNotification wrote, with 0 as the default
     * number.
     */
    public static boolean handleLocalNotification(final Context context,
        final Intent intent, final Intent intentToLaunch) {
        boolean result = true;
        if ((context == null) || (intent == null)) {
            result = false;
        } else {
            final String id = intent
                .getStringExtra("welnofenId");
            result = validateNotification(context, intent, id);
        }
        if (result) {
            result = PropellerSDKNotificationManager.isEnabled(context,
                PropellerSDKNotificationType.LOCAL);
        }
        if (result) {
            result = PropellerSDKUtil.postNotification(context, intentToLaunch,
                PropellerSDKUtil.getNotificationSmallIconResId(context),
                intent.getStringExtra(NOTIFICATION_KEY_TICKER),
                PropellerSDKUtil.getNotificationLargeIconBitmap(context),
                intent.getStringExtra(NOTIFICATION_KEY_TITLE),
                intent.getStringExtra(NOTIFICATION_KEY_TEXT),
                intent.getIntExtra(NOTIFICATION_KEY_NUMBER, 0));
            if (!result) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                    "Problem posting the local notification");
            }
        }
        return result;
    }

    public static boolean handleNotification(final Bundle data,
        final boolean postNotification) {
        return false;
    }

    /**
     * Accepts only a non-null id equal to the fixed expected string, and only while
     * PropellerSDKUtil.isApplicationRunning reports the app not running; when it is running
     * nothing is posted, and the extras are logged only in NOTIFICATIONS debug mode.
     */
    private static boolean validateNotification(final Context context,
        final Intent intent, final String id) {
        boolean result = true;
        if (id == null) {
            result = false;
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                "Notification ID is missing");
        } else if (!id
            .equals("faddface")) {
            result = false;
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                "Notification ID is invalid");
        } else if (PropellerSDKUtil.isApplicationRunning(context, true)) {
            result = false;
            if (PropellerSDKConstant.DEBUG
                .isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                    "Notification: "
                        + intent.getExtras().toString());
            }
        }
        return result;
    }

    /**
     * Expects {"social":[{"provider":name,"cap":[…]}]}. A missing social key yields an empty
     * manager, a null provider is added with a null name, a missing cap list means no capabilities
     * and null entries in cap are dropped. A JSON error stops parsing but keeps the providers
     * added before it.
     */
    private static PropellerSDKSocialProviderManager parseSocialProviderManager(
        final String data) {
        final PropellerSDKSocialProviderManager manager = new PropellerSDKSocialProviderManager();
        if (!TextUtils.isEmpty(data)) {
            try {
                // top json object
                final JSONObject jsonObjectMain = new JSONObject(data);

                // social provider list object
                if (jsonObjectMain.isNull("social")) {
                    return manager;
                }
                final JSONArray jsonArraySocial = jsonObjectMain
                    .getJSONArray("social");
                final int socialCount = jsonArraySocial.length();

                // iterate providers
                for (int i = 0; i < socialCount; i++) {
                    // provider object
                    final JSONObject jsonObjectProvider = jsonArraySocial
                        .getJSONObject(i);
                    String providerName = null;
                    if (!jsonObjectProvider.isNull("provider")) {
                        providerName = jsonObjectProvider
                            .getString("provider");
                    }

                    // capability list object
                    JSONArray jsonArrayCapabilities;
                    if (jsonObjectProvider.isNull("cap")) {
                        jsonArrayCapabilities = new JSONArray();
                    } else {
                        jsonArrayCapabilities = jsonObjectProvider
                            .getJSONArray("cap");
                    }

                    // iterate capabilities
                    final Set<String> capabilities = new HashSet<String>();
                    final int capabilityCount = jsonArrayCapabilities.length();
                    for (int j = 0; j < capabilityCount; j++) {
                        String capabilityName = null;
                        if (!jsonArrayCapabilities.isNull(j)) {
                            capabilityName = jsonArrayCapabilities.getString(j);
                        }
                        if (capabilityName != null) {
                            capabilities.add(capabilityName);
                        }
                    }

                    // add detail to manager
                    manager.add(providerName, capabilities);
                }
            } catch (final JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                    "Problem parsing social provider data");
            }
        }
        return manager;
    }

    /**
     * Decides whether launch should first ask the user to connect socially. It always clears any
     * pending delayed launch, then requires the login capability, no valid stored login data, and
     * a user type that is absent or "harvest"; missing user details also allow the prompt.
     */
    private boolean validateDelayedLaunch(final Context context) {
        boolean result = false;

        // reset delayed launch values
        mDelayedLaunch = false;
        mDelayedLaunchListener = null;

        // check for social login capability
        if (!mSocialProviderManager
            .hasCapabilities(new String[] { PropellerSDKSocialAction.LOGIN.value() })) {
            return result;
        }

        // no delayed launch if valid social login data is already stored
        String data = PropellerSDKStorage.loadSocialLoginData(context);
        if (validateSocialLoginData(data)) {
            return result;
        }

        // check if user is harvest or non-harvest
        final Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        if (userDetails != null) {
            final String userType = userDetails
                .getString(PropellerSDKUserDetail.TYPE.value());
            if ((userType != null) && !userType.equals("harvest")) {
                return result;
            }
        }

        // delayed launch if passed all the previous checks
        result = true;
        return result;
    }

    /**
     * Valid login data is a JSON object with non-null provider, id and token; anything else,
     * including text that is not JSON, is invalid and logged.
     */
    static boolean validateSocialLoginData(final String data) {
        boolean result = false;
        if (TextUtils.isEmpty(data)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                "Social login data is undefined");
        } else {
            try {
                final JSONObject json = new JSONObject(data);
                final PropellerSDKSocialParam[] requiredParamArray = new PropellerSDKSocialParam[] {
                    PropellerSDKSocialParam.PROVIDER, PropellerSDKSocialParam.ID,
                    PropellerSDKSocialParam.TOKEN };
                for (final PropellerSDKSocialParam requiredParam : requiredParamArray) {
                    final String key = requiredParam.value();
                    if (json.isNull(key)) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                            "Missing expected required parameter " + key
                                + " in data " + data);
                        return result;
                    }
                }
                result = true;
            } catch (final JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                    "Problem validating the social login data " + data);
            }
        }
        return result;
    }

    /**
     * Refreshes the landscape and portrait loading images whose URLs come from dynamic data.
     */
    private void updateCachedImages(final Context context) {
        updateCachedImage(
            context,
            PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN.key(),
            (String) PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN
                .value(context));
        updateCachedImage(
            context,
            PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN.key(),
            (String) PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN
                .value(context));
    }

    /**
     * Compares the last path segment of the URL with the cached file's name; for example a URL
     * ending in load_b.png and a cached load_b.png means no download. A stored path whose file is
     * gone is removed from storage, and nothing is downloaded when no cached-image bundle can be
     * loaded.
     */
    private void updateCachedImage(final Context context,
        final String imageCacheKey, final String imageUrlString) {
        String localFilename = null;
        String remoteFilename = null;
        if (TextUtils.isEmpty(imageUrlString)) {
            return;
        }
        final String[] imageUrlStringParts = TextUtils.split(imageUrlString,
            "/");
        if (imageUrlStringParts.length == 0) {
            return;
        }
        remoteFilename = imageUrlStringParts[imageUrlStringParts.length - 1];

        final Bundle bundle = PropellerSDKStorage.loadCachedImageData(context);
        if (bundle != null) {
            final String localFilepath = bundle.getString(imageCacheKey);
            if (localFilepath != null) {
                final File localFile = new File(localFilepath);
                if (localFile.exists() && localFile.isFile()) {
                    localFilename = localFile.getName();
                    if (localFilename.equals(remoteFilename)) {
                        return;
                    }
                } else {
                    bundle.remove(imageCacheKey);
                    PropellerSDKStorage.storeCachedImageData(context, bundle);
                }
            }

            // new image needs to be downloaded
            final PropellerSDKDownloader.PropellerSDKDownloaderListener listener = new PropellerSDKDownloader.PropellerSDKDownloaderListener() {
                @Override
                public void onCompleted(
                    final PropellerSDKDownloader.PropellerSDKDownloaderItem... items) {
                    if ((items == null) || (items.length == 0)) {
                        return;
                    }
                    final PropellerSDKDownloader.PropellerSDKDownloaderItem item = items[0];
                    if (!item.completed()) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                            "Problem downloading image to cache");
                        if (!item.destinationFile().delete()) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                                "Problem cleaning up cached image partial");
                        }
                    } else {
                        // store path of new cached image
                        bundle
                            .putString(imageCacheKey, item.destinationFile()
                                .getAbsolutePath());
                        PropellerSDKStorage.storeCachedImageData(context,
                            bundle);

                        // delete previous image file
                        if (localFilepath != null) {
                            final File file = new File(localFilepath);
                            if (!file.delete()) {
                                PropellerSDKUtil
                                    .log(PropellerSDKUtil.LogLevel.WARN,
                                        "Problem cleaning up previous cached image");
                            }
                        }
                    }
                }
            };
            PropellerSDKUtil.downloadFile(context, imageUrlString, null,
                remoteFilename, listener);
        }
    }

    @SuppressWarnings("boxing")
    boolean updateUserDetails(final Bundle userDetails) {
        boolean result = false;
        if (userDetails != null) {
            final String daySinceCreatedKey = PropellerSDKUserDetail.START_DATE
                .value();
            final String daySinceCreatedValue = userDetails
                .getString(daySinceCreatedKey);
            if (!TextUtils.isEmpty(daySinceCreatedValue)) {
                Date date = null;
                if (TextUtils.isDigitsOnly(daySinceCreatedValue)) {
                    try {
                        final long timestamp = Long
                            .parseLong(daySinceCreatedValue);
                        date = new Date(timestamp);
                    } catch (final NumberFormatException e) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                            e, "Problem parsing the user start date timestamp");
                    }
                } else {
                    try {
                        date = DATETIME_INPUT_FORMAT
                            .parse(daySinceCreatedValue);
                    } catch (final ParseException e) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                            e, "Problem parsing the user start date");
                    }
                }
                if (date != null) {
                    userDetails.putString(daySinceCreatedKey,
                        DATETIME_OUTPUT_FORMAT.format(date));
                }
            }
            // An empty bundle, as passed by setSocialLoginData, also resets the challenge count.
            if (userDetails.isEmpty()) {
                mChallengeCount = 0;
            }
            result = PropellerSDKStorage.storeUserDetails(sActivity,
                userDetails);
        }
        return result;
    }

    @SuppressWarnings("boxing")
    boolean socialLogin(final Context context, final boolean quiet) {
        return socialLogin(context, quiet, mListener);
    }

    @SuppressWarnings("boxing")
    private boolean socialLogin(final Context context, final boolean quiet,
        final PropellerSDKListener listener) {
        boolean result = false;
        if (mSocialProviderManager
            .hasCapabilities(new String[] { PropellerSDKSocialAction.LOGIN.value() })
            && (listener != null) && listener.sdkSocialLogin(context, quiet)) {
            mInSocialLogin = true;
            result = true;
        }
        return result;
    }

    boolean socialInvite(final Context context,
        final Map<String, Object> data) {
        boolean result = false;
        if (mSocialProviderManager
            .hasCapabilities(new String[] { PropellerSDKSocialAction.INVITE.value() })
            && (mListener != null)) {
            result = mListener.sdkSocialInvite(context, data);
        }
        return result;
    }

    boolean socialShare(final Context context, final Map<String, Object> data) {
        boolean result = false;
        if (mSocialProviderManager
            .hasCapabilities(new String[] { PropellerSDKSocialAction.SHARE.value() })
            && (mListener != null)) {
            result = mListener.sdkSocialShare(context, data);
        }
        return result;
    }

    /**
     * These sdkOn relays pass activity lifecycle events to the launch listener, and each does
     * nothing when there is none.
     */
    void sdkOnCreate(final Context activity, final Bundle savedInstanceState) {
        if (mListener != null) {
            mListener.sdkOnCreate(activity, savedInstanceState);
        }
    }

    void sdkOnRestart(final Context activity) {
        if (mListener != null) {
            mListener.sdkOnRestart(activity);
        }
    }

    void sdkOnStart(final Context activity) {
        if (mListener != null) {
            mListener.sdkOnStart(activity);
        }
    }

    void sdkOnRestoreInstanceState(final Context activity,
        final Bundle savedInstanceState) {
        if (mListener != null) {
            mListener.sdkOnRestoreInstanceState(activity, savedInstanceState);
        }
    }

    void sdkOnActivityResult(final Context activity, final int requestCode,
        final int resultCode, final Intent intent) {
        if (mListener != null) {
            mListener.sdkOnActivityResult(activity, requestCode, resultCode,
                intent);
        }
    }

    void sdkOnResume(final Context activity) {
        if (mListener != null) {
            mListener.sdkOnResume(activity);
        }
    }

    void sdkOnPause(final Context activity) {
        if (mListener != null) {
            mListener.sdkOnPause(activity);
        }
    }

    void sdkOnSaveInstanceState(final Context activity,
        final Bundle outState) {
        if (mListener != null) {
            mListener.sdkOnSaveInstanceState(activity, outState);
        }
    }

    void sdkOnStop(final Context activity) {
        if (mListener != null) {
            mListener.sdkOnStop(activity);
        }
    }

    void sdkOnDestroy(final Context activity) {
        if (mListener != null) {
            mListener.sdkOnDestroy(activity);
        }
    }

    static PropellerSDKEnvironment getEnvironment() {
        return sEnvironment;
    }

    /**
     * Scans the manifest receivers for the first class that is
     * PropellerSDKLocalNotificationReceiver or a subclass of it, falling back to that class
     * itself; receivers that cannot be loaded are skipped. The choice is kept in
     * sLocalNotificationReceiverClass for later calls.
     */
    private static Class<?> getLocalNotificationReceiverClass(
        final Context context) {
        if (sLocalNotificationReceiverClass == null) {
            Class<?> clazz = PropellerSDKLocalNotificationReceiver.class;
            final PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_RECEIVERS);
            } catch (final PackageManager.NameNotFoundException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e,
                    "Unable to retrieve package receivers");
            }
            if ((packageInfo != null) && (packageInfo.receivers != null)) {
                for (final ActivityInfo info : packageInfo.receivers) {
                    Class<?> receiver = null;
                    try {
                        receiver = Class.forName(info.name);
                    } catch (final ClassNotFoundException e) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR,
                            e, "Invalid receiver class " + info.name);
                        continue;
                    }
                    if (clazz.isAssignableFrom(receiver)) {
                        clazz = receiver;
                        break;
                    }
                }
            }
            sLocalNotificationReceiverClass = clazz;
        }
        return sLocalNotificationReceiverClass;
    }

    /**
     * Reads the action name from the result bundle and removes it so listeners never see it; each
     * problem is reported through reportSdkFailed and yields null, so callers only test for null.
     */
    private PropellerSDKAction getResultAction(final Context context,
        final Bundle resultData) {
        PropellerSDKAction action = null;
        if ((resultData == null) || resultData.isEmpty()) {
            action = null;
            reportSdkFailed(context, "Missing expected result data");
        } else {
            final String key = PropellerSDKParam.SDK_ACTION.value();
            final String value = resultData.getString(key);
            if (TextUtils.isEmpty(value)) {
                action = null;
                reportSdkFailed(context, "Missing expected result data type "
                    + key);
            } else {
                action = PropellerSDKAction.findByValue(value);
                if (action == null) {
                    action = null;
                    reportSdkFailed(context,
                        "Invalid or unhandled result data action");
                } else {
                    resultData.remove(key);
                }
            }
        }
        return action;
    }

    /**
     * LOGOUT and DISMISS both end as an exit, RESPOND carries a match, and any other action is
     * reported as a failure.
     */
    private void handleActivityResultSuccess(final Context context,
        final PropellerSDKResult result) {
        final Bundle resultData = result.getData();
        final PropellerSDKAction action = getResultAction(context, resultData);
        if (action != null) {
            switch (action) {
                case LOGOUT:
                case DISMISS:
                    handleSdkCompletedWithExit(context);
                    break;
                case RESPOND:
                    handleSdkCompletedWithMatch(context, resultData);
                    break;
                default:
                    reportSdkFailed(context,
                        "Invalid or unhandled success result ("
                            + action.name() + ")");
                    break;
            }
        }
    }

    /**
     * A failure without data goes straight to the listener with its message; with data, the action
     * must be FAILED, otherwise it is reported as unexpected.
     */
    private void handleActivityResultFailed(final Context context,
        final PropellerSDKResult result) {
        final Bundle resultData = result.getData();
        final String resultMessage = result.getMessage();
        if (resultData == null) {
            handleSdkFailed(context, resultMessage, resultData);
        } else {
            final PropellerSDKAction action = getResultAction(context,
                resultData);
            if (action != null) {
                switch (action) {
                    case FAILED:
                        handleSdkFailed(context, resultMessage, resultData);
                        break;
                    default:
                        reportSdkFailed(context,
                            "Invalid or unhandled failed result ("
                                + action.name() + ")");
                        break;
                }
            }
        }
    }

    private void handleSdkCompletedWithExit(final Context context) {
        if (mListener != null) {
            mListener.sdkCompletedWithExit();
        }
    }

    @SuppressWarnings({ "unchecked" })
    private void handleSdkCompletedWithMatch(final Context context,
        final Bundle result) {
        if (result == null) {
            reportSdkFailed(context, "Missing expected match result");
        } else {
            final Map<String, Object> resultAsMap = new HashMap<String, Object>();
            try {
                resultAsMap.putAll(PropellerSDKUtil.toMap(result));
            } catch (final IllegalArgumentException e) {
                PropellerSDKUtil
                    .log(PropellerSDKUtil.LogLevel.ERROR, e,
                        "Problem converting sdk match result data bundle to a map");
            }
            final Map<String, Object> params = new HashMap<String, Object>();
            resultAsMap.put("params", params);
            final String paramsAsJSONString = (String) resultAsMap
                .remove("paramsJSON");
            final JSONObject paramsAsJSONObject = JSONHelper
                .parseJSONObject(paramsAsJSONString);
            if (paramsAsJSONObject != null) {
                try {
                    params.putAll(JSONHelper.toMap(paramsAsJSONObject));
                } catch (final JSONException e) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                        "Problem parsing sdk match result params JSON to a map");
                }
                final Object roundObject = params.get("round");
                if (roundObject instanceof String) {
                    final Integer round = Integer.valueOf((String) roundObject);
                    params.put("round", round);
                }
            }
            if (mListener != null) {
                mListener.sdkCompletedWithMatch(resultAsMap);
            }
        }
    }

    /**
     * Gives the listener the message and the converted data, and in DEFAULT debug mode also shows
     * an alert dialog, so context must be able to show a dialog.
     */
    private void handleSdkFailed(final Context context, final String message,
        final Bundle resultData) {
        Map<String, Object> resultAsMap = null;
        try {
            resultAsMap = PropellerSDKUtil.toMap(resultData);
        } catch (final IllegalArgumentException e) {
            resultAsMap = null;
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e,
                "Problem converting sdk failure data bundle to a map");
        }
        if (mListener != null) {
            mListener.sdkFailed(message, resultAsMap);
        }
        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Propeller SDK Failure");
            builder.setMessage(message);
            builder
                .setPositiveButton(android.R.string.ok, null);
            builder.setCancelable(true);
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Logs an internal error and passes it on to handleSdkFailed with the log string built by
     * PropellerSDKUtil and no data.
     */
    private void reportSdkFailed(final Context context, final String message) {
        final int frameIndex = 1;
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, message, frameIndex);
        handleSdkFailed(context,
            PropellerSDKUtil.getLogString(message, frameIndex), null);
    }

    /**
     * Requires the activity, the singleton and a push token; otherwise it returns false without a
     * request. From the reply, fields of result.user and result's player token are copied into a
     * new bundle and stored through updateUserDetails.
     */
    private static boolean requestUserInfo() {
        boolean result = false;
        if ((sActivity == null) || (sInstance == null)
            || (sNotificationToken == null)) {
            result = false;
        } else {
            final WelnofenAPI.RequestCallback callback = new WelnofenAPI.RequestCallback() {
                @Override
                public void onCompleted(final Map<String, Object> responseData) {
                    super.onCompleted(responseData);
                    // A reply that arrives while the SDK UI is up is dropped, so stored user
                    // details do not change under it.
                    if (hasLaunched()) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                            "SDK active ... user info request result ignored");
                        return;
                    }
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> result = (Map<String, Object>) responseData
                        .get(WelnofenAPI.DataField.RESULT.value());
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> user = (Map<String, Object>) result
                        .get(WelnofenAPI.DataField.USER.value());
                    final Bundle userDetails = new Bundle();
                    setUserDetail(userDetails, PropellerSDKUserDetail.ID,
                        user, WelnofenAPI.DataField.ID);
                    setUserDetail(userDetails, PropellerSDKUserDetail.TOKEN,
                        result, WelnofenAPI.DataField.PLAYER_TOKEN);
                    setUserDetail(userDetails,
                        PropellerSDKUserDetail.ANALYTICS_ID, user,
                        WelnofenAPI.DataField.ANALYTICS_ID);
                    setUserDetail(userDetails, PropellerSDKUserDetail.TYPE,
                        user, WelnofenAPI.DataField.USER_TYPE);
                    setUserDetail(userDetails,
                        PropellerSDKUserDetail.START_DATE, user,
                        WelnofenAPI.DataField.CREATED_AT);
                    setUserDetail(userDetails, PropellerSDKUserDetail.AGE,
                        user, WelnofenAPI.DataField.DAYS_SINCE_CREATED);
                    setUserDetail(userDetails, PropellerSDKUserDetail.COUNTRY,
                        user, WelnofenAPI.DataField.COUNTRY_CODE);
                    setUserDetail(userDetails,
                        PropellerSDKUserDetail.TESTING_GROUP, user,
                        WelnofenAPI.DataField.TESTING_GROUP);
                    setUserDetail(userDetails,
                        PropellerSDKUserDetail.ANALYTICS_DIVISOR, user,
                        WelnofenAPI.DataField.ANALYTICS_DIVISOR);
                    // updateUserDetails normalises the start date and stores the bundle built from
                    // this reply.
                    if (!PropellerSDK.instance().updateUserDetails(userDetails)) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                            "Unable to update user details");
                    } else {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                            "Logged in user");
                    }
                }

                // Copies one field as trimmed text, so " 42 " becomes "42"; missing or blank
                // values are logged and left out, so the bundle holds only fields the server sent.
                private boolean setUserDetail(final Bundle userDetails,
                    final PropellerSDKUserDetail userDetail,
                    final Map<String, Object> data,
                    final WelnofenAPI.DataField dataField) {
                    boolean result = false;
                    final Object userDetailValueObject = data.get(dataField
                        .value());
                    if (userDetailValueObject == null) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                            "Missing " + dataField.name() + " info field");
                    } else {
                        final String userDetailValue = userDetailValueObject
                            .toString().trim();
                        if (TextUtils.isEmpty(userDetailValue)) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                                "Invalid " + dataField.name() + " info field");
                        } else {
                            userDetails.putString(userDetail.value(),
                                userDetailValue);
                            result = true;
                        }
                    }
                    return result;
                }
            };
            result = WelnofenAPI.instance().requestUserInfo(sActivity,
                PropellerSDKUtil.getUID(sActivity), sNotificationToken,
                sNotificationVersion, callback);
        }
        return result;
    }

    /**
     * Sums the COUNT of each player entry, stores the total and broadcasts it; counts 2 and 3
     * broadcast 5, and an empty result broadcasts 0.
     */
    private boolean requestChallengeCounts(final List<String> tournaments) {
        final WelnofenAPI.RequestCallback callback = new WelnofenAPI.RequestCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onCompleted(final Map<String, Object> responseData) {
                super.onCompleted(responseData);
                final List<Object> result = (List<Object>) responseData
                    .get(WelnofenAPI.DataField.RESULT.value());
                int count = 0;
                for (final Object resultItem : result) {
                    final Map<String, Object> player = (Map<String, Object>) resultItem;
                    final int playerCount = (Integer) player
                        .get(WelnofenAPI.DataField.COUNT.value());
                    final String logMessage = "retrieveChallengeCount of "
                        + playerCount;
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                        logMessage);
                    count += playerCount;
                }
                final PropellerSDK propellerSDK = PropellerSDK.instance();
                if (propellerSDK == null) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                        "Propeller SDK instance is null");
                } else {
                    propellerSDK.setChallengeCounts(count);
                    propellerSDK.broadcastChallengeCount(propellerSDK
                        .getChallengeCounts());
                }
            }
        };
        return WelnofenAPI.instance().requestChallengeCounts(sActivity,
            tournaments, callback);
    }

    @SuppressWarnings("boxing")
    private boolean requestTournamentInfo(final boolean broadcastResult) {
        final WelnofenAPI.RequestCallback callback = new WelnofenAPI.RequestCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onCompleted(final Map<String, Object> responseData) {
                super.onCompleted(responseData);
                if ((responseData == null) || responseData.isEmpty()) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                        "Missing tournament info request result");
                } else {
                    final List<Object> result = (List<Object>) responseData
                        .get(WelnofenAPI.DataField.RESULT.value());
                    if (result == null) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                            "Missing tournament info result");
                    } else {
                        final List<Object> resultFiltered = new ArrayList<Object>();
                        // The country comes from the default locale unless stored user details
                        // hold a country other than "unknown".
                        String countryCode = Locale.getDefault().getCountry();
                        final Bundle userDetails = PropellerSDKStorage
                            .loadUserDetails(sActivity);
                        if (userDetails != null) {
                            final String userCountryCode = userDetails
                                .getString(PropellerSDKUserDetail.COUNTRY
                                    .value());
                            if ((userCountryCode != null)
                                && !userCountryCode.equals("unknown")) {
                                countryCode = userCountryCode;
                            }
                        }
                        final PropellerSDK propellerSDK = PropellerSDK
                            .instance();
                        if (propellerSDK == null) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                                "Propeller SDK instance is null");
                        } else {
                            for (final Object resultItemObject : result) {
                                final Map<String, Object> resultItem = (Map<String, Object>) resultItemObject;

                                // check for country in list
                                final String key = WelnofenAPI.DataField.COUNTRIES
                                    .value();
                                final List<Object> countries = (List<Object>) resultItem
                                    .get(key);
                                // Tournaments without a countries list are dropped entirely.
                                if (countries == null || countries.isEmpty()) {
                                    // ignore the tournament if missing valid
                                    // countries
                                    continue;
                                }
                                boolean isValidCountry = false;
                                for (final Object country : countries) {
                                    if (countryCode.equals(country)) {
                                        isValidCountry = true;
                                        break;
                                    }
                                }
                                if (!isValidCountry) {
                                    // ignore the tournament if current country
                                    // is not listed
                                    continue;
                                }

                                final Map<String, Object> filteredItem = new HashMap<String, Object>();
                                // This bundle collects the id, dates and custom texts that
                                // scheduleTournamentNotification reads.
                                final Bundle notificationBundle = new Bundle();

                                if (resultItem.containsKey(WelnofenAPI.DataField.ID
                                    .value())) {
                                    final String id = (String) resultItem
                                        .get(WelnofenAPI.DataField.ID.value());
                                    filteredItem.put("id", id);
                                    notificationBundle.putString("id", id);
                                }
                                if (resultItem.containsKey(WelnofenAPI.DataField.NAME
                                    .value())) {
                                    final Object name = resultItem
                                        .get(WelnofenAPI.DataField.NAME.value());
                                    filteredItem.put("name", name);
                                }
                                if (resultItem.containsKey(WelnofenAPI.DataField.CAMPAIGN_NAME
                                    .value())) {
                                    final Object campaignName = resultItem
                                        .get(WelnofenAPI.DataField.CAMPAIGN_NAME.value());
                                    filteredItem.put("campaignName",
                                        campaignName);
                                }
                                if (resultItem.containsKey(WelnofenAPI.DataField.SPONSOR_NAME
                                    .value())) {
                                    final Object sponsorName = resultItem
                                        .get(WelnofenAPI.DataField.SPONSOR_NAME.value());
                                    filteredItem.put("sponsorName",
                                        sponsorName);
                                }
                                // Dates arrive as seconds in strings and are stored in
                                // milliseconds, so "1500" becomes 1500000; getTournamentInfo
                                // divides them back to seconds.
                                if (resultItem.containsKey(WelnofenAPI.DataField.START_DATE
                                    .value())) {
                                    try {
                                        final long startDate = Long
                                            .parseLong((String) resultItem
                                                .get(WelnofenAPI.DataField.START_DATE
                                                    .value()))
                                            * 1000L;
                                        filteredItem
                                            .put("startDate", startDate);
                                        notificationBundle.putLong(
                                            "startDate", startDate);
                                    } catch (final NumberFormatException e) {
                                        PropellerSDKUtil.log(
                                            PropellerSDKUtil.LogLevel.WARN, e,
                                            "Problem parsing start date");
                                    }
                                }
                                if (resultItem
                                    .containsKey(WelnofenAPI.DataField.END_DATE.value())) {
                                    try {
                                        final long endDate = Long
                                            .parseLong((String) resultItem
                                                .get(WelnofenAPI.DataField.END_DATE
                                                    .value())) * 1000L;
                                        filteredItem.put("endDate", endDate);
                                        notificationBundle.putLong("endDate",
                                            endDate);
                                    } catch (final NumberFormatException e) {
                                        PropellerSDKUtil.log(
                                            PropellerSDKUtil.LogLevel.WARN, e,
                                            "Problem parsing end date");
                                    }
                                }
                                if (resultItem.containsKey(WelnofenAPI.DataField.SDK_LOGO
                                    .value())) {
                                    final Object logo = resultItem
                                        .get(WelnofenAPI.DataField.SDK_LOGO.value());
                                    filteredItem.put("logo", logo);
                                }
                                // notifications
                                final String notificationKey = WelnofenAPI.DataField.NOTIFICATIONS
                                    .value();
                                if (resultItem.containsKey(notificationKey)) {
                                    final Map<String, Object> notificationMap = (Map<String, Object>) resultItem
                                        .get(notificationKey);
                                    try {
                                        final Bundle resultItemNotificationBundle = PropellerSDKUtil
                                            .toBundle(notificationMap);
                                        notificationBundle.putBundle(
                                            "notifications",
                                            resultItemNotificationBundle);
                                    } catch (final IllegalArgumentException e) {
                                        PropellerSDKUtil
                                            .log(PropellerSDKUtil.LogLevel.WARN,
                                                e,
                                                "Problem converting tournament notifications data map to a bundle");
                                    }
                                }

                                if (PropellerSDKNotificationManager.isEnabled(
                                    sActivity,
                                    PropellerSDKNotificationType.LOCAL)) {
                                    // One set per tournament, shared by its four schedule calls,
                                    // so at most one of them can be scheduled at a normalised
                                    // time.
                                    final Set<PropellerSDKLocalNotification> normalizedNotifications = new HashSet<PropellerSDKLocalNotification>();
                                    final Class<?> clazz = getLocalNotificationReceiverClass(sActivity);
                                    // Call order matters because of that shared set: end, end
                                    // warning, start, start warning, and the first one whose time
                                    // gets normalised is the one kept.
                                    propellerSDK
                                        .scheduleTournamentNotification(
                                            sActivity,
                                            clazz,
                                            PropellerSDKLocalNotification.TOURNAMENT_END,
                                            notificationBundle,
                                            normalizedNotifications);
                                    propellerSDK
                                        .scheduleTournamentNotification(
                                            sActivity,
                                            clazz,
                                            PropellerSDKLocalNotification.TOURNAMENT_END_WARN,
                                            notificationBundle,
                                            normalizedNotifications);
                                    propellerSDK
                                        .scheduleTournamentNotification(
                                            sActivity,
                                            clazz,
                                            PropellerSDKLocalNotification.TOURNAMENT_START,
                                            notificationBundle,
                                            normalizedNotifications);
                                    propellerSDK
                                        .scheduleTournamentNotification(
                                            sActivity,
                                            clazz,
                                            PropellerSDKLocalNotification.TOURNAMENT_START_WARN,
                                            notificationBundle,
                                            normalizedNotifications);
                                }

                                resultFiltered.add(filteredItem);
                            }
                            final JSONArray resultAsJSONArray;
                            try {
                                resultAsJSONArray = JSONHelper
                                    .toJSONArray(resultFiltered);
                            } catch (final JSONException e) {
                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                                    "Problem encoding the tournament info");
                                // An encoding failure leaves the previously stored data in place
                                // and broadcasts nothing.
                                return;
                            }
                            PropellerSDKStorage.storeTournamentInfoData(
                                sActivity, resultAsJSONArray.toString());
                            if (broadcastResult) {
                                propellerSDK
                                    .broadcastTournamentInfo(propellerSDK
                                        .getTournamentInfo());
                            }
                        }
                    }
                }
            }
        };
        return WelnofenAPI.instance().requestTournamentInfo(sActivity, callback);
    }

    @SuppressWarnings("boxing")
    boolean requestDynamicData() {
        final Bundle dynamicData = PropellerSDKStorage
            .loadDynamicData(sActivity);
        boolean result = false;
        if (dynamicData == null) {
            result = false;
        } else {
            final String checksum = dynamicData.getString(WelnofenAPI.DataField.CHECKSUM
                .value());
            final WelnofenAPI.RequestCallback callback = new WelnofenAPI.RequestCallback() {
                @Override
                public void onCompleted(final Map<String, Object> responseData) {
                    super.onCompleted(responseData);
                    handleDynamicData(sActivity, responseData, checksum);
                }

                @Override
                public void onError(final Map<String, Object> responseData) {
                    requestDynamicDataFallback(checksum);
                }

                @Override
                public void onNonRecoverableError(final Exception e) {
                    requestDynamicDataFallback(checksum);
                }

                @Override
                public void onFailed(final HttpResponse httpResponse) {
                    requestDynamicDataFallback(checksum);
                }
            };
            result = WelnofenAPI.instance().requestDynamicData(sActivity,
                checksum, callback);
        }
        return result;
    }

    /**
     * The fallback has only a completion handler, so a failure here is not retried again.
     */
    private boolean requestDynamicDataFallback(final String checksum) {
        final WelnofenAPI.RequestCallback callback = new WelnofenAPI.RequestCallback() {
            @Override
            public void onCompleted(final Map<String, Object> responseData) {
                super.onCompleted(responseData);
                handleDynamicData(sActivity, responseData, checksum);
            }
        };
        return WelnofenAPI.instance().requestDynamicDataFallback(sActivity,
            checksum, callback);
    }

    /**
     * Rebuilds stored dynamic data only when the received checksum differs: each DATA entry is
     * saved as a JSON string under its key, empty objects and entries that fail to encode are
     * skipped, and the new checksum is added. Cached images are refreshed whenever a checksum
     * arrives, changed or not.
     */
    @SuppressWarnings("unchecked")
    private void handleDynamicData(final Context context,
        final Map<String, Object> responseData, final String checksum) {
        final Map<String, Object> result = (Map<String, Object>) responseData
            .get(WelnofenAPI.DataField.RESULT.value());
        final String receivedChecksum = (String) result
            .get(WelnofenAPI.DataField.CHECKSUM.value());
        if (TextUtils.isEmpty(receivedChecksum)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                "Missing expected checksum value from result");
        } else {
            if (!receivedChecksum.equals(checksum)) {
                final Bundle dynamicDataBundle = new Bundle();
                final Map<String, Object> dataMap = (Map<String, Object>) result
                    .get(WelnofenAPI.DataField.DATA.value());
                if ((dataMap != null) && !dataMap.isEmpty()) {
                    final Set<String> dataKeys = dataMap.keySet();
                    for (final String dataKey : dataKeys) {
                        final Map<String, Object> dataValueMap = (Map<String, Object>) dataMap
                            .get(dataKey);
                        JSONObject dataValueJSON;
                        try {
                            dataValueJSON = JSONHelper
                                .toJSONObject(dataValueMap);
                        } catch (final JSONException e) {
                            dataValueJSON = null;
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                                e, "Problem parsing dynamic data");
                            continue;
                        }
                        if (dataValueJSON.length() != 0) {
                            dynamicDataBundle.putString(dataKey,
                                dataValueJSON.toString());
                        }
                    }
                }
                dynamicDataBundle
                    .putString(WelnofenAPI.DataField.CHECKSUM.value(),
                        receivedChecksum);
                PropellerSDKStorage.storeDynamicData(context,
                    dynamicDataBundle);
            }
            updateCachedImages(context);
        }
    }

    @SuppressWarnings("boxing")
    @Override
    public void welnofenTransactionAPICallback(boolean netSuccess,
        Bundle netResult) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
            "welnofenTransactionAPICallback");
        final String transactionID = WelnofenTransactionAPI.instance()
            .vgServerTransactionID();
        // A network failure broadcasts a rollback only when a transaction id exists, and sends no
        // disconnect.
        if (!netSuccess) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                "failed netSuccess");
            if (!TextUtils.isEmpty(transactionID)) {
                final Bundle bundle = new Bundle();
                bundle.putString("transactionID", transactionID);
                broadcastVirtualGoodRollback(bundle);
            }
            return;
        } else if ((netResult == null) || netResult.isEmpty()) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                "failed netResult");
            final Bundle bundle = new Bundle();
            bundle.putString("transactionID", transactionID);
            broadcastVirtualGoodRollback(bundle);
            WelnofenTransactionAPI.instance().sendMessageToVGServer(sActivity,
                WelnofenTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
            return;
        }
        boolean success = netResult.getBoolean("success", false);
        if (!success) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                "failed success");
            final Bundle bundle = new Bundle();
            bundle.putString("transactionID", transactionID);
            broadcastVirtualGoodRollback(bundle);
            WelnofenTransactionAPI.instance().sendMessageToVGServer(sActivity,
                WelnofenTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
            return;
        }

        // handle response
        final WelnofenTransactionAPI.VGServerResponse responseType = WelnofenTransactionAPI.VGServerResponse.values()[netResult
            .getInt("type")];
        // The response type is read as an enum ordinal from the result bundle, so the order of
        // VGServerResponse must match the integers stored under "type".
        switch (responseType) {
            case VGSR_CLOSED: {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                    "VGSR_CLOSED");
            }
                break;
            case VGSR_CONNECTED: {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                    "VGSR_CONNECTED");
                success = netResult.getBoolean("result", false);
                if (success) {
                    WelnofenTransactionAPI.instance().sendMessageToVGServer(
                        sActivity, WelnofenTransactionAPI.VGServerMessage.VGSM_QUERY);
                }
            }
                break;
            case VGSR_PROCESSED: {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                    "VGSR_PROCESSED");
                success = netResult.getBoolean("result", false);
                // A false result rolls back, and the disconnect follows in either case.
                if (!success) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("transactionID", transactionID);
                    broadcastVirtualGoodRollback(bundle);
                }
                WelnofenTransactionAPI.instance().sendMessageToVGServer(
                    sActivity, WelnofenTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
            }
                break;
            case VGSR_QUERYRESULT: {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                    "VGSR_QUERYRESULT");
                final Map<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("transactionID", transactionID);
                // The goods arrive as a JSON array string; if it cannot be parsed, the broadcast
                // still carries the transaction id with an empty list and the session is closed.
                final String result = netResult.getString("result");
                final List<Object> resultList = new ArrayList<Object>();
                try {
                    final JSONArray resultJSONArray = new JSONArray(result);
                    resultList.addAll(JSONHelper.toList(resultJSONArray, false));
                } catch (final JSONException e) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                        "Problem converting virtual goods JSON to a list");
                }
                resultMap.put("virtualGoods", resultList);
                Bundle bundle = null;
                try {
                    bundle = PropellerSDKUtil.toBundle(resultMap);
                } catch (final IllegalArgumentException e) {
                    bundle = null;
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e,
                        "Problem converting virtual goods data map to a bundle");
                }
                broadcastVirtualGoodList(bundle);
                if (resultList.isEmpty()) {
                    WelnofenTransactionAPI.instance().sendMessageToVGServer(
                        sActivity, WelnofenTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
                }
            }
                break;
            default:
                break;
        }
    }

    /**
     * Opens a session with CONNECT unless one is already active; the CONNECTED reply continues the
     * exchange.
     */
    private void requestVirtualGoods() {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
            "requestVirtualGoods");
        if (!WelnofenTransactionAPI.instance().vgServerActive()) {
            WelnofenTransactionAPI.instance().sendMessageToVGServer(sActivity,
                WelnofenTransactionAPI.VGServerMessage.VGSM_CONNECT);
        }
    }

    /**
     * Does nothing unless a session with a transaction id is open. If the PROCESS message cannot
     * be sent, a rollback is broadcast at once; declining only disconnects.
     */
    private void ackVirtualGoods(final String transactionId,
        final boolean consumed) {
        if (!WelnofenTransactionAPI.instance().vgServerActive()) {
            return;
        }
        final String transactionID = WelnofenTransactionAPI.instance()
            .vgServerTransactionID();
        if (TextUtils.isEmpty(transactionID)) {
            return;
        }

        if (consumed) {
            final boolean sentMessage = WelnofenTransactionAPI.instance()
                .sendMessageToVGServer(sActivity, WelnofenTransactionAPI.VGServerMessage.VGSM_PROCESS);
            if (!sentMessage) {
                final Bundle bundle = new Bundle();
                bundle.putString("transactionID", transactionID);
                broadcastVirtualGoodRollback(bundle);
            }
        } else {
            WelnofenTransactionAPI.instance().sendMessageToVGServer(sActivity,
                WelnofenTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
        }
    }

    /**
     * These broadcasts stay inside the app through LocalBroadcastManager, so hosts register a
     * local receiver for each action string.
     */
    private void broadcastChallengeCount(final int count) {
        final Intent intent = new Intent(
            "PropellerSDKChallengeCountChanged");
        intent.putExtra("count",
            count);
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager
            .getInstance(sActivity);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null bundle still sends the intent, just without extras, meaning no active tournament.
     */
    private void broadcastTournamentInfo(final Bundle data) {
        final Intent intent = new Intent(
            "PropellerSDKTournamentInfo");
        if (data != null) {
            intent.putExtras(data);
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager
            .getInstance(sActivity);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the transaction id and the virtual goods list, or no extras if conversion failed.
     */
    private void broadcastVirtualGoodList(final Bundle resultData) {
        final Intent intent = new Intent(
            "PropellerSDKVirtualGoodList");
        if (resultData != null) {
            intent.putExtras(resultData);
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager
            .getInstance(sActivity);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the id of the transaction to undo.
     */
    private void broadcastVirtualGoodRollback(final Bundle resultData) {
        final Intent intent = new Intent(
            "PropellerSDKVirtualGoodRollback");
        if (resultData != null) {
            intent.putExtras(resultData);
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager
            .getInstance(sActivity);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Decides per user whether analytics go out. A divisor stored from the server wins, and any
     * value but "0" enables. Without it, the last up to seven digits of the analytics id form a
     * seed and the user is sampled when the seed divides evenly by the dynamic sampling factor.
     */
    boolean shouldSendAnalytics() {
        final Bundle userDetails = PropellerSDKStorage
            .loadUserDetails(sActivity);
        if (userDetails == null) {
            return false;
        }
        final String analyticsDivisor = userDetails
            .getString(PropellerSDKUserDetail.ANALYTICS_DIVISOR.value());
        // check for non-default divisor
        if (analyticsDivisor != null) {
            return !analyticsDivisor.equals("0");
        }
        // fall back to sampling by the digits of the analytics id
        final long samplingDivisor = (Long) PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR
            .value(sActivity);
        final String analyticsId = userDetails
            .getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
        if (TextUtils.isEmpty(analyticsId)) {
            return false;
        }
        final Pattern nonDigitPattern = Pattern.compile("[^0-9]+",
            Pattern.CASE_INSENSITIVE);
        // Strips every non-digit, such as UUID letters and dashes, leaving only the digits.
        final String analyticsIdNumbers = nonDigitPattern.matcher(analyticsId)
            .replaceAll("");
        final int analyticsIdentifierLength = analyticsIdNumbers.length();
        if (analyticsIdentifierLength == 0) {
            return false;
        }
        // Seven digits stay below Integer.MAX_VALUE, so valueOf cannot overflow. Example: digits
        // 123456789 give seed 3456789; with factor 3 the remainder is 0, so events are sent.
        final int seedDigits = 7;
        final String analyticsIdentifierSeed = analyticsIdNumbers.substring(
            Math.max(0, analyticsIdentifierLength - seedDigits), analyticsIdentifierLength);
        Integer analyticsSeed = 0;
        try {
            analyticsSeed = Integer.valueOf(analyticsIdentifierSeed);
        } catch (final NumberFormatException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                "Problem parsing analytics sampling seed");
            return false;
        }
        return (analyticsSeed % samplingDivisor) == 0;
    }

    void sendAnalytics(final String name) {
        sendAnalytics(name, null);
    }

    /**
     * Callers check shouldSendAnalytics first; here the event is sent when online and cached by
     * PropellerSDKAnalytics otherwise.
     */
    void sendAnalytics(
        final String name,
        final Map<PropellerSDKAnalytics.Property, Object> additionalDetails) {
        if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
            PropellerSDKAnalytics.instance().send(sActivity, name,
                additionalDetails);
        } else {
            PropellerSDKAnalytics.instance().cache(sActivity, name,
                additionalDetails);
        }
    }

    /**
     * Schedules one alarm for a tournament and notification type. Text comes from the tournament's
     * notifications bundle under the type's value, and an empty string there turns that
     * notification off. Only END_WARN and START have default texts, so END and START_WARN are
     * scheduled only when the server supplies text.
     */
    private boolean scheduleTournamentNotification(final Context context,
        final Class<?> clazz, final PropellerSDKLocalNotification type,
        final Bundle notification, final Set<PropellerSDKLocalNotification> normalizedSet) {
        if ((context == null) || (type == null) || (notification == null) || notification.isEmpty() || (normalizedSet == null)) {
            return false;
        }
        final String id = notification.getString("id");
        if (id == null) {
            return false;
        }
        long dateTime = 0;
        String text = null;

        final Bundle notifications = notification.getBundle("notifications");
        if ((notifications != null) && !notifications.isEmpty()) {
            text = notifications.getString(type.value());
            if ((text != null) && text.equals("")) {
                return false;
            }
        }

        // text
        if (text == null) {
            switch (type) {
                case TOURNAMENT_END_WARN:
                    text = "Tournament is ending soon. Play more to improve you chance of winning.";
                    break;
                case TOURNAMENT_START:
                    text = "A new tournament has started";
                    break;
                default:
                    return false;
            }
        }

        // date time
        switch (type) {
            case TOURNAMENT_END:
                dateTime = notification.getLong("endDate");
                break;
            case TOURNAMENT_END_WARN:
                dateTime = notification.getLong("endDate");
                break;
            case TOURNAMENT_START:
                dateTime = notification.getLong("startDate");
                break;
            case TOURNAMENT_START_WARN:
                dateTime = notification.getLong("startDate");
                break;
            default:
                return false;
        }
        // A missing date reads as 0 and skips the notification.
        if (dateTime == 0) {
            return false;
        }
        // Warnings fire early: the end warning three hours before the end, the start warning one
        // day before the start. Example: an end at 50000000 ms warns at 50000000 - 10800000 =
        // 39200000.
        switch (type) {
            case TOURNAMENT_END_WARN:
                dateTime -= (DateUtils.HOUR_IN_MILLIS * 3L);
                break;
            case TOURNAMENT_START_WARN:
                dateTime -= DateUtils.DAY_IN_MILLIS;
                break;
            default:
                break;
        }

        // normalize date
        final long normalizedDateTime = PropellerSDKUtil
            .normalizeLocalNotificationTime(dateTime);
        // If PropellerSDKUtil moves the time, the type joins the shared set, and a second moved
        // type for the same tournament is not scheduled.
        final boolean isNormalizedDateTime = (normalizedDateTime != dateTime);
        if (isNormalizedDateTime) {
            normalizedSet.add(type);
            if (normalizedSet.size() > 1) {
                return false;
            }
        }

        final Bundle bundle = new Bundle();
        bundle.putString(NOTIFICATION_KEY_TICKER, text);
        bundle.putString(NOTIFICATION_KEY_TITLE,
            PropellerSDKUtil.getApplicationLabel(context));
        bundle.putString(NOTIFICATION_KEY_TEXT, text);
        bundle.putInt(NOTIFICATION_KEY_NUMBER, 0);

        // The alarm is keyed by type.notificationId(id), the same id cancelTournamentNotifications
        // uses.
        return PropellerSDKUtil.scheduleAlarm(context,
            type.notificationId(id), clazz, bundle,
            (isNormalizedDateTime ? normalizedDateTime : dateTime),
            Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Cancels the alarms of one type for every stored tournament that has an id; returns false
     * only for missing arguments or when no tournaments are stored.
     */
    private boolean cancelTournamentNotifications(final Context context,
        final Class<?> clazz, final PropellerSDKLocalNotification type,
        final List<Object> tournaments) {
        if ((context == null) || (clazz == null) || (type == null)
            || (tournaments == null) || tournaments.isEmpty()) {
            return false;
        }
        for (final Object tournamentObject : tournaments) {
            if (tournamentObject == null) {
                continue;
            }
            final Bundle tournament = (Bundle) tournamentObject;
            final String id = tournament.getString("id");
            if (id != null) {
                final String notificationId = type.notificationId(id);
                PropellerSDKUtil.cancelAlarm(context, notificationId, clazz);
            }
        }
        return true;
    }

    @SuppressLint("DefaultLocale")
    private boolean requestSocialLoginPermission(final Context context,
        final Runnable clickRunnable, final Runnable cancelRunnable) {
        // only request provider names if set for login
        final Set<String> providerNames = mSocialProviderManager
            .getProviders(new String[] { PropellerSDKSocialAction.LOGIN.value() });
        String providerName = "";
        for (final String item : providerNames) {
            final String string = item.trim();
            if (!TextUtils.isEmpty(string)) {
                providerName = string;
            }
        }
        if (providerName.length() > 0) {
            providerName = providerName.substring(0, 1).toUpperCase()
                + providerName.substring(1, providerName.length());
        }
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Connect with ").append(providerName)
            .append(" to play your friends");
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                    sActivity)
                    .setCancelable(true)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(stringBuilder.toString())
                    .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                final int which) {
                                clickRunnable.run();
                            }
                        })
                    .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                final int which) {
                                cancelRunnable.run();
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            cancelRunnable.run();
                        }
                    });
                builder.show();
            }
        });
        return true;
    }

    /**
     * Enabling or disabling push calls register or unregister on the optional GCM class by
     * reflection, so the app runs without that library. Enabling local clears the tournament-sync
     * cooldown in memory and storage; disabling cancels all four alarm types for stored
     * tournaments. The host's static listener is told afterwards, except for unknown types.
     */
    private PropellerSDKNotificationListener getNotificationListener() {
        return new PropellerSDKNotificationListener() {
            @Override
            public void sdkOnNotificationEnabled(final Context context,
                final PropellerSDKNotificationType type) {
                switch (type) {
                    case PUSH: {
                        try {
                            final String className = "org.welnofen.lib.propeller.gcm.PropellerSDKGCM";
                            // Loads the class without initialising it and invokes its static
                            // register(Context); a missing class is only logged as a warning.
                            final Class<?> clazz = Class.forName(className,
                                false, getClass().getClassLoader());
                            final Method method = clazz.getMethod("register",
                                new Class<?>[] { Context.class });
                            method.invoke(null, new Object[] { context });
                        } catch (final ClassNotFoundException e) {
                            PropellerSDKUtil
                                .log(PropellerSDKUtil.LogLevel.WARN, e,
                                    "Propeller SDK GCM library is not being used");
                        } catch (final Exception e) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                                e,
                                "Problem invoking the registration with the GCM");
                        }
                    }
                        break;
                    case LOCAL: {
                        // clear tournament cooldowns
                        final String key = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO
                            .key();
                        PropellerSDKCooldownManager.instance().clear(key);
                        PropellerSDKStorage.storeCooldownData(context, key, 0);
                    }
                        break;
                    default:
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                            "Unhandled notification type " + type.name());
                        return;
                }
                if (sNotificationListener != null) {
                    sNotificationListener.sdkOnNotificationEnabled(context,
                        type);
                }
            }

            @Override
            public void sdkOnNotificationDisabled(final Context context,
                final PropellerSDKNotificationType type) {
                switch (type) {
                    case PUSH: {
                        try {
                            final String className = "org.welnofen.lib.propeller.gcm.PropellerSDKGCM";
                            final Class<?> clazz = Class.forName(className,
                                false, getClass().getClassLoader());
                            final Method method = clazz.getMethod(
                                "unregister", new Class<?>[] { Context.class });
                            method.invoke(null, new Object[] { context });
                        } catch (final ClassNotFoundException e) {
                            PropellerSDKUtil
                                .log(PropellerSDKUtil.LogLevel.WARN, e,
                                    "Propeller SDK GCM library is not being used");
                        } catch (final Exception e) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                                e,
                                "Problem invoking the unregistration with the GCM");
                        }
                    }
                        break;
                    case LOCAL: {
                        // Cancellation uses the same receiver class and ids as scheduling, for
                        // every stored tournament.
                        final Class<?> clazz = getLocalNotificationReceiverClass(context);
                        final List<Object> tournaments = getTournaments();
                        cancelTournamentNotifications(context, clazz,
                            PropellerSDKLocalNotification.TOURNAMENT_END,
                            tournaments);
                        cancelTournamentNotifications(context, clazz,
                            PropellerSDKLocalNotification.TOURNAMENT_END_WARN,
                            tournaments);
                        cancelTournamentNotifications(context, clazz,
                            PropellerSDKLocalNotification.TOURNAMENT_START,
                            tournaments);
                        cancelTournamentNotifications(context, clazz,
                            PropellerSDKLocalNotification.TOURNAMENT_START_WARN,
                            tournaments);
                    }
                        break;
                    default:
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                            "Unhandled notification type " + type.name());
                        return;
                }
                if (sNotificationListener != null) {
                    sNotificationListener.sdkOnNotificationDisabled(context,
                        type);
                }
            }
        };
    }

    /**
     * Static, so it can be set before initialize; it is called after the SDK's own handling of
     * each type.
     */
    public static void setNotificationListener(
        final PropellerSDKNotificationListener listener) {
        sNotificationListener = listener;
    }

    /**
     * A null type returns false; otherwise the manager's result is returned.
     */
    public boolean enableNotification(
        final PropellerSDKNotificationType type) {
        if (type != null) {
            return mNotificationManager.setEnabled(sActivity, true, type);
        }
        return false;
    }

    public boolean disableNotification(
        final PropellerSDKNotificationType type) {
        if (type != null) {
            return mNotificationManager.setEnabled(sActivity, false, type);
        }
        return false;
    }

    /**
     * Static check that works without an initialised SDK; null arguments give false.
     */
    public static boolean isNotificationEnabled(final Context context,
        final PropellerSDKNotificationType type) {
        if ((context != null) && (type != null)) {
            return PropellerSDKNotificationManager.isEnabled(context, type);
        }
        return false;
    }
}
