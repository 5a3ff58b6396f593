package org.welnofen.lib.propeller;

/**
 * The kinds of notification a game can turn on or off. ALL stands for both PUSH and LOCAL.
 */
public enum PropellerSDKNotificationType {
    /**
     * valueOf() matches these names exactly, case included.
     */
    ALL, PUSH, LOCAL
}
