// Stand-in for Google Mobile Ads' ad view (com.google.android.gms.ads.admanager.AdManagerAdView, not
// served here): it lays out at the first of the asked sizes and loads nothing.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

public class AdManagerAdView extends ViewGroup {

    private AdSize[] adSizes = new AdSize[0];
    private String adUnitId;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
        requestLayout();
    }

    private AdSize getAdSize() {
        return adSizes.length > 0 ? adSizes[0] : null;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Nothing is loaded: no ad network can be reached here. */
    public void loadAd(AdManagerAdRequest adRequest) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        AdSize size = getAdSize();
        if (size == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        setMeasuredDimension(resolveSize(size.getWidthInPixels(getContext()), widthMeasureSpec),
                resolveSize(size.getHeightInPixels(getContext()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
