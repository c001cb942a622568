package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the mobile ads SDK's NativeExpressAdView: a view that never loads an ad. After
 * loadAd, the listener (even one set later) is told onAdFailedToLoad.
 */
public class NativeExpressAdView extends View {
    private AdListener listener;
    private boolean failed;

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fails synchronously here; the real SDK loads asynchronously.
     */
    public void loadAd(AdRequest request) {
        failed = true;
        tellListener();
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
        tellListener();
    }

    private void tellListener() {
        if (failed && listener != null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }
}
