/*
 * A game Activity that drives the SDK the way a real game does and records everything the SDK
 * reports. Its lifecycle callbacks are forwarded to PropellerSDK, onCreate runs before initialize,
 * and the SDK's callbacks and local broadcasts are appended to public lists. Tests read those
 * lists to check what happened: ExampleRun waits on broadcasts, and PropellerSDKLaunchTest looks
 * for recorded events such as "sdkSocialLogin true".
 */
package org.welnofen.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.welnofen.lib.propeller.PropellerSDK;
import org.welnofen.lib.propeller.PropellerSDKListener;

/**
 * The README's example: a game Activity that forwards its lifecycle to the SDK, initializes it with
 * login, invite and share declared, listens for the SDK's four broadcasts and launches the SDK screen
 * with a listener that prints what comes back.
 */
public class ExampleGameActivity extends Activity {

    public static final String GAME_ID = "game-1";

    public static final String GAME_SECRET = "secret-1";

    /**
     * Every received broadcast, in arrival order. ExampleRun's await scans this list and clears it
     * after each match.
     */
    public final List<Intent> broadcasts = new ArrayList<Intent>();

    /**
     * One string for each listener callback and each broadcast, in the order they arrived; tests
     * look for exact strings in it.
     */
    public final List<String> events = new ArrayList<String>();

    /**
     * The map from the latest sdkCompletedWithMatch, or null if none has come.
     */
    public Map<String, Object> lastMatch;

    public final PropellerSDKListener listener = new PropellerSDKListener() {
        @Override
        public void sdkCompletedWithExit() {
            record("sdkCompletedWithExit");
        }

        @Override
        public void sdkCompletedWithMatch(final Map<String, Object> match) {
            lastMatch = match;
            record("sdkCompletedWithMatch " + match);
        }

        @Override
        public void sdkFailed(final String message, final Map<String, Object> result) {
            record("sdkFailed " + message);
        }

        // Returns true without finishing the login; PropellerSDKLaunchTest shows that the screen
        // then stays unlaunched until sdkSocialLoginCompleted is called.
        @Override
        public boolean sdkSocialLogin(final Context context, final boolean allowCache) {
            record("sdkSocialLogin " + allowCache);
            return true;
        }

        @Override
        public boolean sdkSocialInvite(final Context context, final Map<String, Object> invite) {
            record("sdkSocialInvite " + invite);
            return true;
        }

        @Override
        public boolean sdkSocialShare(final Context context, final Map<String, Object> share) {
            record("sdkSocialShare " + share);
            return true;
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
            record(intent.getAction() + " " + intent.getExtras());
        }
    };

    /**
     * Lines are printed with the same "[example]" prefix that ExampleRun uses, so its printed
     * results and these events appear together in one output.
     */
    private void record(final String event) {
        events.add(event);
        System.out.println("[example] " + event);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initialize: PropellerSDKLaunchTest shows that initialize throws
        // AssertionFailedError when onCreate has not run.
        PropellerSDK.onCreate(this);
        PropellerSDK.initialize(GAME_ID, GAME_SECRET, true, true, true);
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // The single receiver gets one filter per action, so the action of each recorded intent
        // tells the broadcasts apart.
        for (final String action : new String[] { "PropellerSDKChallengeCountChanged",
            "PropellerSDKTournamentInfo", "PropellerSDKVirtualGoodList",
            "PropellerSDKVirtualGoodRollback" }) {
            manager.registerReceiver(mReceiver, new IntentFilter(action));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PropellerSDK.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PropellerSDK.onPause(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
        final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the SDK can see the result of the screen it started for a result.
        PropellerSDK.onActivityResult(this, requestCode, resultCode, data);
    }

    /** What the game does when the player opens the tournament screen. */
    public boolean openTournaments() {
        // Returns the result of launch. PropellerSDKLaunchTest shows that, with login declared as
        // it is here, this first shows the connect prompt and starts nothing until the player
        // answers.
        return PropellerSDK.instance().launch(listener);
    }
}
