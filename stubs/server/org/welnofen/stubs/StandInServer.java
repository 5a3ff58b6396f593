package org.welnofen.stubs;

/*
 * STAND-IN: a stand-in for the game's servers (online SDK page, Welnofen API, tournament, challenge,
 * CDN and transaction/virtual-goods endpoints), used by the tests and the README's example only; it
 * is never part of the SDK. It is one plain class on the JDK's com.sun.net.httpserver, bound to
 * 127.0.0.1 on a free port, answering each request from the data JSON it is given and recording
 * every request it receives (path + query and form parameters). Nothing is canned: each answer is
 * computed from the data.
 *
 * URLs (debugUrls(), in PropellerSDK.useDebugServers order): base + "/sdk", "/api", "/tournament",
 * "/challenge", "/cdn", "/transaction", where base is "http://127.0.0.1:<port>".
 *
 * Data JSON (every part optional; the text "${server}" anywhere in it is replaced by the base URL):
 * {
 *   "games": {"game-1": "secret-1"},      // when present, a gameId sent must be listed and a
 *                                          // gameSecret sent must be its secret, or 401
 *   "users": [{                            // found by "deviceId" or by the notification "token"
 *     "deviceId": "...", "token": "tok-1", "playerToken": "pt-1",
 *     "id": "u1", "analyticsId": "a1", "type": "harvest", "createdAt": "2013-05-01T10:00:00Z",
 *     "daysSinceCreated": 3,              // computed from createdAt when absent
 *     "country": "CA", "testingGroup": "B", "analyticsDivisor": "1"}],
 *   "challengeCounts": {"0": [{"player": "p1", "count": 2}, {"player": "p2", "count": 3}]},
 *   "tournaments": [{"id": "t1", "name": "...", "campaignName": "...", "sponsorName": "...",
 *     "sdkLogo": "...", "gameId": "game-1" (only served to that game),
 *     "startDate": 1700000000 | "startsIn": -3600, "endDate": ... | "endsIn": 3600,  // seconds
 *     "countries": ["CA"], "notifications": {"tournamentStart": "text", ...}}],
 *   "dynamicData": {"checksum": "c1" (else the MD5 of "data"), "data": {"analyticsSamplingFactor": 1}},
 *   "files": {"images/land1.png": "<base64>"},          // served under /cdn/
 *   "virtualGoods": {"<user id or device id>": {"transactionId": "vg-1", "goods": [{...}],
 *     "refuseProcessing": false}},
 *   "errors": {"/api/dynamicdata": 500},                // these paths answer that status
 *   "sdkPage": "<html>...</html>"                        // the page of GET /sdk...
 * }
 *
 * Endpoints and answers (JSON, {"result": ...} or {"error": "..."}):
 *   GET  /sdk...                       the SDK screen's HTML page
 *   POST /api/user        deviceId, token, version  -> {"result": {"user": {...}, "playerToken": ...}}
 *   GET  /api/dynamicdata checksum    -> {"result": {"checksum": c, "data": {key: {"value": v}}}}
 *                                        ("data" left out when the checksum sent is c)
 *   POST /api/analytics   events (JSON array of {"name", "time", ...}) -> {"result": {"received": n}}
 *   GET  /tournament/info             -> {"result": [tournament, ...]} (dates as strings of seconds)
 *   GET  /challenge/counts tournamentIds (comma separated) -> {"result": [{"tournamentId", "player", "count"}]}
 *   GET  /cdn/<gameId>/dynamicdata.json -> as /api/dynamicdata, always with "data"
 *   GET  /cdn/<file>                  -> the bytes of "files"
 *   POST /transaction/connect deviceId, playerToken -> {"result": {"session": "s1"}}
 *   POST /transaction/query session   -> {"result": {"transactionId": id|null, "goods": [...]}} (goods waiting)
 *   POST /transaction/process session, transactionId -> {"result": {"processed": bool}} (refuseProcessing)
 *   POST /transaction/disconnect session -> {"result": {"closed": true}}
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    public static final class Request {

        public final String method;

        public final String path;

        public final Map<String, String> params;

        Request(final String method, final String path, final Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private static final String[] PREFIXES = { "/sdk", "/api", "/tournament", "/challenge", "/cdn",
        "/transaction" };

    private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());

    private final Set<String> mProcessed = new HashSet<String>();

    private final Map<String, String> mSessions = new HashMap<String, String>();

    private int mSessionCount;

    private String mDataText;

    private JSONObject mData;

    private HttpServer mServer;

    private String mBase;

    public StandInServer(final String dataJson) {
        mDataText = dataJson == null ? "{}" : dataJson;
    }

    public synchronized StandInServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mBase = "http://" + mServer.getAddress().getAddress().getHostAddress() + ":"
            + mServer.getAddress().getPort();
        setData(mDataText);
        mServer.createContext("/", this::handle);
        mServer.start();
        return this;
    }

    /** Stops without holding the lock, which a request being answered may be waiting for. */
    public void stop() {
        final HttpServer server;
        synchronized (this) {
            server = mServer;
            mServer = null;
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Replaces the data; the state (processed goods, sessions) is kept. */
    public synchronized void setData(final String dataJson) {
        mDataText = dataJson == null ? "{}" : dataJson;
        try {
            mData = new JSONObject(mBase == null ? mDataText : mDataText.replace("${server}", mBase));
        } catch (final JSONException e) {
            throw new IllegalArgumentException("Invalid stand-in server data", e);
        }
    }

    public String baseUrl() {
        return mBase;
    }

    /** onlineSdk, welnofenApi, tournament, challenge, cdn, transaction URLs. */
    public String[] debugUrls() {
        final String[] urls = new String[PREFIXES.length];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = mBase + PREFIXES[i];
        }
        return urls;
    }

    public List<Request> requests() {
        synchronized (mRequests) {
            return new ArrayList<Request>(mRequests);
        }
    }

    public int count(final String pathPrefix) {
        int count = 0;
        for (final Request request : requests()) {
            if (request.path.startsWith(pathPrefix)) {
                count++;
            }
        }
        return count;
    }

    /** The last request whose path starts with the prefix, or null. */
    public Request last(final String pathPrefix) {
        Request last = null;
        for (final Request request : requests()) {
            if (request.path.startsWith(pathPrefix)) {
                last = request;
            }
        }
        return last;
    }

    /** Names of every analytics event received, in order. */
    public List<String> analyticsEventNames() {
        final List<String> names = new ArrayList<String>();
        for (final Request request : requests()) {
            if (request.path.equals("/api/analytics") && request.params.containsKey("events")) {
                try {
                    final JSONArray events = new JSONArray(request.params.get("events"));
                    for (int i = 0; i < events.length(); i++) {
                        names.add(events.getJSONObject(i).optString("name"));
                    }
                } catch (final JSONException e) {
                    names.add("<invalid events>");
                }
            }
        }
        return names;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            final byte[] content = readAll(exchange.getRequestBody());
            final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType == null || contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(content, StandardCharsets.UTF_8), params);
            }
            mRequests.add(new Request(exchange.getRequestMethod(), path, params));
            synchronized (this) {
                final Object[] answer = answer(path, params);
                status = (Integer) answer[0];
                if (answer[1] instanceof byte[]) {
                    type = "application/octet-stream";
                    body = (byte[]) answer[1];
                } else if (answer[1] instanceof String) {
                    type = "text/html; charset=utf-8";
                    body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                } else {
                    body = answer[1].toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (final Exception e) {
            status = 500;
            body = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}")
                .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** {status, JSONObject | String (HTML) | byte[]} */
    private Object[] answer(final String path, final Map<String, String> p) throws Exception {
        final JSONObject errors = mData.optJSONObject("errors");
        if (errors != null && errors.has(path)) {
            return error(errors.getInt(path), "stand-in error for " + path);
        }
        if (path.startsWith("/sdk")) {
            return new Object[] { 200, mData.optString("sdkPage",
                "<html><head><title>Propeller SDK</title></head><body><h1>Propeller SDK</h1>"
                    + "<p>Stand-in SDK screen</p></body></html>") };
        }
        if (path.startsWith("/cdn/")) {
            if (path.endsWith("/dynamicdata.json")) {
                return ok(dynamicData(null));
            }
            final JSONObject files = mData.optJSONObject("files");
            final String name = path.substring("/cdn/".length());
            if (files == null || !files.has(name)) {
                return error(404, "no file " + name);
            }
            return new Object[] { 200, Base64.getDecoder().decode(files.getString(name)) };
        }
        final JSONObject games = mData.optJSONObject("games");
        if (games != null && p.containsKey("gameId") && (!games.has(p.get("gameId"))
            || (p.containsKey("gameSecret") && !games.getString(p.get("gameId")).equals(p.get("gameSecret"))))) {
            return error(401, "unknown game or wrong secret");
        }
        switch (path) {
            case "/api/user":
                return userInfo(p);
            case "/api/dynamicdata":
                return ok(dynamicData(p.get("checksum")));
            case "/api/analytics": {
                final JSONArray events = new JSONArray(p.containsKey("events") ? p.get("events") : "[]");
                return ok(new JSONObject().put("received", events.length()));
            }
            case "/tournament/info":
                return ok(tournaments(p.get("gameId")));
            case "/challenge/counts":
                return ok(challengeCounts(p.get("tournamentIds")));
            case "/transaction/connect": {
                final String session = "session-" + (++mSessionCount);
                final JSONObject user = findUser(p.get("deviceId"), null, p.get("playerToken"));
                mSessions.put(session, user != null ? user.optString("id") : p.get("deviceId"));
                return ok(new JSONObject().put("session", session));
            }
            case "/transaction/query":
            case "/transaction/process":
            case "/transaction/disconnect":
                return transaction(path, p);
            default:
                return error(404, "unknown path " + path);
        }
    }

    private Object[] userInfo(final Map<String, String> p) throws JSONException {
        final JSONObject found = findUser(p.get("deviceId"), p.get("token"), null);
        if (found == null) {
            return error(404, "unknown user");
        }
        if (p.get("token") != null) {
            found.put("token", p.get("token"));
        }
        final JSONObject user = new JSONObject();
        for (final Iterator<String> keys = found.keys(); keys.hasNext();) {
            final String key = keys.next();
            if (!key.equals("deviceId") && !key.equals("token") && !key.equals("playerToken")) {
                user.put(key, found.get(key));
            }
        }
        if (!user.has("daysSinceCreated") && user.has("createdAt")) {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                final long created = format.parse(user.getString("createdAt")).getTime();
                user.put("daysSinceCreated", (System.currentTimeMillis() - created) / 86400000L);
            } catch (final java.text.ParseException e) {
                // left out
            }
        }
        return ok(new JSONObject().put("user", user).put("playerToken", found.opt("playerToken")));
    }

    private JSONObject findUser(final String deviceId, final String token, final String playerToken) {
        final JSONArray users = mData.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            final JSONObject user = users.optJSONObject(i);
            if (user != null && ((deviceId != null && deviceId.equals(user.optString("deviceId", null)))
                || (token != null && token.equals(user.optString("token", null)))
                || (playerToken != null && playerToken.equals(user.optString("playerToken", null))))) {
                return user;
            }
        }
        return null;
    }

    private JSONObject dynamicData(final String checksumSent) throws Exception {
        final JSONObject dynamic = mData.optJSONObject("dynamicData");
        final JSONObject data = dynamic == null || dynamic.optJSONObject("data") == null ? new JSONObject()
            : dynamic.getJSONObject("data");
        String checksum = dynamic == null ? null : dynamic.optString("checksum", null);
        if (checksum == null) {
            final StringBuilder hex = new StringBuilder();
            for (final byte b : MessageDigest.getInstance("MD5")
                .digest(data.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            checksum = hex.toString();
        }
        final JSONObject result = new JSONObject().put("checksum", checksum);
        if (!checksum.equals(checksumSent)) {
            final JSONObject wrapped = new JSONObject();
            for (final Iterator<String> keys = data.keys(); keys.hasNext();) {
                final String key = keys.next();
                wrapped.put(key, new JSONObject().put("value", data.get(key)));
            }
            result.put("data", wrapped);
        }
        return result;
    }

    private JSONArray tournaments(final String gameId) throws JSONException {
        final JSONArray result = new JSONArray();
        final JSONArray tournaments = mData.optJSONArray("tournaments");
        final long now = System.currentTimeMillis() / 1000L;
        for (int i = 0; tournaments != null && i < tournaments.length(); i++) {
            final JSONObject source = tournaments.getJSONObject(i);
            if (source.has("gameId") && !source.getString("gameId").equals(gameId)) {
                continue;
            }
            final JSONObject item = new JSONObject();
            for (final Iterator<String> keys = source.keys(); keys.hasNext();) {
                final String key = keys.next();
                if (key.equals("startsIn") || key.equals("endsIn")) {
                    item.put(key.equals("startsIn") ? "startDate" : "endDate",
                        Long.toString(now + source.getLong(key)));
                } else if (key.equals("startDate") || key.equals("endDate")) {
                    item.put(key, Long.toString(source.getLong(key)));
                } else if (!key.equals("gameId")) {
                    item.put(key, source.get(key));
                }
            }
            result.put(item);
        }
        return result;
    }

    private JSONArray challengeCounts(final String tournamentIds) throws JSONException {
        final JSONArray result = new JSONArray();
        final JSONObject counts = mData.optJSONObject("challengeCounts");
        if (counts == null || tournamentIds == null) {
            return result;
        }
        for (final String id : tournamentIds.split(",")) {
            final JSONArray players = counts.optJSONArray(id);
            for (int i = 0; players != null && i < players.length(); i++) {
                final JSONObject player = players.getJSONObject(i);
                result.put(new JSONObject().put("tournamentId", id)
                    .put("player", player.opt("player")).put("count", player.getInt("count")));
            }
        }
        return result;
    }

    private Object[] transaction(final String path, final Map<String, String> p) throws JSONException {
        final String session = p.get("session");
        if (session == null || !mSessions.containsKey(session)) {
            return error(400, "no open session " + session);
        }
        final JSONObject goods = mData.optJSONObject("virtualGoods");
        final String user = mSessions.get(session);
        final JSONObject waiting = goods == null || user == null ? null : goods.optJSONObject(user);
        final String transactionId = waiting == null ? null : waiting.optString("transactionId", null);
        final boolean isWaiting = transactionId != null && !mProcessed.contains(transactionId);
        if (path.endsWith("/query")) {
            return ok(new JSONObject().put("transactionId", isWaiting ? transactionId : JSONObject.NULL)
                .put("goods", isWaiting ? waiting.optJSONArray("goods") : new JSONArray()));
        }
        if (path.endsWith("/process")) {
            if (!isWaiting || !transactionId.equals(p.get("transactionId"))) {
                return error(404, "no transaction " + p.get("transactionId") + " waiting");
            }
            final boolean processed = !waiting.optBoolean("refuseProcessing", false);
            if (processed) {
                mProcessed.add(transactionId);
            }
            return ok(new JSONObject().put("processed", processed));
        }
        mSessions.remove(session);
        return ok(new JSONObject().put("closed", true));
    }

    private static Object[] ok(final Object result) throws JSONException {
        return new Object[] { 200, new JSONObject().put("result", result) };
    }

    private static Object[] error(final int status, final String message) throws JSONException {
        return new Object[] { status, new JSONObject().put("error", message) };
    }

    private static void parseForm(final String text, final Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (final String pair : text.split("&")) {
            final int index = pair.indexOf('=');
            final String key = index < 0 ? pair : pair.substring(0, index);
            final String value = index < 0 ? "" : pair.substring(index + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0;) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
