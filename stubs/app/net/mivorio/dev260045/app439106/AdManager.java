package net.mivorio.dev260045.app439106;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad manager: no ad service can be had here, so it shows no ad. The ad layout
 * is left empty and hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Context context, LinearLayout layout) {
        layout.removeAllViews();
        layout.setVisibility(View.GONE);
    }

    /**
     * Nothing is loaded, so there is nothing to reset.
     */
    public static void resetContentAd() {
    }
}
