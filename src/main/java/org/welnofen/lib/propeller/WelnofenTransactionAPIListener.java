package org.welnofen.lib.propeller;

import android.os.Bundle;

/**
 * Told of each answer of the virtual goods server, on the main thread. netSuccess is false when
 * no answer came; netResult then is null. Otherwise netResult has "success" (boolean), "type"
 * (the WelnofenTransactionAPI.VGServerResponse ordinal) and "result" (a boolean for connected and
 * processed, the goods as a JSON array string for a query result).
 */
public interface WelnofenTransactionAPIListener {

    /**
     * On a failed query the bundle has no "result"; a closed answer never has one.
     */
    void welnofenTransactionAPICallback(boolean netSuccess, Bundle netResult);
}
