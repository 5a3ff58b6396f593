package org.welnofen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.welnofen.example.ExampleGameActivity;
import org.welnofen.stubs.StandInServer;

/** Issue 4: the game's server calls, run as a game runs them against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WelnofenAPITest {

    /**
     * One application context for the whole test; SDK storage made through it survives the
     * restarts inside a test.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * In epoch seconds, the unit of the tournaments' startDate and endDate.
     */
    private final long mNow = System.currentTimeMillis() / 1000L;

    private StandInServer mServer;

    private ActivityController<ExampleGameActivity> mController;

    private ExampleGameActivity mGame;

    /**
     * Server data with a user whose deviceId is this device's UID, two challenge counts under
     * tournament "0" and three tournaments. t-us runs from 60 s ago to one hour ahead, t-ca from
     * one hour ago to two hours ahead, and t-ca-next is given by relative offsets. The argument is
     * inserted as raw JSON for the dynamicData entry.
     */
    private String data(final String dynamicData) {
        return """
            {"games": {"game-1": "secret-1"},
             "users": [{"deviceId": "%s", "id": "u1", "playerToken": "pt-1", "analyticsId": "a-1",
               "type": "player", "createdAt": "2013-05-01T10:00:00Z", "daysSinceCreated": 12,
               "country": "CA", "testingGroup": "B", "analyticsDivisor": "1"}],
             "challengeCounts": {"0": [{"player": "p1", "count": 2}, {"player": "p2", "count": 3}]},
             "tournaments": [
               {"id": "t-us", "name": "US cup", "startDate": %d, "endDate": %d, "countries": ["US"]},
               {"id": "t-ca", "name": "CA cup", "startDate": %d, "endDate": %d, "countries": ["CA"]},
               {"id": "t-ca-next", "startsIn": 86400, "endsIn": 172800, "countries": ["CA"]}],
             "files": {"images/land1.png": "bGFuZDE=", "images/land2.png": "bGFuZDI="},
             "dynamicData": %s}
            """.formatted(PropellerSDKUtil.getUID(mContext), mNow - 60, mNow + 3600,
            mNow - 3600, mNow + 7200, dynamicData);
    }

    /** Starts the game (a new process when the server already runs) and lets start-up finish. */
    private void startGame() {
        // setup() takes the activity through create, start and resume, the same way a launch does.
        mController = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        mGame = mController.get();
        // Gives the start-up requests time to finish and deliver their results on the main looper.
        SdkTestSupport.settle(300);
    }

    private void restartGame() {
        // Statics are reset before the activity is built, so it starts as a new process would
        // while storage stays the same.
        SdkTestSupport.restart();
        startGame();
    }

    private Intent lastBroadcast(final String action) {
        // Keeps the latest matching intent, or null when none was sent.
        Intent last = null;
        for (final Intent intent : mGame.broadcasts) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    private long tokenRequests(final String token) {
        // Counts /api/user requests that carry this token, which shows whether a repeated token
        // was sent again.
        return mServer.requests().stream()
            .filter(r -> r.path.equals("/api/user") && token.equals(r.params.get("token"))).count();
    }

    @After
    public void tearDown() {
        // Also drops the static server reference, so the next test's server starts with an empty
        // request log.
        SdkTestSupport.stopServer();
    }

    @Test
    public void notificationTokenRequestsAndStoresUserInfo() {
        mServer = SdkTestSupport.startServer(data("{}"));
        startGame();
        PropellerSDK.setNotificationToken("tok-1");
        // The stored user ID changes to u1 only once the /api/user answer has been handled.
        SdkTestSupport.waitFor(() -> "u1".equals(PropellerSDKStorage.loadUserDetails(mContext)
            .getString(PropellerSDKUserDetail.ID.value())));
        assertEquals(1, tokenRequests("tok-1"));
        assertEquals(PropellerSDKUtil.getUID(mContext), mServer.last("/api/user").params.get("deviceId"));
        assertEquals("tok-1", mServer.last("/api/user").params.get("token"));
        assertEquals("2", mServer.last("/api/user").params.get("version"));
        final Bundle user = PropellerSDKStorage.loadUserDetails(mContext);
        assertEquals("pt-1", user.getString(PropellerSDKUserDetail.TOKEN.value()));
        assertEquals("a-1", user.getString(PropellerSDKUserDetail.ANALYTICS_ID.value()));
        assertEquals("player", user.getString(PropellerSDKUserDetail.TYPE.value()));
        // The test expects the server's ISO timestamp to be stored with a space in place of the T
        // and without the trailing Z.
        assertEquals("2013-05-01 10:00:00", user.getString(PropellerSDKUserDetail.START_DATE.value()));
        // daysSinceCreated comes back as a number but is expected to be stored as the string "12".
        assertEquals("12", user.getString(PropellerSDKUserDetail.AGE.value()));
        assertEquals("CA", user.getString(PropellerSDKUserDetail.COUNTRY.value()));
        assertEquals("B", user.getString(PropellerSDKUserDetail.TESTING_GROUP.value()));
        assertEquals("1", user.getString(PropellerSDKUserDetail.ANALYTICS_DIVISOR.value()));
        PropellerSDK.setNotificationToken("tok-1");
        // Time for a request that must not happen: the same token a second time leaves the count
        // at one.
        SdkTestSupport.settle(200);
        assertEquals(1, tokenRequests("tok-1"));
    }

    @Test
    public void challengeCountsAreSummed() {
        mServer = SdkTestSupport.startServer(data("{}"));
        startGame();
        PropellerSDK.instance().syncChallengeCounts();
        SdkTestSupport.waitFor(() -> lastBroadcast("PropellerSDKChallengeCountChanged") != null);
        // The two per-player counts, 2 and 3, are expected to be summed to 5.
        assertEquals(5, lastBroadcast("PropellerSDKChallengeCountChanged").getIntExtra("count", -1));
        // The request is expected to name tournament "0", the key the server's challengeCounts
        // use.
        assertEquals("0", mServer.last("/challenge/counts").params.get("tournamentIds"));
    }

    @Test
    public void tournamentInfoIsFilteredByCountryAndRespectsCooldowns() {
        // The 60 s cooldown for tournament info comes from dynamic data.
        mServer = SdkTestSupport.startServer(data("{\"data\": {\"cooldownSyncTournamentInfo\": 60}}"));
        startGame();
        // The start-up request started the cooldown: the stored one (device locale US) is broadcast.
        SdkTestSupport.waitFor(() -> PropellerSDKStorage.loadTournamentInfoData(mContext) != null);
        // Inside the cooldown, so this is expected to broadcast the stored t-us without a second
        // request.
        PropellerSDK.instance().syncTournamentInfo();
        SdkTestSupport.waitFor(() -> lastBroadcast("PropellerSDKTournamentInfo") != null);
        assertEquals("t-us", lastBroadcast("PropellerSDKTournamentInfo").getStringExtra("id"));
        assertEquals(1, mServer.count("/tournament/info"));
        // The user's country (CA) comes with the user info.
        PropellerSDK.setNotificationToken("tok-1");
        SdkTestSupport.waitFor(() -> "CA".equals(PropellerSDKStorage.loadUserDetails(mContext)
            .getString(PropellerSDKUserDetail.COUNTRY.value())));
        // A cooldown stored 10 hours ahead is restored at the next start, capped at 60 s.
        final String key = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key();
        // 36,000,000 ms is ten hours, far past the 60 s cooldown setting.
        PropellerSDKStorage.storeCooldownData(mContext, key, System.currentTimeMillis() + 36000000L);
        restartGame();
        // Still one request: the restored cooldown has not run out.
        assertEquals(1, mServer.count("/tournament/info"));
        // The stored end is expected to be no later than now plus 60,000 ms, so the ten-hour value
        // was cut down to the 60 s setting.
        assertTrue(PropellerSDKStorage.loadCooldownData(mContext, key) <= System.currentTimeMillis() + 60000L);
        // An expired cooldown: start-up asks again, and only the CA tournaments are stored.
        PropellerSDKStorage.storeCooldownData(mContext, key, 0L);
        restartGame();
        SdkTestSupport.waitFor(() -> PropellerSDKStorage.loadTournamentInfoData(mContext).contains("t-ca"));
        assertEquals(2, mServer.count("/tournament/info"));
        final String stored = PropellerSDKStorage.loadTournamentInfoData(mContext);
        // Country CA keeps both CA tournaments and drops the US one.
        assertTrue(stored, stored.contains("t-ca") && stored.contains("t-ca-next") && !stored.contains("t-us"));
        PropellerSDK.instance().syncTournamentInfo();
        SdkTestSupport.waitFor(() -> lastBroadcast("PropellerSDKTournamentInfo") != null);
        final Intent info = lastBroadcast("PropellerSDKTournamentInfo");
        // The current tournament t-ca is broadcast rather than the later t-ca-next, with its start
        // and end in seconds as given in data().
        assertEquals("t-ca", info.getStringExtra("id"));
        assertEquals(mNow - 3600, info.getLongExtra("startDate", 0));
        assertEquals(mNow + 7200, info.getLongExtra("endDate", 0));
        // This sync was inside the new cooldown, so the request count stays at two.
        assertEquals(2, mServer.count("/tournament/info"));
    }

    @Test
    public void dynamicDataChecksumFallbackAndImageCache() throws Exception {
        // A cooldown of 0 makes every start-up ask for dynamic data; %s is filled with the image
        // file name.
        final String land = "\"landscapeLoadingScreen\": \"${server}/cdn/images/%s\", \"cooldownRequestDynamicData\": 0";
        mServer = SdkTestSupport.startServer(data("{\"checksum\": \"c1\", \"data\": {\"analyticsSamplingFactor\": 7, "
            + "\"timeoutLoadingScreen\": 5, " + land.formatted("land1.png") + "}}"));
        startGame();
        // A new checksum: the data is stored and wins over the defaults; the image is cached.
        SdkTestSupport.waitFor(() -> "c1".equals(PropellerSDKStorage.loadDynamicData(mContext).getString("checksum")));
        // 7 and 5 are the server's values, read back through the dynamic data accessors.
        assertEquals(7L, PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(mContext));
        assertEquals(5L, PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN.value(mContext));
        SdkTestSupport.waitFor(() -> PropellerSDKStorage.loadCachedImageData(mContext).containsKey("landscapeLoadingScreen"));
        final File land1 = new File(PropellerSDKStorage.loadCachedImageData(mContext).getString("landscapeLoadingScreen"));
        // The cached file is expected to hold the bytes the server's files map gives for
        // images/land1.png.
        assertEquals("land1", new String(Files.readAllBytes(land1.toPath())));
        // The same checksum changes nothing, even when the server's values differ.
        mServer.setData(data("{\"checksum\": \"c1\", \"data\": {\"analyticsSamplingFactor\": 9}}"));
        restartGame();
        // Two dynamic data requests: one at the first start-up and one after the restart.
        SdkTestSupport.waitFor(() -> mServer.count("/api/dynamicdata") == 2);
        SdkTestSupport.settle(200);
        // The request carries the stored checksum c1, so the server's new value 9 is not applied
        // and 7 remains.
        assertEquals("c1", mServer.last("/api/dynamicdata").params.get("checksum"));
        assertEquals(7L, PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(mContext));
        // A new image name replaces the cached file.
        mServer.setData(data("{\"checksum\": \"c2\", \"data\": {\"analyticsSamplingFactor\": 9, "
            + land.formatted("land2.png") + "}}"));
        restartGame();
        SdkTestSupport.waitFor(() -> PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(mContext).equals(9L));
        SdkTestSupport.waitFor(() -> PropellerSDKStorage.loadCachedImageData(mContext)
            .getString("landscapeLoadingScreen").endsWith("land2.png"));
        // A new checksum with another image name: value 9 is applied, land2.png is cached and the
        // old land1 file is removed.
        SdkTestSupport.waitFor(() -> !land1.exists());
        // An error answer falls back to the CDN's file.
        mServer.setData(data("{\"checksum\": \"c3\", \"data\": {\"analyticsSamplingFactor\": 11}}")
            .replace("\"games\"", "\"errors\": {\"/api/dynamicdata\": 500}, \"games\""));
        restartGame();
        SdkTestSupport.waitFor(() -> PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(mContext).equals(11L));
        // The fallback fetches the file for game-1, the game id in the data, and its values
        // (checksum c3, factor 11) are applied.
        assertEquals(1, mServer.count("/cdn/game-1/dynamicdata.json"));
    }

    @Test
    public void analyticsAreSentOrCachedOffline() {
        mServer = SdkTestSupport.startServer(data("{}"));
        startGame();
        // Start-up sends one analytics request carrying a single "App run" event of type init.
        SdkTestSupport.waitFor(() -> mServer.count("/api/analytics") == 1);
        assertEquals(Arrays.asList("App run"), mServer.analyticsEventNames());
        assertTrue(mServer.last("/api/analytics").params.get("events").contains("\"appRunType\":\"init\""));
        // Offline, the "App run" of a return from the background is cached...
        final ConnectivityManager connectivity = mContext.getSystemService(ConnectivityManager.class);
        // Kept so the same network can be restored later.
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Pause and resume act as a return from the background with no network active.
        mController.pause().resume();
        SdkTestSupport.settle(200);
        // No new request while offline: the resume event stays cached.
        assertEquals(1, mServer.count("/api/analytics"));
        // ...and goes out with the next event once back online.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        mGame.openTournaments();
        SdkTestSupport.waitFor(() -> mServer.count("/api/analytics") == 2);
        // The server lists event names across all requests, so the second request added the cached
        // "App run" and the new "Launch".
        assertEquals(Arrays.asList("App run", "App run", "Launch"), mServer.analyticsEventNames());
        assertTrue(mServer.last("/api/analytics").params.get("events").contains("\"appRunType\":\"resume\""));
        // The init event went out in the first request and is not sent again.
        assertFalse(mServer.last("/api/analytics").params.get("events").contains("\"appRunType\":\"init\""));
    }
}
