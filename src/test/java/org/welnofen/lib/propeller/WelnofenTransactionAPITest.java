package org.welnofen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welnofen.example.ExampleGameActivity;
import org.welnofen.stubs.StandInServer;

/** Issue 5: virtual goods, run as a game runs them against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WelnofenTransactionAPITest {

    private StandInServer mServer;

    private ExampleGameActivity mGame;

    /** The game starts; this device's player has two goods waiting in transaction vg-1. */
    private PropellerSDK start(final boolean refuseProcessing) {
        // refuseProcessing is given to the server for this transaction; with true the test expects
        // a rollback once the goods are acknowledged as consumed.
        mServer = SdkTestSupport.startServer("""
            {"users": [{"deviceId": "%s", "id": "u1"}],
             "virtualGoods": {"u1": {"transactionId": "vg-1", "refuseProcessing": %b,
               "goods": [{"goodsId": "gold", "quantity": 100}, {"goodsId": "gem", "quantity": 2}]}}}
            """.formatted(PropellerSDKUtil.getUID(RuntimeEnvironment.getApplication()),
            refuseProcessing));
        mGame = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        SdkTestSupport.settle(200);
        return PropellerSDK.instance();
    }

    private int count(final String action) {
        int count = 0;
        for (final Intent intent : mGame.broadcasts) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private Intent last(final String action) {
        Intent last = null;
        for (final Intent intent : mGame.broadcasts) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    /** syncVirtualGoods() until the list is broadcast. */
    private Intent sync(final PropellerSDK sdk) {
        // Taken before the call, so the wait below catches the one new list broadcast rather than
        // an older one.
        final int lists = count("PropellerSDKVirtualGoodList");
        // True means a sync has started; it is expected to be false while a session is still open.
        assertTrue(sdk.syncVirtualGoods());
        SdkTestSupport.waitFor(() -> count("PropellerSDKVirtualGoodList") == lists + 1);
        return last("PropellerSDKVirtualGoodList");
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopServer();
    }

    @Test
    public void listThenConsumedThenEmpty() {
        final PropellerSDK sdk = start(false);
        final Intent list = sync(sdk);
        assertEquals("vg-1", list.getStringExtra("transactionID"));
        assertEquals(2, list.getParcelableArrayListExtra("virtualGoods").size());
        assertEquals(1, mServer.count("/transaction/connect"));
        assertEquals(1, mServer.count("/transaction/query"));
        // The session stays open while the goods wait.
        assertFalse(sdk.syncVirtualGoods());
        // An acknowledgement for an unknown transaction id is refused.
        assertFalse(sdk.acknowledgeVirtualGoods("vg-other", true));
        assertTrue(sdk.acknowledgeVirtualGoods("vg-1", true));
        SdkTestSupport.waitFor(() -> mServer.count("/transaction/disconnect") == 1);
        assertEquals("vg-1", mServer.last("/transaction/process").params.get("transactionId"));
        // Waiting for the session to close before the next sync, which would otherwise be refused.
        SdkTestSupport.waitFor(() -> !WelnofenTransactionAPI.instance().vgServerActive());
        // Nothing waits any more: an empty list, and the session closes.
        final Intent empty = sync(sdk);
        // With nothing pending, the list has no transaction id and no goods, and the session still
        // closes with a disconnect.
        assertNull(empty.getStringExtra("transactionID"));
        assertEquals(0, empty.getParcelableArrayListExtra("virtualGoods").size());
        SdkTestSupport.waitFor(() -> mServer.count("/transaction/disconnect") == 2);
        SdkTestSupport.waitFor(() -> !WelnofenTransactionAPI.instance().vgServerActive());
        assertEquals(0, count("PropellerSDKVirtualGoodRollback"));
    }

    @Test
    public void notConsumedClosesWithoutProcessing() {
        final PropellerSDK sdk = start(false);
        sync(sdk);
        assertTrue(sdk.acknowledgeVirtualGoods("vg-1", false));
        SdkTestSupport.waitFor(() -> mServer.count("/transaction/disconnect") == 1);
        // Not consumed: the session closes without a process request, so vg-1 stays pending on the
        // server.
        assertEquals(0, mServer.count("/transaction/process"));
        // Still waiting on the server: the next sync lists them again.
        SdkTestSupport.waitFor(() -> !WelnofenTransactionAPI.instance().vgServerActive());
        assertEquals("vg-1", sync(sdk).getStringExtra("transactionID"));
    }

    @Test
    public void refusedProcessingRollsBack() {
        final PropellerSDK sdk = start(true);
        sync(sdk);
        assertTrue(sdk.acknowledgeVirtualGoods("vg-1", true));
        SdkTestSupport.waitFor(() -> count("PropellerSDKVirtualGoodRollback") == 1);
        assertEquals("vg-1", last("PropellerSDKVirtualGoodRollback").getStringExtra("transactionID"));
        // The process request is still sent once; the server's refusal leads to a rollback
        // broadcast, and the session then disconnects.
        assertEquals(1, mServer.count("/transaction/process"));
        SdkTestSupport.waitFor(() -> mServer.count("/transaction/disconnect") == 1);
    }
}
