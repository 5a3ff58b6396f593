/*
 * Maps each launch, protocol-action and match-result parameter to the string key it goes by, and
 * callers reach that key through value().
 */
package org.welnofen.lib.propeller;

/**
 * Parameter names of the launch request, of the web content's protocol actions and of match
 * results.
 */
public enum PropellerSDKParam {
    /**
     * The constant names and the key strings often differ: SDK_ACTION is "action", WEBSITE is
     * "url" and SOUND_ID is "id". Code that builds or reads a key must use value(), not name().
     */
    TOURNAMENT_ID("tournamentID"),
    MATCH_ID("matchID"),
    SCORE("score"),
    VIDEO("video"),
    CURRENCIES("currencies"),
    LAUNCHER_VERSION("launcherVersion"),
    BUILD_NUMBER("buildNumber"),
    SDK_ACTION("action"),
    GAME_ID("gameID"),
    GAME_SECRET("gameSecret"),
    DEVICE_ID("deviceID"),
    OS_TYPE("osType"),
    OS_VERSION("osVersion"),
    PLATFORM_VERSION("platform"),
    NOTIFICATION_PROVIDER("notificationProvider"),
    NOTIFICATION_TOKEN("notificationToken"),
    NOTIFICATION_VERSION("notificationVersion"),
    SCREEN_DENSITY("screenDensity"),
    DEVELOPMENT("development"),
    HOST_LOGIN("hostLogin"),
    USER_PRESENT("userPresent"),
    ANALYTICS_ID("analyticsID"),
    ORIENTATION("orientation"),
    CACHE_BUST("cacheBust"),
    SCREEN_DIMENSION_1("screenWidth"),
    SCREEN_DIMENSION_2("screenHeight"),
    SOUND_ID("id"),
    WIDTH("width"),
    HEIGHT("height"),
    SCALE("scale"),
    WHITELIST("whitelist"),
    WEBSITE("url"),
    EMAIL_TARGET("to"),
    EMAIL_SUBJECT("subject"),
    EMAIL_BODY("body"),
    MESSAGE("message"),
    CALLBACK("callback"),
    ALLOW_CACHE("allowCache"),
    ENABLE("enable"),
    REQUEST_GARBAGE_COLLECTION("gc"),
    MY_TURN("myTurn"),
    STATUS("status");

    /**
     * The constructor sets this once, so changing a string here changes the key that every caller
     * of value() reads or writes.
     */
    private final String mValue;

    PropellerSDKParam(final String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
