/*
 * Runs the example game end to end under Robolectric and prints each result. It reads server data
 * from a file, opens the SDK screen from the intent the game started, and then runs three syncs in
 * turn. After each sync, await waits for the matching local broadcast recorded by
 * ExampleGameActivity and then clears the list, so each await sees only broadcasts from its own
 * sync.
 */
package org.welnofen.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.welnofen.lib.propeller.PropellerSDK;
import org.welnofen.lib.propeller.PropellerSDKActivity;
import org.welnofen.lib.propeller.SdkTestSupport;

/**
 * Runs the README's example: the stand-in server answers from the data file (system property
 * example.data), the example game starts under Robolectric, opens the SDK screen and syncs; what
 * each job returned is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @After
    public void tearDown() {
        // Stops the server so that the next test can start its own with different data.
        SdkTestSupport.stopServer();
    }

    @Test
    public void runExample() throws Exception {
        // The system property selects the data file, the default path is used when it is unset,
        // and the contents are decoded as UTF-8.
        final String data = new String(Files.readAllBytes(Paths.get(System.getProperty(
            "example.data", "src/test/resources/example-data.json"))), StandardCharsets.UTF_8);
        SdkTestSupport.startServer(data);
        // setup runs create, start and resume, so the SDK's onCreate, initialize and onResume all
        // happen here.
        final ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class)
            .setup().get();
        // What the GCM registration does once the push service answers.
        PropellerSDK.setNotificationToken("tok-example");
        // Lets pending start-up work run before the screen is opened.
        SdkTestSupport.settle(300);

        game.openTournaments();
        // The SDK starts its screen for a result, so the intent comes from the shadow's queue of
        // activities started for a result.
        final Intent launch = shadowOf(game).getNextStartedActivityForResult().intent;
        // setup creates and resumes the SDK activity with the game's launch intent, which makes it
        // load its web view.
        final ActivityController<PropellerSDKActivity> controller = Robolectric.buildActivity(
            PropellerSDKActivity.class, launch).setup();
        final PropellerSDKActivity screen = controller.get();
        print("SDK screen URL: "
            + shadowOf(findWebView(screen.getWindow().getDecorView())).getLastLoadedUrl());

        PropellerSDK.instance().syncChallengeCounts();
        // -1 is printed when the broadcast has no count extra.
        print("challenge count: " + await(game, "PropellerSDKChallengeCountChanged")
            .getIntExtra("count", -1));

        PropellerSDK.instance().syncTournamentInfo();
        final Intent tournament = await(game, "PropellerSDKTournamentInfo");
        print("active tournament: " + tournament.getStringExtra("id") + " \""
            + tournament.getStringExtra("name") + "\" from " + tournament.getLongExtra("startDate", 0)
            + " to " + tournament.getLongExtra("endDate", 0));

        PropellerSDK.instance().syncVirtualGoods();
        final Intent goods = await(game, "PropellerSDKVirtualGoodList");
        print("virtual goods: transaction " + goods.getStringExtra("transactionID") + ", "
            + goods.getExtras().get("virtualGoods"));
        // Takes the SDK screen through its closing lifecycle so that nothing is left running when
        // tearDown stops the server.
        controller.pause().stop().destroy();
    }

    /**
     * Polls through waitFor until the action appears. The loop keeps overwriting found[0], so the
     * last matching broadcast wins; a one-element array is used because the lambda cannot assign a
     * local variable. Clearing the list afterwards drops every recorded broadcast, not only the
     * matching ones.
     */
    private static Intent await(final ExampleGameActivity game, final String action) {
        final Intent[] found = new Intent[1];
        SdkTestSupport.waitFor(() -> {
            for (final Intent intent : game.broadcasts) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        game.broadcasts.clear();
        return found[0];
    }

    /**
     * Searches depth first in child order and returns the first WebView found, or null when the
     * subtree has none.
     */
    private static WebView findWebView(final View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        assertNotNull(view);
        return null;
    }

    private static void print(final String line) {
        System.out.println("[example] " + line);
    }
}
