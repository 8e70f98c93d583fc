/*
 * Shows a dialog with two spinners, for a date range and a sort order, preset from the arguments
 * passed to newInstance. When the dialog is dismissed, a host activity that implements
 * FilterChangeListener is notified. It then reads the choices through selectedDate and
 * selectedOrderBy. Spinner positions map to dates counted back from now, and to the sort keys in
 * orderByValues.
 */
package com.solreto.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.vocediferrara.R;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SearchFilterDialogFragment extends DialogFragment {

    public interface FilterChangeListener {
        void onFilterChanged(DialogFragment dialog);
    }

    private Date date;
    private String orderBy;

    private Spinner dateSpinner;
    private Spinner orderBySpinner;

    /**
     * The order of these keys must match the entries of search_filter_order_by_values, because
     * spinner positions index this array directly.
     */
    private final String[] orderByValues = new String[] { "magazine_downloads", "publication_name", "published_at" };

    /**
     * Maps a stored date back to a spinner position. The thresholds fall between the offsets that
     * selectedDate produces: a year back (about 365 days, over 300) gives 1, a month back (28 to
     * 31 days, over 20) gives 2, and a week back (7 days) gives 3. A null date gives 0.
     */
    private int dateFilterIndex(Date date) {
        Calendar now = Calendar.getInstance();

        if (date == null) {
            return 0;
        }

        long days = TimeUnit.MILLISECONDS.toDays(now.getTimeInMillis() - date.getTime());

        if (days > 300) {
            return 1;
        } else if (days > 20) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * A null key selects the first entry, and a key not found in the array returns -1.
     */
    private static int indexOfOrderBy(String[] values, String orderBy) {
        if (orderBy == null) {
            return 0;
        }

        for (int i = 0; i < values.length; i++) {
            if (orderBy.equals(values[i])) {
                return i;
            }
        }

        return -1;
    }

    public static SearchFilterDialogFragment newInstance(String orderBy, Date date) {
        SearchFilterDialogFragment dialog = new SearchFilterDialogFragment();

        Bundle args = new Bundle();

        args.putString("ORDER_BY", orderBy);
        args.putSerializable("DATE", date);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_search_filter, null, false);

        orderBy = requireArguments().getString("ORDER_BY");
        date = (Date) requireArguments().getSerializable("DATE");

        dateSpinner = view.findViewById(R.id.spinner_order_date);
        orderBySpinner = view.findViewById(R.id.spinner_order_by);

        ArrayAdapter<CharSequence> dateAdapter = ArrayAdapter.createFromResource(requireContext(),
                R.array.search_filter_date_values, android.R.layout.simple_spinner_dropdown_item);

        dateSpinner.setAdapter(dateAdapter);
        dateSpinner.setSelection(dateFilterIndex(date));

        ArrayAdapter<CharSequence> orderByAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.search_filter_order_by_values, android.R.layout.simple_spinner_dropdown_item);

        orderBySpinner.setAdapter(orderByAdapter);
        orderBySpinner.setSelection(indexOfOrderBy(orderByValues, orderBy));

        return new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.search_filter_title))
                .setPositiveButton(android.R.string.ok, null)
                .setView(view)
                .create();
    }

    /**
     * Position 0, or any position not listed, returns null, which means no date filter. The other
     * positions subtract one year, one month or seven days from the current time.
     */
    public Date selectedDate() {
        int position = dateSpinner.getSelectedItemPosition();
        Calendar calendar = Calendar.getInstance();

        switch (position) {
            case 1:
                calendar.add(Calendar.YEAR, -1);
                return new Date(calendar.getTimeInMillis());
            case 2:
                calendar.add(Calendar.MONTH, -1);
                return new Date(calendar.getTimeInMillis());
            case 3:
                calendar.add(Calendar.DATE, -7);
                return new Date(calendar.getTimeInMillis());
            case 0:
            default:
                return null;
        }
    }

    /**
     * The spinner position indexes orderByValues directly. This needs onCreateDialog to have run,
     * because that is where the spinner is set.
     */
    public String selectedOrderBy() {
        int position = orderBySpinner.getSelectedItemPosition();

        return orderByValues[position];
    }

    /**
     * The listener runs after the base dismissal, whether OK was pressed or the dialog was
     * cancelled, and receives this fragment so it can read both values.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final FragmentActivity activity = getActivity();

        if (activity instanceof FilterChangeListener) {
            FilterChangeListener listener = (FilterChangeListener)activity;
            listener.onFilterChanged(this);
        }
    }
}
