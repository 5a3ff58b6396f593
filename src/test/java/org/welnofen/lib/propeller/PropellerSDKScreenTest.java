/*
 * Drives the SDK's web screen under Robolectric through the shared base class. Each test starts
 * the example game against a local server and opens the screen through the game's own launch call.
 * It then feeds protocol queries to the screen, either straight to handleProtocolAction or through
 * the WebView client as page navigation, and checks views, storage, started intents and the game's
 * latest listener event. A test that ends the screen must call returnToGame before reading that
 * event, because the outcome only reaches the game once the screen is finishing and its result
 * intent is handed back.
 */
package org.welnofen.lib.propeller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 6: the SDK screen's protocol actions, outcomes, buttons, loading timeout, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class PropellerSDKScreenTest extends SdkScreenTestBase {

    @Test
    public void protocolActionsHaveTheirEffects() throws Exception {
        startGame(DATA);
        openScreen(game.listener);
        assertTrue(lastLoadedUrl().contains("action=launch"));

        // loaded: the content's size and scale applied, the loading screen hidden; splash shows it.
        assertEquals(View.VISIBLE, loadingScreen().getVisibility());
        // The scale multiplies both dimensions: width 320 × 1.5 = 480 and height 480 × 1.5 = 720,
        // which are the layout sizes checked next.
        assertTrue(screen.handleProtocolAction("action=loaded&width=320&height=480&scale=1.5"));
        assertEquals(480, webView.getLayoutParams().width);
        assertEquals(720, webView.getLayoutParams().height);
        assertEquals(View.GONE, loadingScreen().getVisibility());
        // Splash shows the loading screen again after loaded hid it, so the two actions toggle the
        // same view.
        assertTrue(screen.handleProtocolAction("action=splash"));
        assertEquals(View.VISIBLE, loadingScreen().getVisibility());

        // ready: the dynamic data is asked for again once its cooldown is over.
        PropellerSDKCooldownManager.instance()
            .clear(PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA.key());
        // Clearing the cooldown key first counts the earlier start-up request as over. The count
        // taken here lets the wait below spot one new request, however many start-up already made.
        final int asked = SdkTestSupport.server().count("/api/dynamicdata");
        assertTrue(screen.handleProtocolAction("action=ready"));
        // The request is awaited rather than asserted at once, because it reaches the server only
        // after the action has returned.
        SdkTestSupport.waitFor(() -> SdkTestSupport.server().count("/api/dynamicdata") > asked);

        // whitelist: matching URLs load afterwards (any other one ends the screen, see below).
        assertTrue(screen.handleProtocolAction("action=whitelist&whitelist="
            + Uri.encode("[{\"regex\":\"https://games\\\\.example/.*\"}]")));
        // A false return from shouldOverrideUrlLoading lets the WebView load the URL itself. A
        // true return means the client took the URL over, which here means it was refused.
        final WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://games.example/lobby"));

        // website and email start their intents.
        assertTrue(screen.handleProtocolAction("action=website&url=https%3A%2F%2Fgames.example"));
        // getNextStartedActivity hands out started intents one at a time in order, so the email
        // check below receives the next intent, not this one.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://games.example", started.getDataString());
        assertTrue(screen.handleProtocolAction("action=email&to=a%40b.example&subject=Hi&body=Yo"));
        // The started activity only wraps the email: the real message sits in its EXTRA_INTENT.
        // The encoded a%40b.example arrives as a one-element recipient array.
        final Intent email = shadowOf(screen).getNextStartedActivity()
            .getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "a@b.example" },
            email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Yo", email.getStringExtra(Intent.EXTRA_TEXT));

        // log, memory dump, play sound (click; an unknown sound is refused).
        assertTrue(screen.handleProtocolAction("action=log&message=hello"));
        assertTrue(screen.handleProtocolAction("action=memoryDump&gc=false"));
        assertTrue(screen.handleProtocolAction("action=playSound&id=click"));
        // Only the listed sound id is accepted: "gong" returns false, while "click" above returns
        // true.
        assertFalse(screen.handleProtocolAction("action=playSound&id=gong"));

        // set user detail stores the details without the action.
        assertTrue(screen.handleProtocolAction("action=setUserDetail&id=u9&token=t9&type=normal"));
        // Every query parameter except action is stored, so "id" reads back as u9.
        final Bundle details = PropellerSDKStorage.loadUserDetails(game);
        assertEquals("u9", details.getString("id"));
        assertFalse(details.containsKey("action"));

        // credentials: the stored login data, else the user's id and token, reach the callback.
        PropellerSDKStorage.storeSocialLoginData(game,
            "{\"provider\":\"fb\",\"id\":\"f1\",\"token\":\"ft\"}");
        // When stored social login data exists, it is passed into a JavaScript call named by the
        // callback parameter. That call is loaded into the WebView, which is why lastLoadedUrl
        // shows gotIt({...}).
        assertTrue(screen.handleProtocolAction("action=credentials&callback=gotIt"));
        // Running the main looper lets the callback's WebView load happen before the URL is read.
        idle();
        assertTrue(lastLoadedUrl(), lastLoadedUrl().contains("gotIt({\"provider\":\"fb\""));
        // With the login data cleared, credentials falls back to the user details stored by
        // setUserDetail above, so userId u9 appears.
        PropellerSDKStorage.storeSocialLoginData(game, null);
        assertTrue(screen.handleProtocolAction("action=credentials&callback=gotIt"));
        idle();
        assertTrue(lastLoadedUrl(), lastLoadedUrl().contains("\"userId\":\"u9\""));

        // challenge count, result post (clears the stored match result).
        assertTrue(screen.handleProtocolAction("action=challengeCount&myTurn=3"));
        // The counter is read by reflection from the private field of the singleton.
        final Field count = PropellerSDK.class.getDeclaredField("mChallengeCount");
        count.setAccessible(true);
        assertEquals(3, count.getInt(PropellerSDK.instance()));
        final Bundle match = new Bundle();
        match.putString("tournamentID", "t1");
        PropellerSDKStorage.storeLastMatchResultData(game, match);
        // A successful result post removes the match result stored just before, so the next load
        // returns null.
        assertTrue(screen.handleProtocolAction("action=resultPost&status=true"));
        assertNull(PropellerSDKStorage.loadLastMatchResultData(game));

        // an unknown action is refused and the screen stays.
        assertFalse(screen.handleProtocolAction("action=teleport"));
        // An unknown action only returns false; unlike a query with no action at all, it does not
        // finish the screen.
        assertFalse(screen.isFinishing());

        // a URL outside the whitelist is not loaded and fails the screen.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
        returnToGame();
        assertTrue(lastEvent(), lastEvent().contains("whitelist is invalid"));
    }

    @Test
    public void builtInWhitelistTakesTheGamesHostsOnly() {
        startGame(DATA);
        openScreen(game.listener);
        final WebViewClient client = shadowOf(webView).getWebViewClient();
        // Without any whitelist action, the built-in list admits the game's own host, even with an
        // explicit port.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.acmeplay.example:8080/"));
        // A foreign host that names the game's domain in its path is not loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView,
            "https://elsewhere.example/www.acmeplay.example/"));
        returnToGame();
        assertTrue(lastEvent(), lastEvent().contains("whitelist is invalid"));
    }

    @Test
    public void loadingScreenShowsTheCachedImageForTheOrientation() throws Exception {
        startGame(DATA);
        // A real 40×60 PNG is written to the cache so the screen can decode it. The storage bundle
        // maps the portrait loading-screen key to that file path.
        final File image = new File(game.getCacheDir(), "portrait.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final Bundle images = new Bundle();
        images.putString(PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN.key(),
            image.getAbsolutePath());
        PropellerSDKStorage.storeCachedImageData(game, images);
        openScreen(game.listener);
        // When a cached image is found, the loading screen is an ImageView holding a drawable
        // rather than a default view.
        assertTrue(loadingScreen() instanceof ImageView);
        assertNotNull(((ImageView) loadingScreen()).getDrawable());
    }

    @Test
    public void respondGivesMatchWithParams() {
        startGame(DATA);
        openScreen(game.listener);
        // round is sent as the JSON string "2", yet the assertion below expects the integer 2, so
        // the params map reaching the game holds a number.
        navigate("action=respond&tournamentID=t1&matchID=m1&paramsJSON="
            + Uri.encode("{\"round\":\"2\"}"));
        returnToGame();
        assertTrue(lastEvent().startsWith("sdkCompletedWithMatch"));
        assertEquals("t1", game.lastMatch.get("tournamentID"));
        assertEquals(2, ((Map<?, ?>) game.lastMatch.get("params")).get("round"));
    }

    @Test
    public void dismissThroughTheJsInterfaceGivesExit() {
        startGame(DATA);
        openScreen(game.listener);
        // The interface is found under the name the page would call it by, so this call takes the
        // same path as page JavaScript.
        final PropellerSDKJSInterface host = (PropellerSDKJSInterface) shadowOf(webView)
            .getJavascriptInterface("welnofenHostInterface");
        host.handleProtocolAction("action=dismiss");
        // Idling lets any work the dismiss action posted to the main looper run before the screen
        // is checked for finishing.
        idle();
        returnToGame();
        assertEquals("sdkCompletedWithExit", lastEvent());
    }

    @Test
    public void logoutClearsCookiesAndUserDetailsThenExits() {
        startGame(DATA);
        openScreen(game.listener);
        // User details and a session cookie are set first, so the logout below has something to
        // clear.
        navigate("action=setUserDetail&id=u9&token=t9&type=normal");
        CookieManager.getInstance().setCookie("https://games.example/", "session=s1");
        navigate("action=logout");
        assertTrue(PropellerSDKStorage.loadUserDetails(game).isEmpty());
        assertNull(CookieManager.getInstance().getCookie("https://games.example/"));
        returnToGame();
        assertEquals("sdkCompletedWithExit", lastEvent());
    }

    @Test
    public void failedAndMissingActionGiveFailures() {
        startGame(DATA);
        openScreen(game.listener);
        navigate("action=failed&reason=server");
        returnToGame();
        // The reason value "server" becomes the failure message "Propeller SDK server error".
        assertEquals("sdkFailed Propeller SDK server error", lastEvent());

        // openScreen first destroys the finished screen through closeScreen, so a second screen
        // can be opened in the same test.
        openScreen(game.listener);
        // A query with no action returns false and, unlike an unknown action, also ends the screen
        // as a failure.
        assertFalse(screen.handleProtocolAction("reason=none"));
        returnToGame();
        assertTrue(lastEvent(), lastEvent().startsWith("sdkFailed")
            && lastEvent().contains("Missing protocol action"));
    }

    @Test
    public void screenWithoutExtrasEndsAsFailure() {
        startGame(DATA);
        // launch registers the listener; its started intent is ignored here in favour of one
        // without extras. The screen is only created, so returnToGame passes only if creation
        // alone finishes it.
        launch(game.listener);
        // The screen is started by hand, without the extras of the intent the game started.
        final ActivityController<PropellerSDKActivity> bare = Robolectric
            .buildActivity(PropellerSDKActivity.class, new Intent(game, PropellerSDKActivity.class))
            .create();
        screen = bare.get();
        returnToGame();
        // The bare screen is destroyed after its result is delivered, because the base class's
        // closeScreen only tracks controller.
        bare.destroy();
        assertTrue(lastEvent(), lastEvent().startsWith("sdkFailed")
            && lastEvent().contains("Missing expected Activity Intent extras"));
    }

    @Test
    public void screenWithoutNetworkEndsAsFailure() {
        startGame(DATA);
        final Intent intent = launch(game.listener);
        // Network info is removed after launch has already succeeded, so only the screen's own
        // creation sees no network.
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        final ActivityController<PropellerSDKActivity> offline = Robolectric
            .buildActivity(PropellerSDKActivity.class, intent).create();
        screen = offline.get();
        returnToGame();
        offline.destroy();
        assertTrue(lastEvent(), lastEvent().contains("Data network connection required"));
    }

    @Test
    public void backAndMenuReachThePageOnlyWhenInterruptible() {
        startGame(DATA);
        openScreen(game.listener);
        // onPrepareOptionsMenu(null) stands in for the menu key. Before interruptible is enabled,
        // neither key loads a button call into the page.
        screen.onBackPressed();
        screen.onPrepareOptionsMenu(null);
        idle();
        assertFalse(lastLoadedUrl().contains("Button"));

        // Enabling interruptible through navigation makes both keys become JavaScript calls in the
        // page instead of being ignored.
        navigate("action=interruptible&enable=true");
        screen.onBackPressed();
        idle();
        assertTrue(lastLoadedUrl().contains("OnBackButtonPressed()"));
        screen.onPrepareOptionsMenu(null);
        idle();
        assertTrue(lastLoadedUrl().contains("OnMenuButtonPressed()"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void loadingTimeoutRetryReloadsAndCloseFails() {
        // A loading timeout of 1 is served in dynamic data. The wait below ensures the value has
        // been fetched and stored before the screen reads it for its timer.
        startGame("{\"dynamicData\": {\"data\": {\"timeoutLoadingScreen\": 1}}}");
        SdkTestSupport.waitFor(() -> Long.valueOf(1L)
            .equals(PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN.value(game)));
        openScreen(game.listener);

        // No loaded action is ever sent, so the timer runs out and shows the Timeout dialog. Its
        // positive button reloads the page and keeps the screen open.
        final AlertDialog first = waitForTimeoutDialog(null);
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(lastLoadedUrl().contains("action=reload"));
        assertFalse(screen.isFinishing());

        // After the reload the timer runs again and a second dialog appears, which must be a new
        // object. Its negative button ends the screen with a latency failure.
        final AlertDialog second = waitForTimeoutDialog(first);
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        returnToGame();
        assertTrue(lastEvent(), lastEvent().startsWith("sdkFailed")
            && lastEvent().contains("Loading cancelled due to network latency"));
    }

    /**
     * Polls until the latest alert dialog is showing, titled Timeout and not the same object as
     * previous; a null previous accepts the first such dialog. Afterwards it reads the latest
     * dialog again and returns it.
     */
    private static AlertDialog waitForTimeoutDialog(final AlertDialog previous) {
        SdkTestSupport.waitFor(() -> {
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog != previous && dialog.isShowing()
                && "Timeout".contentEquals(shadowOf(dialog).getTitle());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void lifecycleHooksReachTheListener() {
        startGame(DATA);
        final List<String> hooks = new ArrayList<String>();
        // The listener records each lifecycle hook in call order; the three completion callbacks
        // do nothing.
        openScreen(new PropellerSDKListener() {
            @Override public void sdkCompletedWithExit() { }
            @Override public void sdkCompletedWithMatch(final Map<String, Object> match) { }
            @Override public void sdkFailed(final String message, final Map<String, Object> r) { }
            @Override public void sdkOnCreate(final Context c, final Bundle b) {
                hooks.add("create");
            }
            @Override public void sdkOnRestart(final Context c) { hooks.add("restart"); }
            @Override public void sdkOnStart(final Context c) { hooks.add("start"); }
            @Override public void sdkOnRestoreInstanceState(final Context c, final Bundle b) {
                hooks.add("restore");
            }
            @Override public void sdkOnActivityResult(final Context c, final int q, final int r,
                final Intent i) {
                hooks.add("result " + q);
            }
            @Override public void sdkOnResume(final Context c) { hooks.add("resume"); }
            @Override public void sdkOnPause(final Context c) { hooks.add("pause"); }
            @Override public void sdkOnSaveInstanceState(final Context c, final Bundle b) {
                hooks.add("save");
            }
            @Override public void sdkOnStop(final Context c) { hooks.add("stop"); }
            @Override public void sdkOnDestroy(final Context c) { hooks.add("destroy"); }
        });
        final Bundle state = new Bundle();
        // The controller drives the screen through pause, save, stop, restart, start and restore,
        // so each forwarding hook fires at least once.
        controller.pause().saveInstanceState(state).stop().restart().start()
            .restoreInstanceState(state).resume();
        final Intent share = new Intent(Intent.ACTION_SEND);
        // Request code 7 shows up as the hook entry "result 7", so the screen passes the request
        // code through to the listener.
        screen.startActivityForResult(share, 7);
        shadowOf(screen).receiveResult(share, android.app.Activity.RESULT_OK, new Intent());
        controller.pause().stop().destroy();
        // containsAll ignores order and repeats, because pause and stop run twice. Only the first
        // and last entries are checked for position.
        assertTrue(hooks.toString(), hooks.containsAll(List.of("create", "start", "resume",
            "pause", "save", "stop", "restart", "restore", "result 7", "destroy")));
        assertEquals("create", hooks.get(0));
        assertEquals("destroy", hooks.get(hooks.size() - 1));
    }
}
