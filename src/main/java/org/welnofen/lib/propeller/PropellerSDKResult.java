/*
 * Carries a state, an optional message and an optional data bundle, and flattens them into a
 * Parcel so the result can travel in an intent. CREATOR rebuilds an instance by reading the three
 * fields in the same order that writeToParcel writes them.
 */
package org.welnofen.lib.propeller;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of the SDK screen, handed back to the game's activity in the result intent.
 */
public final class PropellerSDKResult implements Parcelable {

    public enum State {
        SUCCESS,
        FAILED
    }

    public static final Parcelable.Creator<PropellerSDKResult> CREATOR = new Parcelable.Creator<PropellerSDKResult>() {
        @Override
        public PropellerSDKResult createFromParcel(final Parcel in) {
            final String state = in.readString();
            final String message = in.readString();
            final Bundle data = in.readBundle(PropellerSDKResult.class.getClassLoader());
            // A null state was written as a null string, so it is checked before State.valueOf,
            // which throws on a null name. An unknown name would throw IllegalArgumentException
            // instead.
            return new PropellerSDKResult(state == null ? null : State.valueOf(state), message,
                data);
        }

        @Override
        public PropellerSDKResult[] newArray(final int size) {
            return new PropellerSDKResult[size];
        }
    };

    private final State mState;

    private final String mMessage;

    private final Bundle mData;

    public PropellerSDKResult(final State state, final Bundle data) {
        this(state, null, data);
    }

    public PropellerSDKResult(final State state, final String message) {
        this(state, message, null);
    }

    public PropellerSDKResult(final State state, final String message, final Bundle data) {
        mState = state;
        mMessage = message;
        mData = data;
    }

    public State getState() {
        return mState;
    }

    public String getMessage() {
        return mMessage;
    }

    public Bundle getData() {
        return mData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The state travels as its constant name, so renaming a State constant changes what is
        // written and what valueOf must find.
        dest.writeString(mState == null ? null : mState.name());
        dest.writeString(mMessage);
        dest.writeBundle(mData);
    }
}
