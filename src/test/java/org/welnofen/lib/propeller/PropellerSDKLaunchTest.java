/*
 * Tests launching the SDK screen with a plain Activity as the game, against a local server started
 * with empty data. start() runs onCreate and then initialize and returns the instance. Each check
 * takes the next intent the game started for a result and reads the launch parameters from its
 * bundle extra.
 */
package org.welnofen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import junit.framework.AssertionFailedError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welnofen.example.ExampleGameActivity;

/** Start, launch, launch with a match result, orientation and the delayed launch. */
@RunWith(RobolectricTestRunner.class)
public class PropellerSDKLaunchTest {

    private Activity mGame;

    @Before
    public void setUp() {
        SdkTestSupport.startServer("{}");
        mGame = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopServer();
    }

    private PropellerSDK start() {
        PropellerSDK.onCreate(mGame);
        PropellerSDK.initialize("game-1", "secret-1");
        return PropellerSDK.instance();
    }

    /**
     * The key is the launched component's package name followed by ".intent_extra_psdk_params".
     */
    private static Bundle params(final Intent intent) {
        return intent.getBundleExtra(intent.getComponent().getPackageName()
            + ".intent_extra_psdk_params");
    }

    /**
     * Consumes the next started intent, or returns null when nothing was started; the tests use
     * that null to show a launch did not happen.
     */
    private ShadowActivity.IntentForResult launched() {
        return shadowOf(mGame).getNextStartedActivityForResult();
    }

    /**
     * Calling initialize before onCreate throws, and so does an empty game id. A second initialize
     * keeps the first instance and the first values, so the launch still carries game-1.
     */
    @Test
    public void initializeChecksItsCallsAndKeepsTheFirstValues() {
        assertThrows(AssertionFailedError.class,
            () -> PropellerSDK.initialize("game-1", "secret-1"));
        PropellerSDK.onCreate(mGame);
        assertThrows(AssertionFailedError.class, () -> PropellerSDK.initialize("", "secret-1"));
        final PropellerSDK sdk = start();
        PropellerSDK.initialize("game-2", "secret-2");
        assertSame(sdk, PropellerSDK.instance());
        assertTrue(sdk.launch(null));
        assertEquals("game-1", params(launched().intent).getString("gameID"));
    }

    @Test
    public void useSandboxPicksTheSandboxServers() {
        SdkTestSupport.resetStatics();
        PropellerSDK.useSandbox();
        start().launch(null);
        assertTrue(launched().intent.getExtras().get("org.welnofen.lib.propeller.intent_extra_psdk_url")
            .toString().startsWith("https://sdk-sandbox."));
    }

    @Test
    public void launchOpensTheScreenWithTheLaunchParameters() {
        assertTrue(start().launch(null));
        final ShadowActivity.IntentForResult started = launched();
        assertEquals(123456, started.requestCode);
        assertEquals(PropellerSDKActivity.class.getName(),
            started.intent.getComponent().getClassName());
        final Bundle params = params(started.intent);
        assertEquals("launch", params.getString("action"));
        assertEquals("secret-1", params.getString("gameSecret"));
        assertEquals(PropellerSDKUtil.getUID(mGame), params.getString("deviceID"));
        assertEquals("Android", params.getString("osType"));
        // With no host login and no player signed in on a fresh start, both flags are the string
        // "0".
        assertEquals("0", params.getString("hostLogin"));
        assertEquals("0", params.getString("userPresent"));
        assertFalse(params.getString("analyticsID").isEmpty());

        final PropellerSDKActivity screen = Robolectric.buildActivity(
            PropellerSDKActivity.class, started.intent).setup().get();
        final ViewGroup content = (ViewGroup) ((ViewGroup) screen
            .findViewById(android.R.id.content)).getChildAt(0);
        // The web view may be the first or the second child of the content root, so both positions
        // are checked.
        final View webView = content.getChildAt(0) instanceof WebView ? content.getChildAt(0)
            : content.getChildAt(1);
        final String url = shadowOf((WebView) webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(SdkTestSupport.server().baseUrl() + "/sdk?"));
        // Entries that end in "=" are only checked for presence, since their values depend on the
        // device.
        for (final String key : new String[] { "action=launch", "gameID=game-1", "osVersion=",
            "platform=", "screenDensity=", "orientation=portrait", "screenWidth=", "screenHeight=",
            "cacheBust=" }) {
            assertTrue(key, url.contains(key));
        }
    }

    /**
     * Traced case by case: a result with score 42 launches with action "result", and a later plain
     * launch sends the stored result again with score 42. Without a score, launchWithMatchResult
     * still returns true but the action is "launch" and the stored result is gone. A score that is
     * a plain Object is refused, and nothing is started.
     */
    @Test
    public void aMatchResultIsStoredAndSentAgainUntilCleared() {
        final PropellerSDK sdk = start();
        final Map<String, Object> result = new HashMap<String, Object>();
        result.put("tournamentID", "t1");
        result.put("matchID", "m1");
        result.put("score", 42);
        assertTrue(sdk.launchWithMatchResult(result, null));
        assertEquals("result", params(launched().intent).getString("action"));
        assertTrue(sdk.launch(null));
        final Bundle again = params(launched().intent);
        assertEquals("result", again.getString("action"));
        assertEquals(42, again.getInt("score"));

        result.remove("score");
        assertTrue(sdk.launchWithMatchResult(result, null));
        assertEquals("launch", params(launched().intent).getString("action"));
        assertNull(PropellerSDKStorage.loadLastMatchResultData(mGame));

        result.put("score", new Object());
        assertFalse(sdk.launchWithMatchResult(result, null));
        assertNull(launched());
    }

    @Test
    public void theScreenFollowsTheOrientation() {
        final PropellerSDK sdk = start();
        final Map<String, Integer> expected = new HashMap<String, Integer>();
        expected.put("landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        expected.put("portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // "auto" maps to sensor portrait, not to a free rotation.
        expected.put("auto", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        for (final PropellerSDKOrientation orientation : PropellerSDKOrientation.values()) {
            sdk.setOrientation(orientation.value());
            sdk.launch(null);
            final PropellerSDKActivity screen = Robolectric.buildActivity(
                PropellerSDKActivity.class, launched().intent).create().get();
            assertEquals(orientation.value(), expected.get(orientation.value()).intValue(),
                screen.getRequestedOrientation());
        }
        // An orientation name outside the known values fails an assertion instead of being
        // ignored.
        assertThrows(AssertionFailedError.class, () -> sdk.setOrientation("sideways"));
    }

    /**
     * Uses ExampleGameActivity because it declares login. A negative answer to the prompt launches
     * the screen right away. A positive answer calls the game's sdkSocialLogin with allowCache
     * true and launches nothing until sdkSocialLoginCompleted, which also stores the login data.
     */
    @Test
    public void withLoginDeclaredTheConnectPromptComesFirst() {
        mGame = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        final ExampleGameActivity game = (ExampleGameActivity) mGame;
        assertTrue(game.openTournaments());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connect with Facebook to play your friends",
            shadowOf(prompt).getMessage().toString());
        assertNull(launched());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SdkTestSupport.settle(0);
        assertEquals("launch", params(launched().intent).getString("action"));

        game.openTournaments();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SdkTestSupport.settle(0);
        assertTrue(game.events.contains("sdkSocialLogin true"));
        assertNull(launched());
        final Map<String, Object> login = new HashMap<String, Object>();
        login.put("provider", "facebook");
        login.put("id", "fb-1");
        login.put("token", "fb-token");
        PropellerSDK.instance().sdkSocialLoginCompleted(login);
        assertEquals("launch", params(launched().intent).getString("action"));
        assertTrue(PropellerSDKStorage.loadSocialLoginData(mGame).contains("fb-1"));
    }
}
