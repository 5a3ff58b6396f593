package org.welnofen.lib.propeller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welnofen.example.ExampleGameActivity;

/**
 * What the SDK screen's tests share: the game starts against the stand-in server, launches the
 * screen as a game does, plays the web content, and hands the screen's result back.
 */
abstract class SdkScreenTestBase {

    static final String DATA = "{\"games\": {\"game-1\": \"secret-1\"},"
        + " \"dynamicData\": {\"data\": {\"analyticsSamplingFactor\": 1}}}";

    ExampleGameActivity game;

    ActivityController<PropellerSDKActivity> controller;

    PropellerSDKActivity screen;

    WebView webView;

    void startGame(final String data) {
        SdkTestSupport.startServer(data);
        // setup() runs the game through create, start and resume, which triggers the SDK's
        // start-up requests.
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // The start-up requests (analytics, dynamic data, tournament info) come back first.
        SdkTestSupport.settle(300);
    }

    /** launch(listener) as the game does; a "Connect with ..." prompt is answered No. */
    Intent launch(final PropellerSDKListener listener) {
        assertTrue(PropellerSDK.instance().launch(listener));
        idle();
        final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (prompt != null && prompt.isShowing()) {
            prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
        // Each launch takes its started intent off the queue, so a later launch cannot see an
        // earlier one.
        final ShadowActivity.IntentForResult started =
            shadowOf(game).getNextStartedActivityForResult();
        assertNotNull("the SDK screen was not started", started);
        return started.intent;
    }

    /** Launches and starts the SDK screen with the intent the game started. */
    void openScreen(final PropellerSDKListener listener) {
        // The previous screen is destroyed first so that its loading timer cannot fire during this
        // test.
        closeScreen();
        controller = Robolectric.buildActivity(PropellerSDKActivity.class, launch(listener))
            .setup();
        screen = controller.get();
        idle();
        final ViewGroup content = content();
        // The WebView and the loading screen are not in a fixed order, so whichever child is the
        // WebView is taken.
        webView = (WebView) (content.getChildAt(0) instanceof WebView
            ? content.getChildAt(0) : content.getChildAt(1));
    }

    /** The screen's content: the WebView and the loading screen. */
    ViewGroup content() {
        final ViewGroup root = screen.findViewById(android.R.id.content);
        return (ViewGroup) root.getChildAt(0);
    }

    View loadingScreen() {
        final ViewGroup content = content();
        return content.getChildAt(0) == webView ? content.getChildAt(1) : content.getChildAt(0);
    }

    /** The web content navigates to grantoohost://query. */
    void navigate(final String query) {
        // Protocol queries go through the WebViewClient under the grantoohost scheme, just as the
        // page's own navigations do.
        shadowOf(webView).getWebViewClient()
            .shouldOverrideUrlLoading(webView, "grantoohost://" + query);
        idle();
    }

    String lastLoadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The screen has finished; its result goes back to the game as Android delivers it. */
    void returnToGame() {
        assertTrue("the SDK screen did not finish", screen.isFinishing());
        // The screen's result intent and the resume go to the SDK in the order the game receives
        // them.
        PropellerSDK.onActivityResult(game, 123456, Activity.RESULT_OK,
            shadowOf(screen).getResultIntent());
        PropellerSDK.onResume(game);
        idle();
    }

    String lastEvent() {
        // Null when the game has had no events.
        return game.events.isEmpty() ? null : game.events.get(game.events.size() - 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys the screen, as Android does after it finishes: its loading timer stops too. */
    void closeScreen() {
        // A screen that is already destroyed, as in the tests that destroy it themselves, is
        // skipped.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.destroy();
        }
    }

    @After
    public void stopServer() {
        // The screen is closed before the server stops, so that neither its timer nor its requests
        // outlive the test.
        closeScreen();
        SdkTestSupport.stopServer();
    }
}
