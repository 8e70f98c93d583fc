// Stand-in for PhotoView's com.github.chrisbanes.photoview.PhotoView (not served here): an image view
// that keeps whether zooming is on; the pinch-zoom gestures are not rebuilt.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private boolean zoomable = true;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }
}
