/*
 * An item placed on a magazine page: page number, position, area, image, preview text and colour.
 */
package page;

import android.graphics.Bitmap;
import android.graphics.RectF;

public interface PageItem {
    int getPageNumber();

    float getX();

    float getY();

    RectF getRect();

    Bitmap getImage();

    String getPreviewText();

    int getColor();
}
