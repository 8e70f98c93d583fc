/*
 * A tutorial page built in code: three views stacked vertically and centred, filled later through
 * the setters.
 */
package app.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tutorial page: an image above a title and a description.
 */
public class IntroCard extends LinearLayout {

    private final ImageView imageView;
    private final TextView titleView;
    private final TextView descriptionView;

    public IntroCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The children are added in this order, so the image sits above the title, which sits
        // above the description.
        imageView = new ImageView(context);
        titleView = new TextView(context);
        descriptionView = new TextView(context);
        addView(imageView);
        addView(titleView);
        addView(descriptionView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public void setImage(int imageResId) {
        imageView.setImageResource(imageResId);
    }
}
