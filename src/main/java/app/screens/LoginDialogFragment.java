/*
 * Dialog that collects a subscription id and a name, sends them to the auth service to create a
 * print-subscription session, and on success opens the returned URL in WebViewActivity. The
 * buttons come from the custom layout and reach onClick; the fragment is its own Retrofit callback
 * and shows problems as Toasts. Dismissing the dialog cancels any pending request.
 */
package app.screens;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solreto.models.ApiWrapper;
import com.solreto.models.LoginWithSubscription;
import com.solreto.models.PrintAboSession;
import com.solreto.network.AuthApi;
import com.solreto.network.RestClient;
import com.solreto.ui.WebViewActivity;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

public class LoginDialogFragment extends DialogFragment implements View.OnClickListener, Callback {

    private EditText subscriptionIdInput;
    private EditText nameInput;
    private Button positiveButton;
    private Button negativeButton;

    /**
     * Latest login request, cancelled in onDismiss.
     */
    private Call call;

    private void submitLogin() {
        String subscriptionId = subscriptionIdInput.getText().toString();
        String name = nameInput.getText().toString();

        // Both fields must be non-empty; otherwise the click does nothing and shows no message.
        if (!TextUtils.isEmpty(subscriptionId) && !TextUtils.isEmpty(name)) {
            // The credentials go to the service wrapped in an ApiWrapper as the request body.
            ApiWrapper loginRequest = new ApiWrapper(new LoginWithSubscription(subscriptionId, name));

            call = RestClient.createService(AuthApi.class).createPrintAboSession(loginRequest);
            call.enqueue(this);
        }
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull Throwable t) {
        if (call.isCanceled()) {
            return;
        }

        // A reply can arrive after the dialog is detached, when no activity is available for the
        // Toast.
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.error_no_connection_description, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No parent is given because the AlertDialog places the view itself.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_login_with_subscription, null);

        subscriptionIdInput = contentView.findViewById(R.id.edit_text_subscription_id);
        nameInput = contentView.findViewById(R.id.edit_text_name);
        positiveButton = contentView.findViewById(R.id.button_positive);
        negativeButton = contentView.findViewById(R.id.button_negative);

        // These are layout buttons, not AlertDialog buttons, so a click never dismisses on its
        // own: the dialog closes only on a successful login or on the negative button.
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.login_with_subscription_button)
                .setView(contentView)
                .create();
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        // Success needs isSuccessful(), a non-null body and a non-empty URL; anything else falls to the
        // error branch.
        if (response.isSuccessful() && response.body() != null && !TextUtils.isEmpty(((PrintAboSession) response.body()).getUrl())) {
            startActivity(WebViewActivity.buildIntent(getContext(), getString(R.string.login_with_subscription_button), ((PrintAboSession) response.body()).getUrl(), true, true, 0, 0));

            // Closes the dialog once the web view is started; onDismiss then cancels the finished
            // call.
            dismiss();
        } else {
            try {
                // Shows the message parsed from the error body; if parsing throws, the catch falls
                // back to the generic server-error text.
                Toast.makeText(getActivity(), RestClient.parseError(getActivity(), response.errorBody()).getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.notification_server_error_description, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; other ids are ignored.
        int viewId = view.getId();

        if (viewId == R.id.button_positive) {
            submitLogin();
        } else if (viewId == R.id.button_negative) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Cancelling makes a late reply return early in onFailure instead of showing a Toast after
        // dismissal.
        if (call != null) {
            call.cancel();
        }
    }
}
