/*
 * Shows a titled dialog with one password field and two buttons of its own, and hands the typed
 * text to a listener the caller sets. The buttons come from the layout rather than from
 * AlertDialog's built-in buttons, so onClick decides both the hand-off and the dismissal; the
 * negative button only dismisses.
 */
package com.solreto.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vocediferrara.R;

public class ChangePasswordDialog extends DialogFragment implements View.OnClickListener {

    public interface PasswordListener {
        void onPasswordEntered(String newPassword);
    }

    /**
     * Set through setListener; onClick calls it without a null check, so it has to be set before
     * the positive button can be pressed.
     */
    private PasswordListener listener;

    private EditText passwordField;
    private Button positiveButton;
    private Button negativeButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because AlertDialog.Builder.setView attaches it; the view
        // fields are filled only here, so they exist once the dialog has been created.
        View view = inflater.inflate(R.layout.dialog_change_password, null);

        passwordField = view.findViewById(R.id.edit_text_password);
        positiveButton = view.findViewById(R.id.button_positive);
        negativeButton = view.findViewById(R.id.button_negative);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        return
            new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.edit_profile_account_change_password)
                .setView(view)
                .create();
    }

    public void setListener(PasswordListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_positive:
                // Passes the raw text, which may be empty; nothing here checks length or content.
                listener.onPasswordEntered(passwordField.getText().toString());
                // falls through: the dialog is dismissed after the password is passed on
            case R.id.button_negative:
                dismiss();
        }
    }
}
