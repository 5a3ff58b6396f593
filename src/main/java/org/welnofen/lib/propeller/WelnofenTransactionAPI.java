/*
 * Runs a session with the transaction server through one static instance: init stores the listener
 * and game credentials, sendMessageToVGServer checks the session state and posts one message
 * asynchronously, and handleAnswer turns each answer into a Bundle for the listener while updating
 * the shared session fields. Messages must come in the order connect, query, process, disconnect:
 * query and disconnect need the session id that a connect answer set, and process also needs the
 * transaction id that a query answer set. A request with no answer, a refused connect or any
 * disconnect answer ends the session, and after that only connect is accepted.
 */
package org.welnofen.lib.propeller;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A session with the virtual goods server (the transaction API): connect, query the goods waiting
 * for this player (one transaction), process them once the game has given them, disconnect. Each
 * message runs off the UI thread, and its answer reaches the listener on it. The session is kept
 * across init calls.
 */
public final class WelnofenTransactionAPI {

    public enum VGServerMessage {
        VGSM_CONNECT("/connect"),
        VGSM_DISCONNECT("/disconnect"),
        VGSM_QUERY("/query"),
        VGSM_PROCESS("/process");

        /**
         * Appended to the path of the configured transaction URL to form the address each message
         * is posted to.
         */
        private final String mPath;

        VGServerMessage(final String path) {
            mPath = path;
        }
    }

    /**
     * Listeners receive the ordinal, not the constant: CLOSED is 0, CONNECTED 1, PROCESSED 2 and
     * QUERYRESULT 3, so reordering these constants changes the numbers that listeners see.
     */
    public enum VGServerResponse {
        VGSR_CLOSED,
        VGSR_CONNECTED,
        VGSR_PROCESSED,
        VGSR_QUERYRESULT
    }

    /**
     * KEY_ constants are the Bundle keys handed to the listener, and FIELD_ constants are names
     * used both in the post parameters and in the server's JSON result.
     */
    private static final String KEY_SUCCESS = "success";

    private static final String KEY_TYPE = "type";

    private static final String KEY_RESULT = "result";

    private static final String FIELD_SESSION = "session";

    private static final String FIELD_TRANSACTION_ID = "transactionId";

    private static final String FIELD_GOODS = "goods";

    private static final String FIELD_PROCESSED = "processed";

    /**
     * Null until the first init, so instance() returns null before then.
     */
    private static WelnofenTransactionAPI sInstance;

    private WelnofenTransactionAPIListener mListener;

    private String mGameId;

    private String mGameSecret;

    /**
     * True from the connect message until the session is closed.
     */
    private boolean mActive;

    /**
     * Set only by a connect answer that carries a non-empty session, and cleared by close or by a
     * request that got no answer.
     */
    private String mSessionId;

    /**
     * Set by each query answer that has a result object, and set to null when that result lacks
     * the field or holds JSON null.
     */
    private String mTransactionId;

    private WelnofenTransactionAPI() {
        super();
    }

    /**
     * Creates the instance once; later calls only change the listener and the game, and an open
     * session stays open.
     */
    public static void init(final Context context,
        final WelnofenTransactionAPIListener listener, final String gameId,
        final String gameSecret) {
        if (sInstance == null) {
            sInstance = new WelnofenTransactionAPI();
        }
        // Replaced on every call, so answers to requests already in flight go to the newest
        // listener and later posts use the newest credentials.
        sInstance.mListener = listener;
        sInstance.mGameId = gameId;
        sInstance.mGameSecret = gameSecret;
    }

    public static WelnofenTransactionAPI instance() {
        return sInstance;
    }

    public boolean vgServerActive() {
        return mActive;
    }

    /**
     * The transaction of the goods the last query returned, until the session closes.
     */
    public String vgServerTransactionID() {
        return mTransactionId;
    }

    /**
     * Returns whether the message was sent: connect needs no session, query and disconnect need
     * one, process needs one and a transaction.
     */
    public boolean sendMessageToVGServer(final Context context, final VGServerMessage message) {
        // Each refusal below returns before mActive changes or anything is posted, so a false
        // return leaves the session as it was.
        if ((context == null) || (message == null)) {
            return false;
        }
        final ParameterMap params = new ParameterMap();
        // put skips null values, so missing credentials are left out of the post rather than sent.
        put(params, "gameId", mGameId);
        put(params, "gameSecret", mGameSecret);
        switch (message) {
            case VGSM_CONNECT: {
                // Only one connect at a time: mActive is already true from the moment a connect is
                // posted, even before its answer arrives.
                if (mActive) {
                    return false;
                }
                put(params, "deviceId", PropellerSDKUtil.getUID(context));
                final Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
                if (userDetails != null) {
                    // The player token is only sent when stored user details exist.
                    put(params, "playerToken", userDetails
                        .getString(PropellerSDKUserDetail.TOKEN.value()));
                }
            }
                break;
            case VGSM_QUERY:
                if (mSessionId == null) {
                    return false;
                }
                put(params, FIELD_SESSION, mSessionId);
                break;
            case VGSM_PROCESS:
                if ((mSessionId == null) || TextUtils.isEmpty(mTransactionId)) {
                    return false;
                }
                put(params, FIELD_SESSION, mSessionId);
                put(params, FIELD_TRANSACTION_ID, mTransactionId);
                break;
            case VGSM_DISCONNECT:
                // A disconnect with no session posts nothing but still resets the local state,
                // which also ends a connect that is still waiting for its answer.
                if (mSessionId == null) {
                    close();
                    return false;
                }
                put(params, FIELD_SESSION, mSessionId);
                break;
            default:
                return false;
        }
        final String url = (String) PropellerSDKDynamicData.TRANSACTION_API_URL.value(context);
        // Checked before mActive is set, so a missing URL does not leave the instance marked
        // active with nothing posted.
        if (TextUtils.isEmpty(url)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                "Missing transaction server URL");
            return false;
        }
        if (message == VGServerMessage.VGSM_CONNECT) {
            mActive = true;
            // A new connect forgets the transaction of any earlier session, so process is refused
            // until a new query answer arrives.
            mTransactionId = null;
        }
        final Uri uri = Uri.parse(url);
        final AsyncHttpClient client = PropellerSDKUtil.getHttpClient(PropellerSDKUtil
            .getBaseUrl(uri));
        // The posted path is the configured URL's path as getUrlPath returns it, followed by the
        // message path; for a query, for example, it ends in /query.
        client.post(PropellerSDKUtil.getUrlPath(uri) + message.mPath, params,
            new AsyncCallback() {
                @Override
                public void onComplete(final HttpResponse httpResponse) {
                    handleAnswer(message, httpResponse);
                }

                @Override
                public void onError(final Exception e) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                        "No answer from the virtual goods server");
                    // The session is lost, but its transaction stays known while the listener
                    // is told.
                    mActive = false;
                    mSessionId = null;
                    notifyListener(false, null);
                    // If the listener posted a new connect during the callback, mActive is true
                    // again and the transaction id has already been cleared by that connect, so it
                    // is left alone here.
                    if (!mActive) {
                        mTransactionId = null;
                    }
                }
            });
        return true;
    }

    /**
     * Any HTTP answer reaches the listener with netSuccess true; the "success" entry says whether
     * the server accepted it. For example, status 200 with body {"result":{"session":"s1"}} yields
     * success true, stores session s1 and puts result true; status 500, or a body with the error
     * field, gives a null result, so a connect then closes the session.
     */
    private void handleAnswer(final VGServerMessage message, final HttpResponse httpResponse) {
        final int status = httpResponse.getStatus();
        final JSONObject json = JSONHelper.parseJSONObject(httpResponse.getBodyAsString());
        // All four conditions must hold, and the result object must exist, for the answer to count
        // as a success.
        final JSONObject result = ((status >= 200) && (status < 300) && (json != null)
            && !json.has(WelnofenAPI.DataField.ERROR.value())) ? json.optJSONObject(KEY_RESULT)
            : null;
        final Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_SUCCESS, result != null);
        switch (message) {
            case VGSM_CONNECT: {
                bundle.putInt(KEY_TYPE, VGServerResponse.VGSR_CONNECTED.ordinal());
                // A null default makes a missing session count as empty, which closes the session
                // just as a refused connect does.
                final String session = result != null ? result.optString(FIELD_SESSION, null)
                    : null;
                if (TextUtils.isEmpty(session)) {
                    close();
                } else {
                    mSessionId = session;
                }
                bundle.putBoolean(KEY_RESULT, !TextUtils.isEmpty(session));
            }
                break;
            case VGSM_QUERY: {
                bundle.putInt(KEY_TYPE, VGServerResponse.VGSR_QUERYRESULT.ordinal());
                // When the query fails, the transaction id keeps its previous value and the bundle
                // has no "result" entry.
                if (result != null) {
                    mTransactionId = result.isNull(FIELD_TRANSACTION_ID) ? null : result
                        .optString(FIELD_TRANSACTION_ID);
                    final JSONArray goods = result.optJSONArray(FIELD_GOODS);
                    // A result with no goods array still gives the listener a valid JSON array
                    // string.
                    bundle.putString(KEY_RESULT, goods != null ? goods.toString() : "[]");
                }
            }
                break;
            case VGSM_PROCESS:
                bundle.putInt(KEY_TYPE, VGServerResponse.VGSR_PROCESSED.ordinal());
                // Processed only when the call succeeded and the server reported processed as
                // true; a missing field counts as false.
                bundle.putBoolean(KEY_RESULT, (result != null)
                    && result.optBoolean(FIELD_PROCESSED, false));
                break;
            case VGSM_DISCONNECT:
                bundle.putInt(KEY_TYPE, VGServerResponse.VGSR_CLOSED.ordinal());
                // closed on the device whatever the server answered
                close();
                break;
            default:
                break;
        }
        notifyListener(true, bundle);
    }

    /**
     * Clears all three state fields, after which only connect is accepted.
     */
    private void close() {
        mActive = false;
        mSessionId = null;
        mTransactionId = null;
    }

    private void notifyListener(final boolean netSuccess, final Bundle netResult) {
        if (mListener != null) {
            try {
                // A RuntimeException thrown by the listener is logged and not rethrown, so it
                // never reaches the HTTP client's callback and the state updates above are kept.
                mListener.welnofenTransactionAPICallback(netSuccess, netResult);
            } catch (final RuntimeException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e,
                    "Problem handling the virtual goods server answer");
            }
        }
    }

    private static void put(final ParameterMap params, final String key, final String value) {
        if (value != null) {
            params.add(key, value);
        }
    }
}
