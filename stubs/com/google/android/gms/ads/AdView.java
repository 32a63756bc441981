/*
 * Stand-in for the ad SDK's banner view (an ad service, not rebuilt here): it reaches no network
 * and shows a plain placeholder with the word "Ad".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(0xFF000000);
        setBackgroundColor(0xFFFFE082);
    }

    /**
     * Empty, unlike the SDK, which fetches a banner.
     */
    public void loadAd(AdRequest request) {
    }
}
