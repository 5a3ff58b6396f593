package org.welnofen.lib.propeller;

/**
 * The local tournament alerts. Each value is the key of the alert's text in the server's
 * "notifications" object.
 */
enum PropellerSDKLocalNotification {
    TOURNAMENT_START("tournamentStart"),
    TOURNAMENT_START_WARN("tournamentStartWarn"),
    TOURNAMENT_END("tournamentEnd"),
    TOURNAMENT_END_WARN("tournamentEndWarn");

    private final String mValue;

    private PropellerSDKLocalNotification(final String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    /**
     * The alarm id of this alert for one tournament, e.g. "tournamentStart:42". The values hold
     * no ':', so two different pairs of alert and tournament never give the same id.
     */
    public String notificationId(final String tournamentId) {
        // For example, TOURNAMENT_END.notificationId("7") gives "tournamentEnd:7". A null id gives
        // "tournamentEnd:null".
        return mValue + ":" + tournamentId;
    }
}
