/*
 * Holds three string constants that WatchFaceCompanionConfigActivity concatenates, in field order,
 * into the value it returns as the in-app purchase public key.
 */
package fr.beldelin.wear.watch.common;

/**
 * The three parts of the in-app purchase public key, joined in order by MainSettingsActivity.
 * They hold no key here: none is made for this build, so no purchase verifies.
 */
public class WatchFaceConfig {
    public static final String base64EncodedPublicKey1 = "";
    public static final String base64EncodedPublicKey2 = "";
    public static final String base64EncodedPublicKey3 = "";
}
