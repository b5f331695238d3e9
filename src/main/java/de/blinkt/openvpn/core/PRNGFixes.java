package de.blinkt.openvpn.core;

/**
 * Fixes for the SecureRandom flaw of Android 4.1 to 4.3 (API 16 to 18).
 */
public final class PRNGFixes {
    private PRNGFixes() {
    }

    /**
     * The app's minSdkVersion is 21, above every release with the flaw, so nothing needs fixing.
     */
    public static void apply() {
    }
}
