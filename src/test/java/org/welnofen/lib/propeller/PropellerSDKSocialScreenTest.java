/*
 * Tests the screen's social actions. Login, invite and share are passed to the game's listener,
 * which records them as events, while a progress dialog stays open until the game reports
 * completion through the PropellerSDK singleton. Only a successful login is stored, and it reloads
 * the page, even when the page is a result screen. When the listener does not take invite or
 * share, the screen shows its own post dialog, which can start a share chooser.
 */
package org.welnofen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 6: social login / invite / share from the SDK screen, and the built-in post dialog. */
@RunWith(RobolectricTestRunner.class)
public class PropellerSDKSocialScreenTest extends SdkScreenTestBase {

    /**
     * Four encoded fields are reused by every social test. The subject becomes the post dialog's
     * title, and the long message, a newline and the link become the share text; the short message
     * is never checked.
     */
    static final String POST = "subject=" + Uri.encode("Play with me")
        + "&longMessage=" + Uri.encode("Beat my score of 42 in the weekly tournament!")
        + "&shortMessage=" + Uri.encode("Beat 42!")
        + "&linkUrl=" + Uri.encode("https://games.example/join/t1");

    /** A game listener that takes no invite or share itself. */
    static final class PlainListener extends PropellerSDKListener {
        @Override public void sdkCompletedWithExit() { }
        @Override public void sdkCompletedWithMatch(final Map<String, Object> match) { }
        @Override public void sdkFailed(final String message, final Map<String, Object> r) { }
    }

    /**
     * Returns the newest dialog and fails the test unless it is a ProgressDialog.
     */
    private static Dialog progress() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        return dialog;
    }

    @Test
    public void socialLoginAsksTheGameAndStoresOnlyASuccess() {
        startGame(DATA);
        openScreen(game.listener);

        // The allowCache flag reaches the game as its text value in the event, here
        // "sdkSocialLogin true".
        assertTrue(screen.handleProtocolAction("action=socialLogin&allowCache=true"));
        assertEquals("sdkSocialLogin true", lastEvent());
        assertTrue(progress().isShowing());
        // A result holding only a failed key closes the progress dialog and stores nothing.
        PropellerSDK.instance().sdkSocialLoginCompleted(Map.of("failed", "cancelled"));
        assertFalse(progress().isShowing());
        assertNull(PropellerSDKStorage.loadSocialLoginData(game));

        final String before = lastLoadedUrl();
        navigate("action=socialLogin&allowCache=false");
        assertEquals("sdkSocialLogin false", lastEvent());
        // A result with provider, id and token is accepted. It is stored as JSON containing "f1"
        // and triggers a reload of the page.
        assertTrue(PropellerSDK.instance().sdkSocialLoginCompleted(
            Map.of("provider", "facebook", "id", "f1", "token", "ft")));
        idle();
        assertFalse(progress().isShowing());
        assertTrue(PropellerSDKStorage.loadSocialLoginData(game).contains("\"f1\""));
        assertTrue(lastLoadedUrl() != before && lastLoadedUrl().contains("action=reload"));
    }

    @Test
    public void socialLoginOnAResultScreenReloadsIt() {
        startGame(DATA);
        // A match result that did not reach the server is sent again by the next launch.
        final Bundle match = new Bundle();
        match.putString("tournamentID", "t1");
        match.putString("matchID", "m1");
        match.putInt("score", 42);
        PropellerSDKStorage.storeLastMatchResultData(game, match);
        openScreen(game.listener);
        // A login on this result page reloads it instead of finishing the screen.
        assertTrue(lastLoadedUrl().contains("action=result"));

        navigate("action=socialLogin&allowCache=false");
        assertTrue(PropellerSDK.instance().sdkSocialLoginCompleted(
            Map.of("provider", "facebook", "id", "f1", "token", "ft")));
        idle();
        assertTrue(lastLoadedUrl(), lastLoadedUrl().contains("action=reload"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void inviteAndShareGoToTheGameAndCompletionClosesTheProgress() {
        startGame(DATA);
        openScreen(game.listener);

        // The invite event carries the decoded fields, so the subject shows with its spaces
        // restored.
        assertTrue(screen.handleProtocolAction("action=socialInvite&" + POST));
        assertTrue(lastEvent().startsWith("sdkSocialInvite")
            && lastEvent().contains("subject=Play with me"));
        assertTrue(progress().isShowing());
        // Reporting completion returns true and closes the progress dialog that the invite opened.
        assertTrue(PropellerSDK.instance().sdkSocialInviteCompleted());
        assertFalse(progress().isShowing());

        assertTrue(screen.handleProtocolAction("action=socialShare&" + POST));
        assertTrue(lastEvent().startsWith("sdkSocialShare")
            && lastEvent().contains("linkUrl=https://games.example/join/t1"));
        assertTrue(progress().isShowing());
        assertTrue(PropellerSDK.instance().sdkSocialShareCompleted());
        assertFalse(progress().isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void unhandledShareShowsThePostDialog() {
        startGame(DATA);
        openScreen(new PlainListener());

        // With PlainListener, the share opens the built-in post dialog instead of raising a game
        // event.
        assertTrue(screen.handleProtocolAction("action=socialShare&" + POST));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog instanceof PropellerSDKSocialPostDialog);
        assertTrue(dialog.isShowing());
        assertEquals("Play with me", shadowOf(dialog).getTitle().toString());

        // The positive button starts a chooser wrapping a send intent. Its text is the long
        // message, a newline, then the link URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Beat my score of 42 in the weekly tournament!\nhttps://games.example/join/t1",
            send.getStringExtra(Intent.EXTRA_TEXT));

        // The invite falls back the same way; Close just closes it.
        assertTrue(screen.handleProtocolAction("action=socialInvite&" + POST));
        final AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(invite != dialog && invite instanceof PropellerSDKSocialPostDialog);
        invite.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(invite.isShowing());
        assertFalse(screen.isFinishing());
    }
}
