/*
 * Records a downloaded magazine issue: its id, version, name, description, image URL, optional
 * product and the moment the object was built. requiresUpdate compares the stored version and
 * product presence against a current Magazine. compareTo orders downloads by that moment, newest
 * first.
 */
package com.solreto.models;

import java.util.Date;
import java.util.TimeZone;

public class Download implements Identifiable, Comparable {

    private final int id;
    private final int version;
    private final String name;
    private final String description;
    private final String imageUrl;
    private final Object product;
    private final Date downloadedAt;

    public Download(int id, int version, String name, String description, String imageUrl, Object product) {
        this.id = id;
        this.version = version;
        this.name = name;
        this.description = description;
        this.imageUrl = imageUrl;
        this.product = product;

        // Shifts the current time by the default zone's offset from UTC, which is 0. In a zone at
        // UTC+1 (3,600,000 ms) the stored date is one hour before now; in a UTC-5 zone it is five
        // hours after. Both offsets are read for the current instant, so daylight-saving time is
        // included.
        TimeZone orig = TimeZone.getDefault();
        TimeZone dest = TimeZone.getTimeZone("UTC");
        long origOffset = orig.getOffset(new Date().getTime());
        long destOffset = dest.getOffset(new Date().getTime());

        this.downloadedAt = new Date(new Date().getTime() - (origOffset - destOffset));
    }

    public String getDescription() {
        return description;
    }

    public Date getDownloadedAt() {
        return downloadedAt;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public Object getProduct() {
        return product;
    }

    public int getVersion() {
        return version;
    }

    public boolean hasProduct() {
        return product != null;
    }

    /**
     * True when the magazine's version is higher, for example stored 3 against current 4, or when
     * one side has a product and the other does not; an equal or lower version with matching
     * product presence gives false.
     */
    public boolean requiresUpdate(Magazine magazine) {
        return magazine.getVersion() > this.getVersion() || magazine.hasProduct() != this.hasProduct();
    }

    /**
     * Compares the other download's date against this one, the reverse of natural order, so
     * sorting puts the newest download first. A null date on the other object compares as equal.
     * The argument is cast without a type check.
     */
    @Override
    public int compareTo(Object o) {
        if (((Download) o).getDownloadedAt() == null) {
            return 0;
        } else {
            return ((Download) o).getDownloadedAt().compareTo(downloadedAt);
        }
    }
}
