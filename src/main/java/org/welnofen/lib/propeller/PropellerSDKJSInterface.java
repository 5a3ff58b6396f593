package org.welnofen.lib.propeller;

import android.webkit.JavascriptInterface;

/**
 * The object the SDK screen exposes to its web content as {@code welnofenHostInterface}. The page
 * calls {@code welnofenHostInterface.handleProtocolAction("action=dismiss")} with the same query
 * it would put after {@code grantoohost://}; the query is handled on the UI thread. The class is
 * public so that the WebView's bridge may call its method reflectively.
 */
public final class PropellerSDKJSInterface
{
    // ******************************************************************************************
    // Private (instance)
    // ******************************************************************************************

    private final PropellerSDKActivity mActivity;

    // ******************************************************************************************
    // Construction
    // ******************************************************************************************

    PropellerSDKJSInterface(final PropellerSDKActivity activity)
    {
        mActivity = activity;
    }

    // ******************************************************************************************
    // JavaScript interface
    // ******************************************************************************************

    @JavascriptInterface
    public void handleProtocolAction(final String queryString)
    {
        // NOTE: JavaScript calls arrive on a WebView thread; the actions touch views and dialogs.
        // A null query is handled as an empty one, i.e. as a missing protocol action.
        final String query = (queryString == null) ? "" : queryString;

        // From a WebView thread the action is always posted, so this call returns before the
        // action is handled.
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mActivity.handleProtocolAction(query);
            }
        });
    }
}
