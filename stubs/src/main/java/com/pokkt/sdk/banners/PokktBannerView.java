// Stand-in for the Pokkt ad SDK's banner view: a plain FrameLayout that PokktAds.Banner fills.
package com.pokkt.sdk.banners;

import android.content.Context;
import android.widget.FrameLayout;

public class PokktBannerView extends FrameLayout {

    public PokktBannerView(Context context) {
        super(context);
    }
}
