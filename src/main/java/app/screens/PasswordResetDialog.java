/*
 * Shows a dialog that collects an email address and sends a password-reset request for it. The
 * buttons come from the inflated layout rather than from the AlertDialog builder, so a positive
 * tap sends the request without closing the dialog. Only a successful reply, the negative button
 * or an outside dismissal closes it. Replies are reported as toasts, and dismissal cancels any
 * pending request.
 */
package app.screens;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solreto.models.ApiWrapper;
import com.solreto.models.PasswordReset;
import com.solreto.network.PasswordResetApi;
import com.solreto.network.RestClient;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordResetDialog extends DialogFragment implements View.OnClickListener, Callback {

    private EditText emailField;
    private Button positiveButton;
    private Button negativeButton;
    private Call request;

    /**
     * The typed text is sent as it is, inside a PasswordReset wrapped in ApiWrapper. The call is
     * stored so that onDismiss can cancel it.
     */
    private void requestPasswordReset(String email) {
        PasswordReset passwordReset = new PasswordReset(email);
        request = RestClient.createService(PasswordResetApi.class).resetPassword(new ApiWrapper(passwordReset));
        request.enqueue(this);
    }

    /**
     * No builder buttons are set. Both layout buttons are handled in onClick, which keeps the
     * dialog open while a request runs.
     */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_password_reset, null);

        emailField = contentView.findViewById(R.id.edit_text_email);
        positiveButton = contentView.findViewById(R.id.button_positive);
        negativeButton = contentView.findViewById(R.id.button_negative);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.password_reset_title)
                .setView(contentView)
                .create();
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.button_positive) {
            requestPasswordReset(emailField.getText().toString());
        } else if (v.getId() == R.id.button_negative) {
            dismiss();
        }
    }

    /**
     * A null context means the fragment has been detached. getString and the toasts need a
     * context, so the reply is dropped.
     */
    @Override public void onResponse(Call call, Response response) {
        if (getContext() == null) {
            return;
        }

        if (response.isSuccessful()) {
            Toast.makeText(getContext(), getString(R.string.password_reset_confirmation), Toast.LENGTH_LONG).show();
            dismiss();
        } else {
            // If parsing the error body throws, including when there is no error object to read a
            // message from, the catch shows the generic server-error text instead.
            try {
                // parse error from response body
                Toast.makeText(getContext(), RestClient.parseError(getContext(), response.errorBody()).getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.notification_server_error_description, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override public void onFailure(Call call, Throwable t) {
        if (call.isCanceled() || getContext() == null) {
            return;
        }

        t.printStackTrace();
        Toast.makeText(getContext(), R.string.notification_no_connection_description, Toast.LENGTH_LONG).show();
    }

    /**
     * Cancelling on dismiss sends the call to onFailure with isCanceled() true, which returns
     * before showing anything.
     */
    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (request != null) {
            request.cancel();
        }
    }
}
