package org.welnofen.lib.propeller;

/**
 * Keys of the social login data and of the social post details.
 */
public enum PropellerSDKSocialParam {
    /**
     * value() is the key exactly as written, for example "linkUrl" for LINK_URL. Keys are
     * case-sensitive.
     */
    PROVIDER("provider"),
    ID("id"),
    TOKEN("token"),
    SUBJECT("subject"),
    LONG_MESSAGE("longMessage"),
    SHORT_MESSAGE("shortMessage"),
    LINK_URL("linkUrl");

    private final String mValue;

    PropellerSDKSocialParam(final String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
