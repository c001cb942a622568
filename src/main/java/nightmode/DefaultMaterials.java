package nightmode;

import android.content.Context;

/**
 * Screen sizes in pixels, read from the context's display metrics.
 */
class DefaultMaterials {
    /**
     * Values follow the current orientation, so height and width swap when the screen rotates.
     */
    static int height(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    static int width(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
