/*
 * Hosts a full-screen WebView that loads a server page described by the launching Intent and hands
 * a PropellerSDKResult back to the caller when the page asks to finish or when an error occurs.
 * onCreate validates the extras into mServerUrl and mServerUrlParams, then sets up the window,
 * content, whitelist, receivers and timer. loadWebView then appends the parameters as a query
 * string and starts the loading-screen timer. The page reaches this activity by navigating to
 * custom-scheme URLs, which shouldOverrideUrlLoading routes through handleProtocolAction to one
 * handler per action, and the activity reaches the page through callJSFunction. Lifecycle
 * callbacks are forwarded to the PropellerSDK singleton, and any error logged with completed set
 * to true ends the activity through onPropellerSDKCompleted.
 */
package org.welnofen.lib.propeller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.ConsoleMessage.MessageLevel;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.welnofen.lib.propeller.PropellerSDKResult.State;
import org.welnofen.lib.propeller.PropellerSDKUtil.LogLevel;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deprecation warnings are suppressed for the whole class because it relies on older WebView and
 * cookie APIs, such as CookieSyncManager, removeAllCookie and the four-argument onReceivedError.
 */
@SuppressWarnings("deprecation")
public final class PropellerSDKActivity extends Activity
{
    // ******************************************************************************************
    // Constants
    // ******************************************************************************************

    public static final String INTENT_EXTRA_PSDK_RESULT = ".intent_extra_psdk_result";

    /**
     * Each INTENT_EXTRA_ key is only a suffix: validateIntentExtras and onPropellerSDKCompleted
     * prepend getPackageName(), so for a package com.example.app the URL extra is read from
     * com.example.app.intent_extra_psdk_url and must hold a Uri.
     */
    public static final String INTENT_EXTRA_PSDK_URL = ".intent_extra_psdk_url";

    /**
     * The Bundle under this key becomes the query parameters through buildServerUrlParams; its
     * absence is fatal.
     */
    public static final String INTENT_EXTRA_PSDK_PARAMS = ".intent_extra_psdk_params";

    /**
     * Read as an int where -1 means absent. The same key carries the launch action back in the
     * result Intent.
     */
    public static final String INTENT_EXTRA_PSDK_LAUNCH_ACTION = ".intent_extra_psdk_launch_action";

    /**
     * A string that PropellerSDKOrientation.findByValue must recognise; an unknown or missing
     * value is fatal.
     */
    public static final String INTENT_EXTRA_PSDK_LAUNCH_ORIENTATION = ".intent_extra_psdk_orientation";

    /**
     * Optional stream type passed to setVolumeControlStream; -1 or absence leaves the default
     * stream.
     */
    public static final String INTENT_EXTRA_PSDK_VOLUME_CONTROL_STREAM = ".intent_extra_psdk_volume_control_stream";

    // ******************************************************************************************
    // Private constants
    // ******************************************************************************************

    private static final Pattern PATTERN_INSECURE_HTTPS_CONTENT =
        Pattern.compile("^(?:The page at https://).+(:? displayed insecure content from http://).+$");

    // ******************************************************************************************
    // Private (global/static)
    // ******************************************************************************************

    private static Set<String> sLaunchServerUrlParamKeys;

    // ******************************************************************************************
    // Private (instance)
    // ******************************************************************************************

    private ProgressDialog mProgressDialog;

    /**
     * Base page address from the URL extra; each load appends the current parameters to it.
     */
    private Uri mServerUrl;

    /**
     * Parameters sent with every load. Besides the caller's extras, this map gains the screen size
     * and orientation, a new cache-bust value per load and, during reloadWebView, a temporary SDK
     * action. reloadWebView may also prune it down to the launch keys.
     */
    private ParameterMap mServerUrlParams;

    /**
     * Starts false, so back and menu presses are ignored until the interruptible protocol action
     * turns them on.
     */
    private boolean mHardwareButtonsEnabled;

    /**
     * Boxed so that null marks a launch action that was never read; onPropellerSDKCompleted then
     * leaves it out of the result Intent.
     */
    private Integer mLaunchActionId;

    /**
     * Set from the Intent extra and used both for the orientation query parameter and for the
     * requested screen orientation.
     */
    private PropellerSDKOrientation mLaunchOrientation;

    /**
     * Source of the random cache-bust value that loadWebView adds to each request.
     */
    private Random mRandom;

    /**
     * Owns the WebView, the loading screen and the content view; most WebView access in this class
     * goes through it.
     */
    private PropellerSDKResources mResources;

    /**
     * The view passed to setContentView; the loaded action uses it to request a layout pass, and
     * the play-sound action uses it for the click sound.
     */
    private View mContentView;

    /**
     * Created in initialize(), started by loadWebView, stopped by the loaded action and shut down
     * in onDestroy; if it fires, timeoutLoadingScreen runs.
     */
    private PropellerSDKTimer mLoadingScreenTimer;

    /**
     * Entries are Bundles holding a "regex" key, tried in list order by validateWhitelist;
     * parseWhitelist replaces the whole list.
     */
    private List<Bundle> mWhitelist;

    /**
     * The receiver and its filter are built in initialize() and registered only between onStart
     * and onStop.
     */
    private IntentFilter mConnectivityIntentFilter;

    private BroadcastReceiver mConnectivityBroadcastReceiver;

    // ******************************************************************************************
    // Activity life cycle
    // ******************************************************************************************

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The order matters: the extras fill mServerUrlParams and mLaunchOrientation, which
        // initialize() reads, and connectivity is checked only once the view exists. Every failing
        // check has already logged with completed set, which calls finish(), so a plain return is
        // enough here.
        if (!validateIntentExtras() || !initialize(savedInstanceState) || !validateConnectivity())
        {
            return;
        }

        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            // A missing SDK singleton is treated as fatal: completed=true finishes the activity
            // with a FAILED result before any page is requested. The lifecycle methods below
            // repeat this check.
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }

        // The SDK is given its creation hook before loadWebView starts the timer and issues the
        // first request.
        sdk.sdkOnCreate(this, savedInstanceState);
        loadWebView();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Tells the page that it is visible again. The typeof guard built by callJSFunction means
        // a page without this function simply ignores the call.
        callJSFunction("hostEnteredForeground");

        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }

        sdk.sdkOnRestart(this);

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Paired with unregisterReceiver and stopSync in onStop. While the activity is started,
        // the receiver finishes it if the network connection drops.
        registerReceiver(mConnectivityBroadcastReceiver, mConnectivityIntentFilter);
        CookieSyncManager.getInstance().startSync();

        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }

        sdk.sdkOnStart(this);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }

        sdk.sdkOnRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
        final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }

        sdk.sdkOnActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registers this instance as the current host activity; onPause clears the registration
        // only when the activity is finishing.
        PropellerSDK.setPropellerSDKActivity(this);

        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }

        // onPause sets this static flag whenever the activity pauses without finishing. The first
        // onResume after that sends one App run event with run type resume, if analytics are
        // enabled, and clears the flag.
        if (PropellerSDK.sApplicationHasResumedFromBackground)
        {
            PropellerSDK.sApplicationHasResumedFromBackground = false;

            if (sdk.shouldSendAnalytics())
            {
                final Map<PropellerSDKAnalytics.Property, Object> properties =
                    new HashMap<PropellerSDKAnalytics.Property, Object>();

                properties.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "resume");

                sdk.sendAnalytics("App run", properties);
            }
        }

        sdk.sdkOnResume(this);
    }

    @Override
    protected void onPause()
    {
        // super.onPause() is called on both paths, after the SDK hook, because the platform
        // requires every override to call it.
        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            super.onPause();
            return;
        }

        sdk.sdkOnPause(this);

        // When finishing, the host registration is dropped, and overridePendingTransition(0, 0)
        // suppresses the closing animation.
        if (isFinishing())
        {
            PropellerSDK.setPropellerSDKActivity(null);
            overridePendingTransition(0, 0);
        }

        PropellerSDK.sApplicationHasResumedFromBackground = !isFinishing();

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            super.onSaveInstanceState(outState);
            return;
        }

        // The SDK writes its own state into outState before the platform saves the rest.
        sdk.sdkOnSaveInstanceState(this, outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop()
    {
        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            super.onStop();
            return;
        }

        sdk.sdkOnStop(this);

        // The page receives cleanUpForExit when the activity is going away for good, or
        // hostEnteredBackground when it is only being stopped.
        if (isFinishing())
        {
            callJSFunction("cleanUpForExit");
        }
        else
        {
            callJSFunction("hostEnteredBackground");
        }

        // Cookie syncing and the connectivity receiver are torn down in the reverse of their setup
        // in onStart.
        CookieSyncManager.getInstance().stopSync();
        unregisterReceiver(mConnectivityBroadcastReceiver);

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            super.onDestroy();
            return;
        }

        sdk.sdkOnDestroy(this);

        // NOTE: Initialization may have been skipped when the Intent extras were invalid.
        if (mResources != null)
        {
            mResources.cleanUpWebView();
        }

        // The timer may be null when onCreate returned before initialize() created it. Otherwise
        // it is stopped, cancelled, purged and dropped, so no timeout remains scheduled against a
        // destroyed activity.
        if (mLoadingScreenTimer != null)
        {
            mLoadingScreenTimer.stop();
            mLoadingScreenTimer.cancel();
            mLoadingScreenTimer.purge();
            mLoadingScreenTimer = null;
        }

        super.onDestroy();
    }

    // ******************************************************************************************
    // Activity overrides
    // ******************************************************************************************

    @Override
    public void onBackPressed()
    {
        // Hardware buttons are ignored until the web content enables them (preventing any
        // premature interruption of loading).
        if (!mHardwareButtonsEnabled)
        {
            return;
        }

        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }

        // super.onBackPressed() is never called, so the back key never closes the activity by
        // itself. The page decides what happens, for example by answering with a dismiss action.
        callJSFunction("OnBackButtonPressed");
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Hardware buttons are ignored until the web content enables them (preventing any
        // premature interruption of loading).
        if (!mHardwareButtonsEnabled)
        {
            return false;
        }

        // Returning false keeps any options menu from showing; the menu key serves only as a
        // signal to the page.
        callJSFunction("OnMenuButtonPressed");

        return false;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        // Passes the system's low-memory signal on to the resources holder so it can release
        // WebView memory.
        mResources.freeWebView();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // NOTE: Hide the system UI again whenever the window regains focus.
        if (hasFocus)
        {
            PropellerSDKUtil.hideSystemUi(getWindow());
        }
    }

    // ******************************************************************************************
    // Initialization helpers
    // ******************************************************************************************

    private boolean initialize(final Bundle savedInstanceState)
    {
        // initializeWindow must run before initializeContent because requestWindowFeature only
        // takes effect before setContentView is called.
        initializeWindow();
        initializeOrientation();

        // NOTE: The remaining initialization relies on the content view.
        if (!initializeContent())
        {
            return false;
        }

        initializeCookieManagers();
        initializeWhitelist();
        initializeBroadcastReceivers();
        initializeProgressDialog();
        initializeLoadingScreenTimer();

        mRandom = new Random();

        return true;
    }

    private void initializeWindow()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Window window = getWindow();
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // NOTE: Hide the system UI for the first time in this lifecycle.
        PropellerSDKUtil.hideSystemUi(window);
    }

    private void initializeOrientation()
    {
        // Falls back to the current automatic orientation when none was supplied.
        if (mLaunchOrientation == null)
        {
            mLaunchOrientation = PropellerSDKOrientation.CURRENT_AUTO;
        }

        // The orientation category is sent to the server as a query parameter, and the screen is
        // then locked to the matching orientation. buildLaunchServerUrlParamKeys has already
        // counted this key as a launch key, even though the key is only added here.
        mServerUrlParams.add(
            PropellerSDKParam.ORIENTATION.value(),
             mLaunchOrientation.category(this).value());

        setRequestedOrientation(mLaunchOrientation.screenOrientation(this));
    }

    private boolean initializeContent()
    {
        if (!initializeResources())
        {
            return false;
        }

        // The content layout is built for the launch orientation before the WebView inside it is
        // configured.
        mContentView = mResources.createContentView(this, mLaunchOrientation);
        setContentView(mContentView);

        initializeWebView();

        return true;
    }

    private boolean initializeResources()
    {
        mResources = new PropellerSDKResources();

        return true;
    }

    private void initializeWebView()
    {
        final WebView webView = mResources.getWebView();

        // Both clients must be installed before any load, so that console output, JavaScript
        // dialogs and every navigation pass through this class.
        webView.setWebChromeClient(getWebChromeClient());
        webView.setWebViewClient(getWebViewClient());

        // Exposes a PropellerSDKJSInterface object to page script under the given name. This gives
        // the page a second channel back to this activity, alongside the custom-scheme URLs.
        webView.addJavascriptInterface(
            new PropellerSDKJSInterface(this), "welnofenHostInterface");

        // Scrollbars stay hidden until the page sends the ready action.
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Loads an empty inline HTML document so the WebView starts with content. The
        // onPageStarted check skips data:text/html URLs like this one.
        webView.loadData("", "text/html", null);
    }

    private void initializeCookieManagers()
    {
        // The CookieSyncManager instance must exist before onStart calls startSync and before
        // onPageFinished syncs cookies.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    private void initializeWhitelist()
    {
        // The built-in whitelist uses the same JSON form that the whitelist protocol action sends,
        // so both go through parseWhitelist, and a later whitelist action replaces these entries
        // entirely. Each \\\\. in the Java source becomes \\. in the JSON and then \. in the
        // regex, which matches a literal dot.
        mWhitelist = new ArrayList<Bundle>();

        final StringBuilder whitelistString = new StringBuilder()
            .append("[")
            // NOTE: Request URLs matching these patterns are allowed; ALL OTHER URLs are
            // rejected.
            .append("{\"regex\":\"https?://(:?[a-zA-Z0-9-]+\\\\.)*acmeplay\\\\.example" +
                "(:?\\\\d{0,4})?/.*\"},")
            // Maintenance page.
            .append("{\"regex\":\"https?://[^/]*\\\\.amazonaws.com/acmeplay[^/]*/maintenance.html\"}")
            .append("]");

        parseWhitelist(whitelistString.toString());
    }

    private void initializeBroadcastReceivers()
    {
        mConnectivityBroadcastReceiver = getConnectivityBroadcastReceiver();
        mConnectivityIntentFilter =
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    private void initializeProgressDialog()
    {
        mProgressDialog = new ProgressDialog(this);

        // The dialog can be closed neither by back nor by touch, so it stays up until a social
        // handler or one of the sdkSocial*Completed callbacks dismisses it.
        mProgressDialog.setCancelable(false);

        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void initializeLoadingScreenTimer()
    {
        // The timer callback does not touch views itself; it posts timeoutLoadingScreen to the UI
        // thread, where dialogs and WebView calls must run.
        Runnable timerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                PropellerSDKActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        timeoutLoadingScreen();
                    }
                });
            }
        };

        // The timeout length comes from PropellerSDKDynamicData, and the cast requires that entry
        // to hold a Long.
        final Long timeout = (Long) PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN.value(this);

        mLoadingScreenTimer = new PropellerSDKTimer(timerRunnable, timeout);
    }

    // ******************************************************************************************
    // Data connectivity helpers
    // ******************************************************************************************

    private boolean validateConnectivity()
    {
        final boolean validated;

        // Without a connection at start, a long toast is shown and completed=true finishes the
        // activity with FAILED before any load.
        if (!PropellerSDKUtil.hasNetworkConnection(this))
        {
            final String errorMessage = "Data network connection required";

            logMessage(LogLevel.ERROR, errorMessage, true);

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

            validated = false;
        }
        else
        {
            validated = true;
        }

        return validated;
    }

    // ******************************************************************************************
    // WebView helpers
    // ******************************************************************************************

    private void loadWebView()
    {
        // The timeout starts before the URL is built. It therefore covers the request, the page
        // load and the wait for the loaded action, which is what stops it.
        mLoadingScreenTimer.start();

        // A new random integer on every load keeps caches from answering with an earlier response.
        mServerUrlParams.add(PropellerSDKParam.CACHE_BUST.value(),
            Integer.toString(mRandom.nextInt()));

        // In WebView-content debug mode the page is fetched by POST through loadWebViewDebug
        // instead of being loaded by URL.
        if (isDebuggingWebViewContent())
        {
            loadWebViewDebug(mServerUrl, mServerUrlParams);
        }
        else
        {
            final StringBuilder stringBuilder = new StringBuilder(mServerUrl.toString());

            if (!mServerUrlParams.isEmpty())
            {
                stringBuilder.append('?');

                boolean first = true;

                for (final String paramKey : mServerUrlParams.keySet())
                {
                    // Null keys are skipped and do not count as the first parameter, so no stray
                    // separator is added for them.
                    if (paramKey == null)
                    {
                        continue;
                    }

                    if (first)
                    {
                        first = false;
                    }
                    else
                    {
                        stringBuilder.append('&');
                    }

                    final String paramValue = mServerUrlParams.get(paramKey);
                    if (paramValue == null)
                    {
                        continue;
                    }

                    try
                    {
                        stringBuilder.append(URLEncoder.encode(paramKey, "UTF-8"));
                        stringBuilder.append('=');
                        stringBuilder.append(URLEncoder.encode(paramValue, "UTF-8"));
                    }
                    catch (final UnsupportedEncodingException exception)
                    {
                        // If UTF-8 encoding fails, the load is abandoned with a warning, while the
                        // already started timer keeps running.
                        logMessage(
                            LogLevel.WARN, exception,
                            "Problem URL encoding " + paramKey + " : " + paramValue, false);

                        return;
                    }
                }
            }

            // The URL string is completed on the calling thread, and only loadUrl is posted.
            // Changes the caller makes to mServerUrlParams afterwards, as reloadWebView does,
            // therefore do not affect this load.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mResources.getWebView().loadUrl(stringBuilder.toString());
                }
            });
        }
    }

    private void loadWebViewDebug(final Uri url, final ParameterMap params)
    {
        // The debug path fetches the page with AsyncHttpClient rather than through the WebView.
        // Cookies are therefore copied by hand in both directions: stored cookies for the base URL
        // go out as a Cookie header.
        final String baseUrl = PropellerSDKUtil.getBaseUrl(url);
        final AsyncHttpClient httpClient = PropellerSDKUtil.getHttpClient(baseUrl);
        final String urlPath = PropellerSDKUtil.getUrlPath(url);
        final String cookies = CookieManager.getInstance().getCookie(baseUrl);

        if (!TextUtils.isEmpty(cookies))
        {
            httpClient.addHeader("Cookie", cookies);
        }

        // Parameters travel in the POST body rather than in the URL.
        httpClient.post(urlPath, params, new AsyncCallback()
        {
            @Override
            public void onComplete(final HttpResponse httpResponse)
            {
                final List<String> responseCookies = httpResponse.getHeaders().get("Set-Cookie");
                if (responseCookies != null)
                {
                    for (final String responseCookie : responseCookies)
                    {
                        // Each Set-Cookie header in the response is stored against the base URL,
                        // so later WebView requests send it.
                        CookieManager.getInstance().setCookie(baseUrl, responseCookie);
                    }
                }

                final String body = httpResponse.getBodyAsString();

                // loadDataWithBaseURL makes relative links in the returned HTML resolve against
                // the server's base URL rather than a data URL.
                mResources.getWebView()
                    .loadDataWithBaseURL(baseUrl, body, "text/html", "utf-8", null);
            }
        });
    }

    private void reloadWebView(final boolean retainLaunchData)
    {
        // NOTE: First back off the existing SDK action, so that it can be restored once
        // the reload action has been issued.
        final String actionPrev = mServerUrlParams.get(PropellerSDKParam.SDK_ACTION.value());

        // NOTE: No launch keys are known when no screen of this process was a launch; then
        // all the parameters stay.
        if (retainLaunchData && (sLaunchServerUrlParamKeys != null))
        {
            // Example: with launch keys {orientation, user} and parameters {orientation, user,
            // cache-bust, action=X}, cache-bust and the action are stripped, the action is set to
            // RELOAD for this load, and it is restored to X afterwards. Keys are collected first
            // and removed in a second loop so the key set is not modified while it is being
            // iterated.
            final Set<String> invalidParams = new HashSet<String>();

            for (final String paramKey : mServerUrlParams.keySet())
            {
                if (paramKey == null)
                {
                    invalidParams.add(paramKey);
                }

                if (!sLaunchServerUrlParamKeys.contains(paramKey))
                {
                    invalidParams.add(paramKey);
                }
            }

            for (final String invalidParam : invalidParams)
            {
                mServerUrlParams.remove(invalidParam);
            }
        }

        // Restoring the action after loadWebView returns does not change the URL just requested on
        // the non-debug path, because that string was completed inside loadWebView.
        mServerUrlParams.put(
            PropellerSDKParam.SDK_ACTION.value(),
            PropellerSDKAction.RELOAD.value());

        loadWebView();

        // NOTE: Now restore the previous action. If it was not set then the parameter was
        // originally absent, so remove it.
        if (actionPrev == null)
        {
            mServerUrlParams.remove(PropellerSDKParam.SDK_ACTION.value());
        }
        else
        {
            mServerUrlParams.put(PropellerSDKParam.SDK_ACTION.value(), actionPrev);
        }
    }

    /**
     * These two debug modes come from PropellerSDKConstant.DEBUG: the first picks the POST load
     * path, and the second routes page console output into the SDK log.
     */
    private boolean isDebuggingWebViewContent()
    {
        return PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.WEBVIEW_CONTENT);
    }

    private boolean isDebuggingWebViewJS()
    {
        return PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.WEBVIEW_JAVASCRIPT);
    }

    private boolean callJSFunction(final String function, final String... args)
    {
        boolean called = false;

        // An empty function name is refused with false. The credentials action returns this flag
        // as its own result.
        if (TextUtils.isEmpty(function))
        {
            logMessage(LogLevel.WARN, "Function name is missing or invalid", false);

            return called;
        }

        // Without a WebView, the call is dropped with a warning and false is returned.
        final WebView webView = mResources.getWebView();
        if (webView == null)
        {
            logMessage(
                LogLevel.WARN,
                "Unable to call JavaScript function on an undefined web view",
                false);

            return called;
        }

        // Wraps the call in a typeof guard so a page lacking the function ignores it. Arguments
        // are inserted verbatim and must already be JavaScript source: callJSFunction("cb",
        // "{\"a\":1}") loads javascript:if (typeof(cb) === 'function') cb({"a":1}).
        final StringBuilder stringBuilder = new StringBuilder()
            .append("javascript:")
            .append("if (typeof(")
            .append(function)
            .append(") === 'function') ")
            .append(function)
            .append("(");

        if (args != null)
        {
            boolean first = true;

            for (final String arg : args)
            {
                // Null or empty arguments are dropped rather than passed as empty values, so a
                // null credentials string results in cb() with no arguments.
                if (TextUtils.isEmpty(arg))
                {
                    continue;
                }

                if (first)
                {
                    first = false;
                }
                else
                {
                    stringBuilder.append(", ");
                }

                stringBuilder.append(arg);
            }
        }

        stringBuilder.append(")");

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                webView.loadUrl(stringBuilder.toString());
            }
        });

        // true only means the call was posted to the UI thread; whether the function existed and
        // ran is not reported back.
        return true;
    }

    // ******************************************************************************************
    // WebView client helpers
    // ******************************************************************************************

    private WebChromeClient getWebChromeClient()
    {
        return new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage)
            {
                boolean success = false;

                final MessageLevel messageLevel = consoleMessage.messageLevel();
                final String message = consoleMessage.message();

                // Without JS debugging, warnings matching PATTERN_INSECURE_HTTPS_CONTENT (an https
                // page showing content from http) are marked handled without being logged; every
                // other message goes to the default handler.
                if (!isDebuggingWebViewJS())
                {
                    // NOTE: Insecure content warnings are swallowed.
                    if (messageLevel == MessageLevel.WARNING
                        && PATTERN_INSECURE_HTTPS_CONTENT.matcher(message).find())
                    {
                        success = true;
                    }
                    else
                    {
                        success = super.onConsoleMessage(consoleMessage);
                    }
                }
                else
                {
                    LogLevel logLevel;
                    // With JS debugging, each console level is mapped to the nearest SDK log
                    // level; TIP and any other level become VERBOSE. The message is then still
                    // passed to the default handler.
                    switch (messageLevel)
                    {
                        case DEBUG:   logLevel = LogLevel.DEBUG; break;
                        case ERROR:   logLevel = LogLevel.ERROR; break;
                        case LOG:     logLevel = LogLevel.INFO; break;
                        case TIP:     logLevel = LogLevel.VERBOSE; break;
                        case WARNING: logLevel = LogLevel.WARN; break;
                        default:      logLevel = LogLevel.VERBOSE; break;
                    }

                    PropellerSDKUtil.log(logLevel, message);

                    success = super.onConsoleMessage(consoleMessage);
                }

                return success;
            }

            @Override
            public boolean onJsAlert(final WebView view, final String url,
                final String message, final JsResult result)
            {
                // Page alerts appear as native dialogs. The JsResult must always be resolved
                // because page script waits on it, so both the OK button and cancelling the dialog
                // resolve it.
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                    PropellerSDKActivity.this);

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        result.confirm();
                    }
                });

                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        result.cancel();
                    }
                });

                builder.create().show();

                // Returning true tells the WebView that the dialog is handled here and that it
                // must not show its own.
                return true;
            }

            @Override
            public boolean onJsConfirm(final WebView view, final String url,
                final String message, final JsResult result)
            {
                // OK resolves the confirm as accepted; the Cancel button, back or a touch outside
                // the dialog resolve it as declined.
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                    PropellerSDKActivity.this);

                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        result.confirm();
                    }
                });

                builder.setNegativeButton(
                    android.R.string.cancel,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            result.cancel();
                        }
                    });

                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        result.cancel();
                    }
                });

                builder.create().show();

                return true;
            }

            @Override
            public boolean onJsPrompt(final WebView view, final String url, final String message,
                final String defaultValue, final JsPromptResult result)
            {
                // The text field is pre-filled with the default value and the cursor placed at its
                // end. OK returns the edited text, and every cancel path returns no value.
                final EditText input = new EditText(PropellerSDKActivity.this);
                input.setText(defaultValue);

                if (!TextUtils.isEmpty(defaultValue))
                {
                    input.setSelection(defaultValue.length());
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(
                    PropellerSDKActivity.this);

                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(message);
                builder.setView(input);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        result.confirm(input.getText().toString());
                    }
                });

                builder.setNegativeButton(
                    android.R.string.cancel,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            result.cancel();
                        }
                    });

                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        result.cancel();
                    }
                });

                builder.create().show();

                return true;
            }
        };
    }

    private WebViewClient getWebViewClient()
    {
        return new WebViewClient()
        {
            // Records whether shouldOverrideUrlLoading has already run for the current navigation;
            // onPageFinished clears it again.
            private boolean mShouldOverrideUrlLoadingCalled;

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
            {
                // NOTE: Only when the WebView is pre-3.0, and has started to load a URL for which
                // shouldOverrideUrlLoading() has not yet been called, should one invoke it in order
                // to allow the WebView loads to be intercepted appropriately.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                    && !url.startsWith("data:text/html;")
                    && !mShouldOverrideUrlLoadingCalled
                    && shouldOverrideUrlLoading(view, url))
                {
                    // Stops a page that shouldOverrideUrlLoading rejects, meaning blank,
                    // custom-scheme or non-whitelisted URLs, for which that method returns true.
                    view.stopLoading();
                }
                else
                {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url)
            {
                // Resets the flag so the next navigation is checked afresh on older platforms.
                mShouldOverrideUrlLoadingCalled = false;

                // Cookies set by the page are flushed to storage after each page finishes.
                CookieSyncManager.getInstance().sync();

                // History is cleared after every page, so the WebView never keeps a back stack of
                // earlier pages.
                view.clearHistory();
            }

            @Override
            public void onReceivedError(
                final WebView view, final int errorCode,
                final String description, final String failingUrl)
            {
                // Any load error is fatal: completed=true finishes the activity with FAILED, and
                // the failing URL, description and code appear in the result message.
                logMessage(
                    LogLevel.ERROR,
                    "Problem loading " + failingUrl + ": " + description + " (code " +
                    errorCode + ")", true);
            }

            @Override
            public void onReceivedSslError(
                final WebView view, final SslErrorHandler handler, final SslError error)
            {
                // Any certificate error cancels the load; the user is never offered a way to
                // proceed.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String urlString)
            {
                // Returning true means the app has dealt with the URL and the WebView must not
                // load it. Only whitelisted URLs reach the base class, whose default return value
                // of false lets the WebView load them.
                boolean urlLoading = true;

                mShouldOverrideUrlLoadingCalled = true;

                // about:blank is neither loaded nor treated as an error.
                if (urlString.equals("about:blank"))
                {
                    // Blank pages are ignored.
                }
                else if (urlString.startsWith("grantoohost://"))
                {
                    // NOTE: The PropellerSDK Host implements its own custom URL protocol for
                    // handling actions which require specialized response details and/or some
                    // other action to be invoked. These custom protocol resources are handled
                    // by the application, never loaded by the WebView.
                    logMessage(LogLevel.WARN, "Unexpected Acmeplay custom URL: " + urlString, false);

                    // Everything after the scheme prefix is treated as a query string: a URL
                    // ending in k=v&n=1 hands k=v&n=1 to handleProtocolAction.
                    handleProtocolAction(urlString.substring("grantoohost://".length()));
                }
                else
                {
                    // NOTE: Only permit loading of resource URLs that match the allowed
                    // resources whitelist.
                    final Bundle authData = validateWhitelist(urlString);
                    // A URL outside the whitelist is blocked. validateWhitelist has already logged
                    // it with completed set, so the activity is finishing by the time the
                    // analytics event is sent.
                    if (authData == null)
                    {
                        PropellerSDK.instance().sendAnalytics("Invalid WebView URL");

                        urlLoading = true;
                    }
                    else
                    {
                        PropellerSDKUtil.log(LogLevel.VERBOSE, "Loading " + urlString);
                        urlLoading = super.shouldOverrideUrlLoading(view, urlString);
                    }
                }

                return urlLoading;
            }
        };
    }

    private BroadcastReceiver getConnectivityBroadcastReceiver()
    {
        return new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                final ConnectivityManager connectivityManager =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

                // Any connectivity broadcast that leaves no connected active network shows a toast
                // and finishes the activity with FAILED; regaining a connection triggers nothing.
                final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if ((activeNetInfo == null) || !activeNetInfo.isConnected())
                {
                    final String errorMessage = "Data network connection is unavailable";

                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();

                    logMessage(LogLevel.ERROR, errorMessage, true);
                }
            }
        };
    }

    private String getCredentials()
    {
        // Credentials are tried in order: stored social login data that PropellerSDK accepts, then
        // the stored user details, then the defaults from PropellerSDKUtil, which may be null.
        String userCredentials = PropellerSDKStorage.loadSocialLoginData(this);
        if (PropellerSDK.validateSocialLoginData(userCredentials))
        {
            return userCredentials;
        }

        // NOTE: If no valid social login data exists then obtain any existing user details.
        final Bundle userDetails = PropellerSDKStorage.loadUserDetails(this);
        if (userDetails != null)
        {
            final String type = userDetails.getString(PropellerSDKUserDetail.TYPE.value());
            // User details of type harvest are skipped. Details of any other type, or with no
            // type, are used only when both ID and token are non-empty: ID 42 with token t yields
            // {"userId":"42","userToken":"t"}.
            if ((type == null) || !type.equals("harvest"))
            {
                final String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
                final String token = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token))
                {
                    final JSONObject socialLoginData = new JSONObject();

                    try
                    {
                        socialLoginData.put("userId", userId);
                        socialLoginData.put("userToken", token);
                    }
                    catch (final JSONException exception)
                    {
                        // If a put fails, the partly built object is still returned after the
                        // warning.
                        logMessage(
                            LogLevel.WARN, exception,
                            "Problem constructing user details credentials", false);
                    }

                    return socialLoginData.toString();
                }
            }
        }

        // NOTE: Otherwise fall back to the default credentials, if any.
        userCredentials = PropellerSDKUtil.getDefaultCredentials(this);

        return userCredentials;
    }

    // ******************************************************************************************
    // Web resource helpers
    // ******************************************************************************************

    public boolean handleProtocolAction(final String queryString)
    {
        // Parses the custom-scheme query into a Bundle, checks the action parameter and dispatches
        // to one handler. This method is public, while every handler it calls is private to this
        // class.
        PropellerSDKUtil.log(LogLevel.DEBUG, queryString);

        final Bundle params = new Bundle();

        // Each pair separated by & must split on = into exactly two parts: a=b=c and a= are
        // skipped with a warning, while =b gives an empty key. Values are URL-decoded but keys are
        // not, and a repeated key keeps its last value.
        for (final String queryParam : queryString.split("&"))
        {
            final String[] queryParamKeyValue = queryParam.split("=");
            if (queryParamKeyValue.length != 2)
            {
                logMessage(
                    LogLevel.WARN,
                    "The query key-pair format is invalid for query parameter " + queryParam,
                    false);

                continue;
            }

            final String key = queryParamKeyValue[0];
            String value = queryParamKeyValue[1];

            try
            {
                value = URLDecoder.decode(value, "UTF-8");
            }
            catch (final UnsupportedEncodingException exception)
            {
                logMessage(
                    LogLevel.WARN, exception,
                    "The given encoding is invalid for query parameter " + value, false);

                continue;
            }

            params.putString(key, value);
        }

        // A missing action parameter is fatal and finishes the activity. An unknown action only
        // logs a warning and returns false, so the page stays open.
        final String actionString = params.getString(PropellerSDKParam.SDK_ACTION.value());
        if (TextUtils.isEmpty(actionString))
        {
            logMessage(LogLevel.ERROR, "Missing protocol action", true);

            return false;
        }

        final PropellerSDKAction action = PropellerSDKAction.findByValue(actionString);
        if (action == null)
        {
            logMessage(LogLevel.WARN, "Encountered unknown protocol action: " + actionString, false);
            return false;
        }

        final boolean success;

        // Every handler reads its own parameters from the same Bundle, and the returned flag
        // reports only whether that handler succeeded.
        switch (action)
        {
            case LOADED:                success = handleProtocolActionLoaded(params); break;
            case READY:                 success = handleProtocolActionReady(params); break;
            case WHITELIST:             success = handleProtocolActionWhitelist(params); break;
            case WEBSITE:               success = handleProtocolActionWebsite(params); break;
            case EMAIL:                 success = handleProtocolActionEmail(params); break;
            case LOG:                   success = handleProtocolActionLog(params); break;
            case CREDENTIALS:           success = handleProtocolActionCredentials(params); break;
            case SOCIAL_LOGIN:          success = handleProtocolActionSocialLogin(params); break;
            case SOCIAL_INVITE:         success = handleProtocolActionSocialInvite(params); break;
            case SOCIAL_SHARE:          success = handleProtocolActionSocialShare(params); break;
            case INTERRUPTABLE:         // NOTE: Deliberate fall-through to INTERRUPTIBLE;
            case INTERRUPTIBLE:         success = handleProtocolActionInterruptible(params); break;
            case MEMORY_DUMP:           success = handleProtocolActionMemoryDump(params); break;
            case CHALLENGE_COUNT:       success = handleProtocolActionChallengeCount(params); break;
            case RESULT_POST:           success = handleProtocolActionResultPost(params); break;
            case SPLASH:                success = handleProtocolActionSplash(params); break;
            case LOGOUT:                success = handleProtocolActionLogout(params); break;
            case DISMISS:               success = handleProtocolActionDismiss(params); break;
            case RESPOND:               success = handleProtocolActionRespond(params); break;
            case FAILED:                success = handleProtocolActionFailed(params); break;
            case SET_USER_DETAIL:       success = handleProtocolActionSetUserDetail(params); break;
            case PLAY_SOUND:            success = handleProtocolActionPlaySound(params); break;
            // Recognised actions without a case here, such as LAUNCH and RELOAD, end up in this
            // branch.
            default:
                logMessage(
                    LogLevel.WARN, "Encountered unhandled protocol action: " + action.value(), false);

                success = false;

                break;
        }

        return success;
    }

    private boolean handleProtocolActionLogout(final Bundle protocolParams)
    {
        // All cookies are removed and the removal is synced before the user details are emptied,
        // so the next load carries no earlier session.
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().removeExpiredCookie();
        CookieManager.getInstance().removeSessionCookie();
        CookieSyncManager.getInstance().sync();

        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }

        // The stored user details are replaced with an empty Bundle; failing to store them is
        // fatal.
        if (!sdk.updateUserDetails(new Bundle()))
        {
            logMessage(LogLevel.ERROR, "Unable to store user details", true);
            return false;
        }

        // A successful logout closes the activity with SUCCESS and passes every protocol
        // parameter, the action included, back to the caller.
        onPropellerSDKCompleted(new PropellerSDKResult(State.SUCCESS, protocolParams));

        return true;
    }

    private boolean handleProtocolActionDismiss(final Bundle protocolParams)
    {
        // Dismiss closes the activity with SUCCESS and hands all protocol parameters back.
        onPropellerSDKCompleted(new PropellerSDKResult(State.SUCCESS, protocolParams));

        return true;
    }

    private boolean handleProtocolActionRespond(final Bundle protocolParams)
    {
        // Respond behaves exactly like dismiss: SUCCESS, with the protocol parameters as the
        // payload.
        onPropellerSDKCompleted(new PropellerSDKResult(State.SUCCESS, protocolParams));

        return true;
    }

    private boolean handleProtocolActionFailed(final Bundle protocolParams)
    {
        // The server reports its own failure; the activity closes with FAILED, a fixed message and
        // the protocol parameters.
        onPropellerSDKCompleted(
            new PropellerSDKResult(State.FAILED, "Propeller SDK server error", protocolParams));

        return true;
    }

    private boolean handleProtocolActionSetUserDetail(final Bundle protocolParams)
    {
        // Works on a copy, so the action key can be removed without altering the Bundle the
        // dispatcher built.
        final Bundle userDetails = new Bundle(protocolParams);

        // NOTE: The protocol action must be removed otherwise logging out (i.e. clearing the
        // user details) will be impossible because the action parameter will remain.
        userDetails.remove(PropellerSDKParam.SDK_ACTION.value());

        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }

        if (!sdk.updateUserDetails(userDetails))
        {
            logMessage(LogLevel.ERROR, "Unable to store user details", true);
            return false;
        }

        // NOTE: If Bundle is empty then assume that the user has logged out and the social
        // login data should be cleared.
        if (userDetails.isEmpty() && !PropellerSDKStorage.storeSocialLoginData(this, null))
        {
            logMessage(LogLevel.ERROR, "Unable to clear social login data", true);
            return false;
        }

        return true;
    }

    private boolean handleProtocolActionPlaySound(final Bundle protocolParams)
    {
        // Only the IDs click, notify1 and notify2 produce sound; a missing or other ID logs a
        // warning and returns false.
        final String id = protocolParams.getString(PropellerSDKParam.SOUND_ID.value());
        if (id == null)
        {
            logMessage(LogLevel.WARN, "Unable to play undefined sound ID", false);

            return false;
        }
        else if (id.equals("click"))
        {
            // click plays the view's key-click sound effect.
            mContentView.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
        else if (id.equals("notify1") || id.equals("notify2"))
        {
            // notify1 and notify2 both play the device's default notification ringtone; a device
            // without one makes the action fail.
            final int type = RingtoneManager.TYPE_NOTIFICATION;
            final Uri uri = RingtoneManager.getDefaultUri(type);

            final Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
            if (ringtone == null)
            {
                logMessage(LogLevel.WARN, "Unable to obtain the ringtone type: " + type, false);

                return false;
            }

            ringtone.play();
        }
        else
        {
            logMessage(LogLevel.WARN, "Unable to play unhandled sound ID: " + id, false);

            return false;
        }

        return true;
    }

    private boolean handleProtocolActionLoaded(final Bundle protocolParams)
    {
        // The timer is stopped first, so no timeout dialog follows once the page reports that it
        // has loaded, even if a size value below fails to parse.
        mLoadingScreenTimer.stop();

        // A missing width, height or scale stays 0 and is passed on as 0. A value that is present
        // but not a number is fatal and finishes the activity.
        int width = 0;
        final String widthString = protocolParams.getString(PropellerSDKParam.WIDTH.value());
        if (widthString != null)
        {
            try
            {
                width = Integer.parseInt(widthString);
            }
            catch (final NumberFormatException exception)
            {
                logMessage(
                    LogLevel.ERROR, exception,
                    "Invalid content width value supplied by the server", true);

                return false;
            }
        }

        int height = 0;
        final String heightString = protocolParams.getString(PropellerSDKParam.HEIGHT.value());
        if (heightString != null)
        {
            try
            {
                height = Integer.parseInt(heightString);
            }
            catch (final NumberFormatException exception)
            {
                logMessage(
                    LogLevel.ERROR, exception,
                    "Invalid content height value supplied by the server", true);

                return false;
            }
        }

        float scale = 0.f;
        final String scaleString = protocolParams.getString(PropellerSDKParam.SCALE.value());
        if (scaleString != null)
        {
            try
            {
                scale = Float.parseFloat(scaleString);
            }
            catch (final NumberFormatException exception)
            {
                logMessage(
                    LogLevel.ERROR, exception, "Invalid content scale value supplied the server",
                    true);

                return false;
            }
        }

        // updateResourceViews reports whether it changed the views, and a new layout pass is
        // requested only in that case.
        if (mResources.updateResourceViews(this, width, height, scale))
        {
            mContentView.requestLayout();
        }

        // NOTE: The social login data is cleared out explicitly, ensuring that it doesn't
        // exist upon subsequent calls to get credentials.
        PropellerSDKStorage.storeSocialLoginData(this, null);

        // Stored social login data is used up by this point, so getCredentials falls back to the
        // user details on later calls. The loading screen is hidden last.
        mResources.hideLoadingScreen();

        return true;
    }

    private boolean handleProtocolActionReady(final Bundle protocolParams)
    {
        final WebView webView = mResources.getWebView();
        // Scrollbars that were disabled in initializeWebView are turned on once the page is ready.
        // The result of the SDK's dynamic-data request becomes the result of this action.
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }

        return sdk.requestDynamicData();
    }

    private boolean handleProtocolActionWhitelist(final Bundle protocolParams)
    {
        final String whitelistKey = PropellerSDKParam.WHITELIST.value();
        final String whitelistString = protocolParams.getString(whitelistKey);
        if (whitelistString == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected query parameter " + whitelistKey, true);
            return false;
        }

        // The whitelist sent by the page replaces the current list, including the built-in
        // entries.
        return parseWhitelist(whitelistString);
    }

    private boolean handleProtocolActionWebsite(final Bundle protocolParams)
    {
        final String websiteKey = PropellerSDKParam.WEBSITE.value();
        final String website = protocolParams.getString(websiteKey);
        if (website == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected query parameter " + websiteKey, true);
            return false;
        }

        // Opens the URL with ACTION_VIEW in another app, not in this WebView.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(website));

        startActivity(intent);

        return true;
    }

    private boolean handleProtocolActionEmail(final Bundle protocolParams)
    {
        final String emailTarget = protocolParams.getString(PropellerSDKParam.EMAIL_TARGET.value());
        final String emailSubject =
            protocolParams.getString(PropellerSDKParam.EMAIL_SUBJECT.value());
        final String emailBody = protocolParams.getString(PropellerSDKParam.EMAIL_BODY.value());

        // message/rfc822 targets email apps through a chooser. An empty target gives an empty
        // recipient array, and the subject and body are attached only when non-empty.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        if (TextUtils.isEmpty(emailTarget))
        {
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[0]);
        }
        else
        {
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailTarget });
        }

        if (!TextUtils.isEmpty(emailSubject))
        {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
        }

        if (!TextUtils.isEmpty(emailBody))
        {
            intent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
        }

        startActivity(Intent.createChooser(intent, null));

        return true;
    }

    private boolean handleProtocolActionLog(final Bundle protocolParams)
    {
        final String messageKey = PropellerSDKParam.MESSAGE.value();
        final String message = protocolParams.getString(messageKey);
        if (message == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected query parameter " + messageKey, true);
            return false;
        }

        // The page's message is written to standard output, not to the SDK log.
        System.out.println(message);

        return true;
    }

    private boolean handleProtocolActionCredentials(final Bundle protocolParams)
    {
        final String callbackKey = PropellerSDKParam.CALLBACK.value();
        final String callbackFunction = protocolParams.getString(callbackKey);
        if (callbackFunction == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected query parameter " + callbackKey, true);
            return false;
        }

        // The credentials string is inserted raw as the single argument of the page function named
        // by the callback parameter. Null credentials call that function with no arguments.
        return callJSFunction(callbackFunction, getCredentials());
    }

    private boolean handleProtocolActionSocialLogin(final Bundle protocolParams)
    {
        final String allowCacheKey = PropellerSDKParam.ALLOW_CACHE.value();
        final String allowCacheString = protocolParams.getString(allowCacheKey);
        if (allowCacheString == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected query parameter " + allowCacheKey, true);
            return false;
        }

        // Only values that PropellerSDKUtil reads as true or false pass; any other value is fatal.
        if (!PropellerSDKUtil.isFalse(allowCacheString) && !PropellerSDKUtil.isTrue(allowCacheString))
        {
            logMessage(
                LogLevel.ERROR,
                "Invalid value for " + allowCacheKey + ": " + allowCacheString,
                true);

            return false;
        }

        final boolean allowCache = PropellerSDKUtil.isTrue(allowCacheString);

        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }

        // The progress dialog stays up until sdkSocialLoginCompleted dismisses it, or is dismissed
        // here at once if the SDK refuses to start the login.
        mProgressDialog.setMessage("Logging in...");
        mProgressDialog.show();

        if (!sdk.socialLogin(this, allowCache))
        {
            mProgressDialog.dismiss();
            return false;
        }

        return true;
    }

    private boolean handleProtocolActionSocialInvite(final Bundle protocolParams)
    {
        // Invite and share differ only in the social action passed to
        // handleProtocolActionSocialPost.
        return handleProtocolActionSocialPost(protocolParams, PropellerSDKSocialAction.INVITE);
    }

    private boolean handleProtocolActionSocialShare(final Bundle protocolParams)
    {
        return handleProtocolActionSocialPost(protocolParams, PropellerSDKSocialAction.SHARE);
    }

    private boolean handleProtocolActionInterruptible(final Bundle protocolParams)
    {
        final boolean success;

        // A missing or non-boolean enable value is fatal. Otherwise the flag switches the back and
        // menu keys on or off for onBackPressed and onPrepareOptionsMenu.
        final String enableKey = PropellerSDKParam.ENABLE.value();
        final String enableString = protocolParams.getString(enableKey);
        if (enableString == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected query parameter " + enableKey, true);
            success = false;
        }
        else if (!PropellerSDKUtil.isFalse(enableString) && !PropellerSDKUtil.isTrue(enableString))
        {
            logMessage(
                LogLevel.ERROR,
                "Invalid value for " + enableKey + ": " + enableString,
                true);

            success = false;
        }
        else
        {
            // NOTE: This action indicates whether hardware buttons are permitted to interrupt
            // the multiplayer course of action, or not.
            mHardwareButtonsEnabled = PropellerSDKUtil.isTrue(enableString);

            success = true;
        }

        return success;
    }

    private boolean handleProtocolActionMemoryDump(final Bundle protocolParams)
    {
        final boolean success;

        final String gcKey = PropellerSDKParam.REQUEST_GARBAGE_COLLECTION.value();
        final String gcString = protocolParams.getString(gcKey);

        // The garbage-collection flag must read as true or false and is passed straight to
        // dumpMemoryInfo.
        if (!PropellerSDKUtil.isFalse(gcString) && !PropellerSDKUtil.isTrue(gcString))
        {
            logMessage(LogLevel.ERROR, "Invalid value for " + gcKey + ": " + gcString, true);
            success = false;
        }
        else
        {
            final boolean gc = PropellerSDKUtil.isTrue(gcString);
            PropellerSDKUtil.dumpMemoryInfo(gc);

            success = true;
        }

        return success;
    }

    private boolean handleProtocolActionChallengeCount(final Bundle protocolParams)
    {
        // The count arrives under the MY_TURN parameter and must parse as a decimal int; a parse
        // failure is fatal.
        final String countKey = PropellerSDKParam.MY_TURN.value();
        final String countString = protocolParams.getString(countKey);
        if (countString == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected query parameter " + countKey, true);
            return false;
        }

        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }

        try
        {
            int count = Integer.parseInt(countString);

            sdk.setChallengeCounts(count);
        }
        catch (final NumberFormatException exception)
        {
            logMessage(
                LogLevel.ERROR,
                exception,
                "Problem parsing the challenge count: " + countString,
                true);

            return false;
        }

        return true;
    }

    private boolean handleProtocolActionResultPost(final Bundle protocolParams)
    {
        final String statusKey = PropellerSDKParam.STATUS.value();
        final String statusString = protocolParams.getString(statusKey);
        // Only a status that reads as true clears the stored last match result, and the storage
        // call's outcome is then returned. Any other status succeeds without changing anything.
        if (!PropellerSDKUtil.isTrue(statusString))
        {
            return true;
        }

        return PropellerSDKStorage.storeLastMatchResultData(this, null);
    }

    private boolean handleProtocolActionSplash(final Bundle protocolParams)
    {
        // The loading screen is shown again, but the timeout timer is not restarted.
        mResources.showLoadingScreen();

        return true;
    }

    private boolean handleProtocolActionSocialPost(
        final Bundle protocolParams, final PropellerSDKSocialAction action)
    {
        final Map<String, Object> params = new HashMap<String, Object>();

        // Copies every non-null string parameter except the action key. If nothing remains the
        // action is fatal: for example, a request carrying only the action parameter finishes the
        // activity.
        for (final String key : protocolParams.keySet())
        {
            if ((key == null) || key.equals(PropellerSDKParam.SDK_ACTION.value()))
            {
                continue;
            }

            final String value = protocolParams.getString(key);
            if (value != null)
            {
                params.put(key, value);
            }
        }

        if (params.isEmpty())
        {
            logMessage(LogLevel.ERROR, "Missing social post details", true);
            return false;
        }

        final PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }

        // The SDK gets the first chance to post. If it accepts, its completion callback dismisses
        // the progress dialog. If it declines, the dialog is dismissed here and the built-in post
        // dialog below is shown instead.
        switch (action)
        {
            case INVITE:
                mProgressDialog.setMessage("Inviting...");
                mProgressDialog.show();
                if (sdk.socialInvite(this, params))
                {
                    return true;
                }
                mProgressDialog.dismiss();
                break;

            case SHARE:
                mProgressDialog.setMessage("Sharing...");
                mProgressDialog.show();
                if (sdk.socialShare(this, params))
                {
                    return true;
                }
                mProgressDialog.dismiss();
                break;

            default:
                logMessage(
                    LogLevel.ERROR,
                    "Social action is not a 'post' type: " + action.value(),
                    true);

                return false;
        }

        // NOTE: When the SDK does not handle the post, fall back to the built-in post dialog.
        String subject = "";
        // Any missing subject, message or link defaults to an empty string before being handed to
        // the built-in dialog.
        String longMessage = "";
        if (params.containsKey(PropellerSDKSocialParam.SUBJECT.value()))
        {
            subject = (String) params.get(PropellerSDKSocialParam.SUBJECT.value());
        }
        if (params.containsKey(PropellerSDKSocialParam.LONG_MESSAGE.value()))
        {
            longMessage = (String) params.get(PropellerSDKSocialParam.LONG_MESSAGE.value());
        }

        String shortMessage = "";
        if (params.containsKey(PropellerSDKSocialParam.SHORT_MESSAGE.value()))
        {
            shortMessage = (String) params.get(PropellerSDKSocialParam.SHORT_MESSAGE.value());
        }

        String linkUrl = "";
        if (params.containsKey(PropellerSDKSocialParam.LINK_URL.value()))
        {
            linkUrl = (String) params.get(PropellerSDKSocialParam.LINK_URL.value());
        }

        // The built-in dialog receives the social action, so invite and share reuse one dialog
        // class.
        final PropellerSDKSocialPostDialog socialPostDialog =
            new PropellerSDKSocialPostDialog(
                this,
                action,
                subject,
                longMessage,
                shortMessage,
                linkUrl);

        socialPostDialog.show();

        return true;
    }

    /**
     * A string that is not a JSON array is fatal and leaves mWhitelist unchanged. Otherwise the
     * list is cleared and rebuilt: each object becomes a Bundle of its values converted to
     * strings.
     */
    private boolean parseWhitelist(final String whitelistString)
    {
        JSONArray whitelistArray;

        try
        {
            whitelistArray = new JSONArray(whitelistString);
        }
        catch (final JSONException exception)
        {
            logMessage(
                LogLevel.ERROR, exception, "Problem parsing the whitelist " + whitelistString,
                true);

            return false;
        }

        final int count = whitelistArray.length();

        // Clearing happens only after the outer array has parsed. Entries that are not objects,
        // keys that are empty or map to null, and objects left with no keys are each skipped with
        // a warning.
        mWhitelist.clear();

        for (int index = 0; index < count; index++)
        {
            JSONObject curItem;

            try
            {
                curItem = whitelistArray.getJSONObject(index);
            }
            catch (final JSONException exception)
            {
                logMessage(
                    LogLevel.WARN, exception,
                    "Problem parsing the whitelist item at index " + index, false);

                continue;
            }

            final Iterator<String> it = curItem.keys();

            final Bundle whitelistItem = new Bundle();

            String key;
            String value;

            while (it.hasNext())
            {
                key = it.next();
                if (TextUtils.isEmpty(key) || curItem.isNull(key))
                {
                    logMessage(LogLevel.WARN, "Problem parsing the whitelist item key at index " +
                        index, false);

                    continue;
                }

                try
                {
                    value = curItem.getString(key);
                }
                catch (final JSONException exception)
                {
                    logMessage(
                        LogLevel.WARN, exception,
                        "Problem parsing the whitelist item value at index " + index, false);

                    continue;
                }

                whitelistItem.putString(key, value);
            }

            if (whitelistItem.isEmpty())
            {
                logMessage(LogLevel.WARN, "The whitelist item is empty at index " + index, false);
            }
            else
            {
                mWhitelist.add(whitelistItem);
            }
        }

        return true;
    }

    private Bundle validateWhitelist(final String urlString)
    {
        if (TextUtils.isEmpty(urlString))
        {
            logMessage(
                LogLevel.ERROR, "The URL to validate against the whitelist is undefined", true);

            return null;
        }

        final int count = mWhitelist.size();

        String regex;

        for (int index = 0; index < count; index++)
        {
            final Bundle whitelistItem = mWhitelist.get(index);

            regex = whitelistItem.getString("regex");
            if (regex == null)
            {
                logMessage(
                    LogLevel.WARN,
                    "Undefined whitelist item encountered at index " + index, false);

                continue;
            }

            if (!Pattern.matches(regex, urlString))
            {
                continue;
            }

            return whitelistItem;
        }

        // No match is fatal: it is logged with completed set, so the activity finishes with
        // FAILED.
        logMessage(
            LogLevel.ERROR,
            "The URL to validate against the whitelist is invalid: " + urlString,
            true);

        return null;
    }

    // ******************************************************************************************
    // Validation helpers
    // ******************************************************************************************

    private boolean validateIntentExtras()
    {
        final boolean validated;

        final Intent intent = getIntent();
        // The checks run in sequence and stop at the first failure, each logged with completed
        // set. The required extras are a Uri under the URL key, a params Bundle, a launch action
        // other than -1 and an orientation value that PropellerSDKOrientation recognises; the
        // volume stream is optional.
        final Bundle intentExtras = intent.getExtras();

        final String packageName = getPackageName();

        if (intentExtras == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected Activity Intent extras", true);
            validated = false;
        }
        else
        {
            String intentExtrasKey = packageName + INTENT_EXTRA_PSDK_URL;
            final Parcelable serverUrl = intentExtras.getParcelable(intentExtrasKey);
            if (serverUrl == null)
            {
                logMessage(
                    LogLevel.ERROR, "Missing expected Activity Intent extra " + intentExtrasKey,
                    true);

                validated = false;
            }
            else if (!(serverUrl instanceof Uri))
            {
                logMessage(
                    LogLevel.ERROR, "Invalid type for Activity Intent extra " + intentExtrasKey,
                    true);

                validated = false;
            }
            else
            {
                mServerUrl = (Uri)serverUrl;

                intentExtrasKey = packageName + INTENT_EXTRA_PSDK_PARAMS;
                final Bundle serverUrlParams = intentExtras.getBundle(intentExtrasKey);
                if (serverUrlParams == null)
                {
                    logMessage(
                        LogLevel.ERROR,
                        "Missing expected Activity Intent extra " + intentExtrasKey,
                        true);

                    validated = false;
                }
                else
                {
                    // The parameters are built before the launch action is checked, because
                    // buildLaunchServerUrlParamKeys reads them.
                    buildServerUrlParams(serverUrlParams);

                    intentExtrasKey = packageName + INTENT_EXTRA_PSDK_LAUNCH_ACTION;
                    final int launchActionId = intentExtras.getInt(intentExtrasKey, -1);
                    if (launchActionId == -1)
                    {
                        logMessage(
                            LogLevel.ERROR,
                            "Missing expected Activity Intent extra " + intentExtrasKey,
                            true);

                        validated = false;
                    }
                    else
                    {
                        // The launch action is stored before the orientation check, so a later
                        // failure still reports it in the result Intent.
                        mLaunchActionId = launchActionId;

                        // A launch screen records its parameter keys in the static set that later
                        // calls to reloadWebView(true) use to prune parameters.
                        if (mLaunchActionId == PropellerSDKAction.LAUNCH.ordinal())
                        {
                            buildLaunchServerUrlParamKeys();
                        }

                        intentExtrasKey = packageName + INTENT_EXTRA_PSDK_LAUNCH_ORIENTATION;
                        final String launchOrientationValue =
                            intentExtras.getString(intentExtrasKey);

                        final PropellerSDKOrientation launchOrientation =
                            PropellerSDKOrientation.findByValue(launchOrientationValue);

                        if (launchOrientation == null)
                        {
                            logMessage(
                                LogLevel.ERROR,
                                "Missing expected Activity Intent extra " + intentExtrasKey,
                                true);

                            validated = false;
                        }
                        else
                        {
                            mLaunchOrientation = launchOrientation;

                            intentExtrasKey =
                                packageName + INTENT_EXTRA_PSDK_VOLUME_CONTROL_STREAM;

                            final int volumeControlStream =
                                intentExtras.getInt(intentExtrasKey, -1);

                            // -1 means the extra was absent, so the volume stream is left
                            // unchanged.
                            if (volumeControlStream != -1)
                            {
                                setVolumeControlStream(volumeControlStream);
                            }

                            validated = true;
                        }
                    }
                }
            }
        }

        return validated;
    }

    private void buildServerUrlParams(final Bundle params)
    {
        // Converts each extra to a string parameter: strings stay as they are, Bundles become JSON
        // object text, ArrayLists become JSON array text, and anything else uses toString(), so an
        // Integer 5 becomes "5". Null values and failed conversions are skipped with a warning.
        mServerUrlParams = new ParameterMap();

        if (params != null)
        {
            for (final String key : params.keySet())
            {
                final Object value = params.get(key);
                if (value == null)
                {
                    logMessage(LogLevel.WARN, "Ignoring NULL server URL parameter " + key, false);
                    continue;
                }

                if (value instanceof String)
                {
                    mServerUrlParams.add(key, (String)value);
                    continue;
                }

                if (value instanceof Bundle)
                {
                    try
                    {
                        final Map<String, Object> map = PropellerSDKUtil.toMap((Bundle)value);
                        final JSONObject json = JSONHelper.toJSONObject(map);

                        mServerUrlParams.add(key, json.toString());
                    }
                    catch (final Exception exception)
                    {
                        logMessage(
                            LogLevel.WARN,
                            exception,
                            "Invalid server URL Bundle parameter " + key, false);
                    }

                    continue;
                }

                if (value instanceof ArrayList)
                {
                    try
                    {
                        final List<Object> list =
                            PropellerSDKUtil.toList((ArrayList<?>)value);

                        final JSONArray json = JSONHelper.toJSONArray(list);

                        mServerUrlParams.add(key, json.toString());
                    }
                    catch (final Exception exception)
                    {
                        logMessage(
                            LogLevel.WARN, exception,
                            "Invalid server URL ArrayList parameter " + key, false);
                    }

                    continue;
                }

                mServerUrlParams.add(key, value.toString());
            }

            // The display width and height are added as two more parameters, so a launch screen
            // also counts them as launch keys.
            final Point displaySize = PropellerSDKUtil.getDisplaySize(this);

            mServerUrlParams.add(
                PropellerSDKParam.SCREEN_DIMENSION_1.value(), Integer.toString(displaySize.x));

            mServerUrlParams.add(
                PropellerSDKParam.SCREEN_DIMENSION_2.value(), Integer.toString(displaySize.y));
        }
    }

    private void buildLaunchServerUrlParamKeys()
    {
        // The set is static, so it outlives this activity and is shared by later instances in the
        // same process. Keys are only ever added to it.
        if (sLaunchServerUrlParamKeys == null)
        {
            sLaunchServerUrlParamKeys = new HashSet<String>();
        }

        // NOTE: The orientation is added to the launch parameters later, in initialize().
        sLaunchServerUrlParamKeys.add(PropellerSDKParam.ORIENTATION.value());

        // Every non-empty key of the current parameters is added, so the set becomes the union of
        // all launch screens' keys.
        for (final String launchKey : mServerUrlParams.keySet())
        {
            if (TextUtils.isEmpty(launchKey) || sLaunchServerUrlParamKeys.contains(launchKey))
            {
                continue;
            }

            sLaunchServerUrlParamKeys.add(launchKey);
        }
    }

    // ******************************************************************************************
    // Generic helpers
    // ******************************************************************************************

    private void logMessage(final LogLevel logLevel, final String message, final boolean completed)
    {
        // Both short overloads pass 1, and the full overload adds one, so PropellerSDKUtil
        // receives 2 for every call made through them.
        logMessage(logLevel, 1, null, message, completed);
    }

    private void logMessage(final LogLevel logLevel, final Exception exception,
        final String message, final boolean completed)
    {
        logMessage(logLevel, 1, exception, message, completed);
    }

    private void logMessage(final LogLevel logLevel, int index, final Exception exception,
        final String message, final boolean completed)
    {
        // The incremented index goes to both the log call and getLogString.
        index++;

        if (exception == null)
        {
            PropellerSDKUtil.log(logLevel, message, index);
        }
        else
        {
            PropellerSDKUtil.log(logLevel, exception, message, index);
        }

        // With completed set, the message also becomes a FAILED result and the activity finishes.
        // Every fatal error in this class ends this way.
        if (completed)
        {
            onPropellerSDKCompleted(
                new PropellerSDKResult(
                    State.FAILED, PropellerSDKUtil.getLogString(message, index)));
        }
    }

    private void onPropellerSDKCompleted(final PropellerSDKResult result)
    {
        // The result always returns as RESULT_OK; success or failure travels in the
        // PropellerSDKResult state stored under the package-prefixed result key.
        final Intent intent = new Intent();

        final String packageName = getPackageName();
        final String intentExtrasKey = packageName + INTENT_EXTRA_PSDK_RESULT;

        intent.putExtra(intentExtrasKey, result);

        // NOTE: A screen that failed before reading its launch action has none to hand back.
        if (mLaunchActionId != null)
        {
            final String launchActionKey = packageName + INTENT_EXTRA_PSDK_LAUNCH_ACTION;
            intent.putExtra(launchActionKey, mLaunchActionId.intValue());
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called when a social login ends. It dismisses the progress dialog and, if credentials were
     * loaded, reloads the page with only the launch parameters plus a reload action.
     */
    boolean sdkSocialLoginCompleted(final boolean credentialsWereLoaded)
    {
        mProgressDialog.dismiss();

        if (credentialsWereLoaded)
        {
            reloadWebView(true);
        }

        return true;
    }

    boolean sdkSocialInviteCompleted()
    {
        // Invite and share completion only dismiss the progress dialog and report success.
        mProgressDialog.dismiss();

        return true;
    }

    boolean sdkSocialShareCompleted()
    {
        mProgressDialog.dismiss();

        return true;
    }

    /**
     * Runs on the UI thread when the timer fires. Loading stops, and a dialog offers Retry, which
     * reloads while keeping every current parameter, or Close. Closing, pressing back or touching
     * outside cancels the dialog, which logs with completed set and finishes the activity with
     * FAILED.
     */
    private void timeoutLoadingScreen()
    {
        mResources.getWebView().stopLoading();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("Timeout");
        builder.setMessage("Loading of the multiplayer session took too long due to poor network conditions. Please try again later.");

        builder.setPositiveButton(
            "Retry",
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    reloadWebView(false);
                }
            });

        builder.setNegativeButton(
            "Close",
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    // cancel() is used rather than dismiss() so that the cancel listener below
                    // runs and ends the activity.
                    dialog.cancel();
                }
            });

        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                logMessage(LogLevel.WARN, "Loading cancelled due to network latency", true);
            }
        });

        builder.create().show();
    }
}
