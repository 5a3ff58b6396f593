package org.welnofen.lib.propeller;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * The debug modes a build of the SDK has turned on.
 */
public final class PropellerSDKDebug {

    public enum Mode {
        DEFAULT,
        MEMORY,
        NOTIFICATIONS,
        WEBVIEW_CONTENT,
        WEBVIEW_JAVASCRIPT
    }

    private final Set<Mode> mModes = EnumSet.noneOf(Mode.class);

    /**
     * No modes means nothing is enabled. Repeated modes collapse into one entry of the set.
     */
    PropellerSDKDebug(final Mode... modes) {
        mModes.addAll(Arrays.asList(modes));
    }

    public boolean isEnabled(final Mode mode) {
        return mModes.contains(mode);
    }
}
