package com.google.android.gms.ads;

/**
 * Stand-in for the mobile ads SDK's AdListener (the SDK is not served here): the two callbacks
 * that the app overrides.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
