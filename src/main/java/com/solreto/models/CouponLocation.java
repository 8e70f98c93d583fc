/*
 * Location of a coupon with an id, optional coordinates and a reference id, which alone can be
 * changed.
 */
package com.solreto.models;

public class CouponLocation {
    private int id;
    /**
     * Boxed Doubles, so a missing coordinate is null rather than 0.
     */
    private Double latitude;
    private Double longitude;
    private String referenceId;

    public int getId() {
        return id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }
}
