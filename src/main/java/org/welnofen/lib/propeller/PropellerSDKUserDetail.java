/*
 * Each constant holds the fixed string key, returned by value(), under which one user detail is
 * kept in the stored user-detail bundle, such as the token that requests read back.
 */
package org.welnofen.lib.propeller;

/**
 * Keys of the stored user details.
 */
public enum PropellerSDKUserDetail {
    ID("id"),
    TOKEN("token"),
    ANALYTICS_ID("analyticsId"),
    TYPE("type"),
    START_DATE("startDate"),
    AGE("age"),
    COUNTRY("country"),
    TESTING_GROUP("testingGroup"),
    ANALYTICS_DIVISOR("analyticsDivisor");

    private final String mValue;

    PropellerSDKUserDetail(final String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
