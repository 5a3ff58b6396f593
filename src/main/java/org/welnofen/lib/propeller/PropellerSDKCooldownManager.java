package org.welnofen.lib.propeller;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Cooldowns: periods after a server request during which the same request is not sent again.
 * Each is known by its key. Its end is stored too, so the next start can restore it.
 */
final class PropellerSDKCooldownManager {

    private static PropellerSDKCooldownManager sInstance;

    private final Map<String, Long> mEndDates = new HashMap<String, Long>();

    private PropellerSDKCooldownManager() {
        super();
    }

    /**
     * Created lazily; synchronized so only one instance is ever made.
     */
    static synchronized PropellerSDKCooldownManager instance() {
        if (sInstance == null) {
            sInstance = new PropellerSDKCooldownManager();
        }
        return sInstance;
    }

    /**
     * Starts (or restarts) the cooldown for the period in milliseconds from now.
     */
    synchronized void start(final Context context, final String key,
        final long periodMillis) {
        // For example, a period of 300000 started at time T ends at T + 300000.
        final long endDate = System.currentTimeMillis() + periodMillis;
        mEndDates.put(key, Long.valueOf(endDate));
        // Without a context the end is kept only in memory and is not restored on the next start.
        if (context != null) {
            PropellerSDKStorage.storeCooldownData(context, key, endDate);
        }
    }

    synchronized void clear(final String key) {
        // Only the in-memory end is removed; a stored end is left as it is.
        mEndDates.remove(key);
    }

    synchronized boolean isActive(final String key) {
        final Long endDate = mEndDates.get(key);
        if (endDate == null) {
            return false;
        }
        if (endDate.longValue() > System.currentTimeMillis()) {
            return true;
        }
        // An expired end is dropped, so the key then reads as never started.
        mEndDates.remove(key);
        return false;
    }
}
