package org.welnofen.lib.propeller;

/**
 * Build constants of the SDK. A release build turns no debug mode on.
 */
final class PropellerSDKConstant {

    /**
     * Built with no modes, so every isEnabled check returns false.
     */
    static final PropellerSDKDebug DEBUG = new PropellerSDKDebug();

    private PropellerSDKConstant() {
        throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
    }
}
