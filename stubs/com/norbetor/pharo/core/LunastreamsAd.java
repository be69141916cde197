// Stand-in for the ad service, which is not rebuilt here: no ad is fetched, and activation
// succeeds unless a test sets activated to false.
package com.norbetor.pharo.core;

public class LunastreamsAd {
    public static boolean activated = true;

    public static void prefetch() {
    }

    public static boolean activationOK() {
        return activated;
    }
}
