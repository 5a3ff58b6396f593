package org.welnofen.lib.propeller;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The social providers the game declared, each with its capabilities.
 */
final class PropellerSDKSocialProviderManager {

    private final Map<String, Set<String>> mProviders = new HashMap<String, Set<String>>();

    void add(final String provider, final Set<String> capabilities) {
        // The capabilities are copied, so later changes to the caller's set have no effect. Adding
        // the same provider again replaces its capabilities.
        mProviders.put(provider, new HashSet<String>(capabilities));
    }

    /**
     * True when some provider has every one of the capabilities.
     */
    boolean hasCapabilities(final String[] capabilities) {
        return !getProviders(capabilities).isEmpty();
    }

    /**
     * The names of the providers that have every one of the capabilities.
     */
    Set<String> getProviders(final String[] capabilities) {
        final Set<String> providers = new HashSet<String>();
        for (final Map.Entry<String, Set<String>> entry : mProviders.entrySet()) {
            // The HashMap accepts a null provider, but a null name is never returned.
            if ((entry.getKey() != null)
                && entry.getValue().containsAll(Arrays.asList(capabilities))) {
                providers.add(entry.getKey());
            }
        }
        return providers;
    }
}
