package org.welnofen.lib.propeller;

/**
 * The actions of the web content's protocol (grantoohost://action=...) and the actions that a launch
 * or a result carries. The launch intent carries the ordinal, so the order is fixed.
 */
public enum PropellerSDKAction {
    /**
     * The launch intent carries the ordinal, so add new actions only at the end and never reorder
     * or remove one.
     */
    LAUNCH("launch"),
    RESULT("result"),
    RELOAD("reload"),
    LOADED("loaded"),
    READY("ready"),
    WHITELIST("whitelist"),
    WEBSITE("website"),
    EMAIL("email"),
    LOG("log"),
    CREDENTIALS("credentials"),
    SOCIAL_LOGIN("socialLogin"),
    SOCIAL_INVITE("socialInvite"),
    SOCIAL_SHARE("socialShare"),
    INTERRUPTABLE("interruptable"),
    INTERRUPTIBLE("interruptible"),
    MEMORY_DUMP("memoryDump"),
    CHALLENGE_COUNT("challengeCount"),
    RESULT_POST("resultPost"),
    SPLASH("splash"),
    LOGOUT("logout"),
    DISMISS("dismiss"),
    RESPOND("respond"),
    FAILED("failed"),
    SET_USER_DETAIL("setUserDetail"),
    PLAY_SOUND("playSound");

    private final String mValue;

    PropellerSDKAction(final String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    /**
     * The match is exact and case-sensitive. An unknown or null value gives null.
     */
    public static PropellerSDKAction findByValue(final String value) {
        for (final PropellerSDKAction action : values()) {
            if (action.mValue.equals(value)) {
                return action;
            }
        }
        return null;
    }
}
