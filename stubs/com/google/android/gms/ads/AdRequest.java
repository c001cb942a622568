package com.google.android.gms.ads;

/**
 * Stand-in for the mobile ads SDK's AdRequest: an empty request, as no ad is ever fetched.
 */
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
