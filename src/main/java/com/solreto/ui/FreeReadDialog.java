/*
 * Lets the user ask for free reading of one magazine by entering subscription and identity
 * details, sends them to the server through a Retrofit call, and reacts to the answer. newInstance
 * packs the magazine id, title, description and optional link into arguments; onCreateDialog reads
 * them and wires the buttons and link to onClick. The positive button builds a FreeRead and
 * enqueues a FreeReadApi call with this fragment as callback; success notifies the listener and
 * closes, while an error shows the server's message and may reveal extra fields. The pending call
 * is kept in apiCall so dismissing the dialog cancels it.
 */
package com.solreto.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solreto.models.ApiWrapper;
import com.solreto.models.FreeRead;
import com.solreto.models.FreeReadError;
import com.solreto.network.FreeReadApi;
import com.solreto.network.RestClient;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FreeReadDialog extends DialogFragment implements View.OnClickListener, Callback {

    public interface FreeReadListener {
        void onFreeReadSubmitted();
    }

    /**
     * Optional; when unset, a successful submission just closes the dialog.
     */
    private FreeReadListener listener;

    public static FreeReadDialog newInstance(int magazineId, String title, String description, String link) {
        Bundle bundle = new Bundle();
        bundle.putInt("MAGAZINE_ID", magazineId);
        bundle.putString("TITLE", title);
        bundle.putString("DESCRIPTION", description);
        bundle.putString("LINK", link);

        FreeReadDialog dialog = new FreeReadDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Raw Call type; holds the latest request so it can be cancelled on a new press or on dismiss.
     */
    private Call apiCall;

    private int magazineId;

    private EditText aboField;
    private EditText surnameField;
    private EditText emailField;
    private EditText personalNumberField;
    private EditText phoneField;

    /**
     * Wrappers around the email, personal number and phone fields; onResponse shows or hides all
     * three together.
     */
    private View emailLayout;
    private View personalNumberLayout;
    private View phoneLayout;

    private String link;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_free_read, null);

        magazineId = requireArguments().getInt("MAGAZINE_ID");
        String title = requireArguments().getString("TITLE");
        String description = requireArguments().getString("DESCRIPTION");
        // May be null; then the link view gets no click listener and openLink cannot be reached.
        link = requireArguments().getString("LINK");

        aboField = view.findViewById(R.id.edit_text_abo);
        surnameField = view.findViewById(R.id.edit_text_surname);
        emailField = view.findViewById(R.id.edit_text_email);
        personalNumberField = view.findViewById(R.id.edit_text_personal_number);
        phoneField = view.findViewById(R.id.edit_text_phone);

        emailLayout = view.findViewById(R.id.text_input_layout_email);
        personalNumberLayout = view.findViewById(R.id.text_input_layout_personal_number);
        phoneLayout = view.findViewById(R.id.text_input_layout_phone);

        View positiveButton = view.findViewById(R.id.button_positive);
        View negativeButton = view.findViewById(R.id.button_negative);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        TextView descriptionView = view.findViewById(R.id.text_view_description);
        descriptionView.setText(description);

        if (link != null) {
            TextView linkView = view.findViewById(R.id.text_view_link);
            linkView.setOnClickListener(this);
            linkView.setVisibility(View.VISIBLE);
        }

        return
            new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setView(view)
                .create();
    }

    private void openLink() {
        // Hands the link to whatever app handles ACTION_VIEW for that URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(intent);
    }

    public void setListener(FreeReadListener listener) {
        this.listener = listener;
    }

    private void submitFreeRead() {
        // All five fields are read even when the extra ones are hidden, so hidden fields send
        // whatever text they hold, possibly empty.
        String abo = aboField.getText().toString();
        String surname = surnameField.getText().toString();
        String email = emailField.getText().toString();
        String personalNumber = personalNumberField.getText().toString();
        String phone = phoneField.getText().toString();

        FreeRead freeRead = new FreeRead(magazineId, abo, surname, email, personalNumber, phone);

        // Each press cancels the call before it, so only the latest can answer and be cancelled
        // on dismiss.
        if (apiCall != null) {
            apiCall.cancel();
        }
        // A new service proxy is created for each submission.
        FreeReadApi api = RestClient.createService(FreeReadApi.class);
        apiCall = api.createFreeRead(new ApiWrapper<>(freeRead));
        apiCall.enqueue(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_positive:
                submitFreeRead();
                break;
            case R.id.button_negative:
                dismiss();
                break;
            case R.id.text_view_link:
                openLink();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every way of closing, including back and the negative button, so no request
        // outlives the dialog.
        super.onDismiss(dialog);
        if (apiCall != null) {
            apiCall.cancel();
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // Calls cancelled on a new press or on dismiss arrive here and are ignored, so no toast
        // appears for them.
        if (call.isCanceled()) return;

        t.printStackTrace();

        // Any other failure, such as no network or a response that could not be read, shows the
        // no-connection toast.
        Toast.makeText(getActivity(), R.string.notification_no_connection_description, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Success means an HTTP 2xx status; the response body is not read.
        if (response.isSuccessful()) {
            // A dialog restored after recreation has no listener.
            if (listener != null) {
                listener.onFreeReadSubmitted();
            }
            dismiss();
        }
        else {
            // The error body is parsed into FreeReadError to get both the message and whether user
            // data is missing.
            FreeReadError error = RestClient.parseError(getContext(), response.errorBody(), FreeReadError.class);
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
            // The extra fields are only shown when the server asks for missing user data
            int visibility = error.isMissingUserData() ? View.VISIBLE : View.GONE;
            emailLayout.setVisibility(visibility);
            personalNumberLayout.setVisibility(visibility);
            phoneLayout.setVisibility(visibility);
        }
    }
}
