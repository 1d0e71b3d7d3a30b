/*
 * Stand-in for the ad loader: there is no ad service here, so no ad is shown and the ad
 * container takes no space.
 */
package com.nordadex.dugem;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class AdLoader {

    public static void loadContentAd(Context context, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
