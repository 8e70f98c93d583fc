/*
 * Holds an oo0 and an em0 provider as public final fields. createDefault fills them with a new oo0
 * and a new pm0, and the constructor does not keep its byte array argument.
 */
package app.ads;

import com.google.android.gms.internal.ads.em0;
import com.google.android.gms.internal.ads.oo0;
import com.google.android.gms.internal.ads.pm0;

public final class AdServiceBundle {

    public final oo0 primaryProvider;
    public final em0 secondaryProvider;

    public AdServiceBundle(oo0 primaryProvider, em0 secondaryProvider, byte[] unused) {
        this.primaryProvider = primaryProvider;
        this.secondaryProvider = secondaryProvider;
    }

    public static AdServiceBundle createDefault() {
        return new AdServiceBundle(new oo0(), new pm0(), null);
    }
}
