/*
 * Shows a dialog where the user types a voucher code and submits it to the server. The positive
 * button wraps the code in a Voucher inside an ApiWrapper and enqueues a VoucherApi call with this
 * fragment as the callback. On success the listener is notified and the dialog dismissed, while a
 * server error or network failure shows a toast. onDismiss cancels the stored call, and onFailure
 * ignores cancelled calls.
 */
package com.solreto.ui;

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
import com.solreto.models.Voucher;
import com.solreto.network.RestClient;
import com.solreto.network.VoucherApi;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

public class VoucherDialogFragment extends DialogFragment implements
    Callback, View.OnClickListener {

    private EditText voucherInput;
    private Button positiveButton;
    private Button negativeButton;
    /**
     * Holds only the latest redeem request; each tap replaces it, so onDismiss cancels only that
     * one.
     */
    private Call call;
    private VoucherRedeemedListener listener;

    public interface VoucherRedeemedListener {
        void onRedeemed();
    }

    public VoucherDialogFragment() {
    }

    /**
     * The code is sent exactly as typed; an empty string is not rejected here.
     */
    private void redeemVoucher(final String code) {
        final Voucher voucher = new Voucher(code);
        VoucherApi voucherApi = RestClient.createService(VoucherApi.class);

        final ApiWrapper<Voucher> wrapper = new ApiWrapper<>(voucher);

        this.call = voucherApi.createVoucher(wrapper);
        this.call.enqueue(this);
    }

    @Override
    public void onResponse(final Call call,
        final Response response) {

        // A 2xx reply notifies the listener before dismissing; any other reply keeps the dialog
        // open with the parsed error message.
        if (response.isSuccessful()) {
            if (this.listener != null) {
                this.listener.onRedeemed();
            }

            this.dismiss();
        } else {
            Toast.makeText(this.getActivity(), RestClient.parseError(this.getActivity(), response.errorBody()).getMessage(),
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFailure(final Call call, final Throwable t) {
        if (call.isCanceled()) {
            return;
        }

        t.printStackTrace();
        Toast.makeText(this.getActivity(), R.string.notification_no_connection_description,
            Toast.LENGTH_LONG).show();
    }

    public void setListener(final VoucherRedeemedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.requireActivity());
        final LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        // The buttons come from the custom layout rather than the AlertDialog's own buttons, so a
        // tap never dismisses the dialog by itself; only onClick and onResponse call dismiss.
        final View view = inflater.inflate(R.layout.dialog_voucher, null);
        this.voucherInput = view.findViewById(R.id.edit_text_code);

        this.positiveButton = view.findViewById(R.id.button_positive);
        this.positiveButton.setOnClickListener(this);

        this.negativeButton = view.findViewById(R.id.button_negative);
        this.negativeButton.setOnClickListener(this);

        return builder
            .setTitle(R.string.voucher_title)
            .setView(view)
            .create();
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.id.button_positive) {
            this.redeemVoucher(this.voucherInput.getText().toString());
        } else if (id == R.id.button_negative) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Cancelling makes a pending request end in onFailure with isCanceled true, which returns
        // without a toast.
        if (this.call != null) {
            this.call.cancel();
        }
    }
}
