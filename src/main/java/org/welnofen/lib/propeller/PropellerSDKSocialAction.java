package org.welnofen.lib.propeller;

/**
 * The social capabilities a game can declare.
 */
public enum PropellerSDKSocialAction {
    /**
     * value() is the lower-case name, for example "invite" for INVITE.
     */
    LOGIN("login"),
    INVITE("invite"),
    SHARE("share");

    private final String mValue;

    PropellerSDKSocialAction(final String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
