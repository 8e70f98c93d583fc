/*
 * Combines an icon, title, description and optional action button in one inflated layout, and
 * passes button taps to a caller-supplied listener. The child views are looked up once during
 * construction, and every setter writes straight to them. The two setAction forms also decide
 * whether the button is shown at all.
 */
package com.solreto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vocediferrara.R;

public class NotificationView extends FrameLayout {
    private Button actionButton;
    private ActionListener actionListener;
    private ImageView iconView;
    private TextView descriptionView;
    private TextView titleView;

    /**
     * Callback for taps on the action button, set through either setAction overload.
     */
    public interface ActionListener {
        void onAction();
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated into this view itself, so the lookups below find the newly added
        // children.
        inflater.inflate(R.layout.notification_view, this);

        iconView = findViewById(R.id.image_view);
        titleView = findViewById(R.id.text_view_name);
        descriptionView = findViewById(R.id.text_view_description);
        actionButton = findViewById(R.id.button_action);
        // The listener field is read at click time, so a later setAction swaps the handler without
        // rebinding the button.
        actionButton.setOnClickListener(this::onActionClick);
    }

    private void onActionClick(View view) {
        // A tap with no listener set does nothing.
        if (actionListener != null) {
            actionListener.onAction();
        }
    }

    /**
     * A null listener hides the button with GONE so it takes no space, though the label is still
     * applied.
     */
    public void setAction(int labelResId, ActionListener listener) {
        actionButton.setText(labelResId);
        actionListener = listener;
        actionButton.setVisibility(listener != null ? VISIBLE : GONE);
    }

    public void setAction(String label, ActionListener listener) {
        actionButton.setText(label);
        actionListener = listener;
        actionButton.setVisibility(listener != null ? VISIBLE : GONE);
    }

    public void setDescription(int stringResId) {
        descriptionView.setText(stringResId);
    }

    public void setTitle(int stringResId) {
        titleView.setText(stringResId);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    /**
     * Makes the icon visible on every call; no method here hides it again.
     */
    public void setIcon(int iconResId) {
        iconView.setVisibility(VISIBLE);
        iconView.setImageResource(iconResId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
