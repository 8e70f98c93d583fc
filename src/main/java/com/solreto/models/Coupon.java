/*
 * Holds one coupon's title, description, two image URLs and its list of locations, and builds the
 * address of the coupon's web page on the service host.
 */
package com.solreto.models;

import android.content.Context;

import com.vocediferrara.R;

import java.util.List;

public class Coupon {

    private int id;
    private String title;
    private String description;
    private String imageUrl;
    private String smallUrl;
    private List<CouponLocation> locations;

    /**
     * Needs only the id, so a page URL can be built without a Coupon object; id 42 gives the host
     * followed by "/api/v4/web/coupons/42.html". Unlike Magazine's URLs, no app key or token is
     * added.
     */
    public static String getWebUrl(Context context, int couponId) {
        return context.getString(R.string.service_host) + "/api/v4/web/coupons/" + couponId + ".html";
    }

    /**
     * Uses this coupon's own id in the static builder.
     */
    public String getWebUrl(Context context) {
        return getWebUrl(context, id);
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<CouponLocation> getLocations() {
        return locations;
    }

    public String getSmallUrl() {
        return smallUrl;
    }

    public String getTitle() {
        return title;
    }
}
