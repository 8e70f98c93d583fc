/*
 * Shows a coupons web page to logged-in users and a login prompt to everyone else, and leads the
 * user through the location permission requests. The url field is read from the arguments in
 * onViewCreated, and onResume later uses it through refreshState. On each resume, refreshState
 * either puts a fresh WebViewFragment into the container and shows the flipper's main child, or
 * shows the notification child. Showing coupons then calls requestLocationPermission, which either
 * starts a location request or opens a dialog that leads to a system permission request with code
 * 2. onRequestPermissionsResult re-checks the geofencing banner and, on a grant, starts the
 * location request.
 */
package app.screens;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solreto.ui.LoginActivity;
import com.solreto.ui.ScannerActivity;
import com.solreto.widget.NotificationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.vocediferrara.R;

import app.core.AuthSession;
import app.core.LocationHelper;
import app.core.PreferenceStore;
import analytics.AnalyticsFactory;

public class CouponsFragment extends Fragment
        implements NotificationView.ActionListener, View.OnClickListener {

    /**
     * The ordinals are used as ViewFlipper child indices, so the declaration order must match the
     * order of the flipper's children in the layout: LOADING 0, MAIN 1, NOTIFICATION 2.
     */
    private enum ContentState {
        LOADING,
        MAIN,
        NOTIFICATION;
    }

    /**
     * Stays null when newInstance was given a null url, because no arguments are set in that case.
     */
    private String url;

    private ViewFlipper   flipper;
    private FloatingActionButton qrButton;
    private NotificationView notificationView;
    private View geofencingLayout;
    private Button             geofencingButton;

    /**
     * Once declineLocation or declineBackgroundLocation has turned the preference off, every later
     * call returns here. Location is requested directly only when neither coarse nor fine location
     * is denied. Otherwise the explanation dialog opens: OK goes on to the system request, and
     * Cancel turns the preference off.
     */
    private void requestLocationPermission() {
        if (!PreferenceStore.isLocationEnabled(requireContext())) {
            return;
        }

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_DENIED) {
            LocationHelper.getInstance(getContext()).requestLocation(getContext());
        } else {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.coupon_location_dialog_title)
                    .setMessage(R.string.coupon_location_dialog_description)
                    .setPositiveButton(R.string.okay, (dialog, which) -> this.confirmLocationPermission(dialog, which))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> declineLocation(dialog, which))
                    .create()
                    .show();
        }
    }

    private String[] locationPermissions() {
        // Fine location is asked alongside coarse on every version, as requestLocationPermission
        // checks both.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.Q) {
            return new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        } else {
            return new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }
    }

    /**
     * Uses request code 2, which confirmBackgroundLocation also uses, so
     * onRequestPermissionsResult handles both results the same way.
     */
    private void confirmLocationPermission(DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivityCompat.requestPermissions(requireActivity(), locationPermissions(), 2);
    }

    private void declineLocation(DialogInterface dialog, int which) {
        PreferenceStore.setLocationEnabled(requireContext(), false);
        dialog.dismiss();
    }

    /**
     * Same request code 2 as confirmLocationPermission, so a grant here also starts a location
     * request.
     */
    private void confirmBackgroundLocation(DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivityCompat
                .requestPermissions(requireActivity(), new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        2);
    }

    /**
     * Declining background access turns off the whole location preference, not just background
     * use, so requestLocationPermission stops asking from then on.
     */
    private void declineBackgroundLocation(DialogInterface dialog, int which) {
        PreferenceStore.setLocationEnabled(requireContext(), false);
        dialog.dismiss();
    }

    /**
     * This runs from onResume, so a logged-in user gets a new WebViewFragment and page load each
     * time. The login-required event is tracked each time the notification is shown.
     */
    private void refreshState() {
        if (AuthSession.isLoggedIn(requireActivity())) {
            // The locale is added to url first and the location is appended to that result, so url
            // must be set by onViewCreated before onResume runs.
            showCoupons(LocationHelper.appendLocation(getContext(),
                    AuthSession.buildUrlWithLocale(getContext(), url, true)));
        } else {
            flipper.setDisplayedChild(ContentState.NOTIFICATION.ordinal());
            // Hides the scan button while the login prompt is up, so scanning is only offered to
            // logged-in users.
            if (qrButton != null) {
                qrButton.setVisibility(View.GONE);
            }
            notificationView.setTitle(R.string.notification_not_logged_in_title);
            notificationView.setDescription(R.string.notification_not_logged_in_description);
            notificationView.setAction(R.string.notification_not_logged_in_action, this);
            notificationView.setIcon(R.drawable.ic_notification_lock);
            flipper.setDisplayedChild(ContentState.NOTIFICATION.ordinal());

            AnalyticsFactory.create(requireContext()).trackCoupons();
        }
    }

    /**
     * Arguments are set only for a non-null url. With a null url, getArguments() stays null and
     * onViewCreated leaves the url field unset.
     */
    public static CouponsFragment newInstance(final String url) {
        final CouponsFragment fragment = new CouponsFragment();
        if (url != null) {
            final Bundle b = new Bundle();
            b.putString("URL", url);
            fragment.setArguments(b);
        }
        return fragment;
    }

    private void openScanner() {
        startActivity(ScannerActivity.createIntent(getContext()));
    }

    private void showBackgroundLocationDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.coupon_location_background_dialog_title)
                .setMessage(R.string.coupon_location_background_dialog_description)
                .setPositiveButton(R.string.okay, (dialog, which) -> confirmBackgroundLocation(dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> declineBackgroundLocation(dialog, which))
                .create()
                .show();
    }

    private void showCoupons(String url) {
        if (qrButton != null) {
            qrButton.setVisibility(View.VISIBLE);
        }
        // The parent fragment manager resolves container_coupons, and replace drops the
        // WebViewFragment from the previous resume. The arguments true, false ask WebViewFragment
        // to clear cookies and to send http links to other apps.
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.replace(
                R.id.container_coupons,
                com.solreto.ui.WebViewFragment.newInstance(url, true, false));
        ft.commit();

        // The main child is shown before the permission check, so any location dialog opens over
        // the coupons page.
        flipper.setDisplayedChild(ContentState.MAIN.ordinal());
        requestLocationPermission();
    }

    /**
     * Below Q there is no separate background permission, so the banner keeps whatever visibility
     * it already has.
     */
    private void updateGeofencingVisibility() {
        if (Build.VERSION.SDK_INT < VERSION_CODES.Q) {
            return;
        }

        // The banner shows only when coarse and fine are both granted and background is denied.
        // For example, a user who allowed location while using the app but not all the time sees
        // it; a user with no location access does not.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_DENIED) {
            geofencingLayout.setVisibility(View.VISIBLE);
        } else {
            geofencingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the notification's action button; after login, onResume runs refreshState again
     * and switches to the coupons.
     */
    @Override
    public void onAction() {
        startActivity(LoginActivity.newIntent(getActivity()));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coupons,  container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_qr) {
            openScanner();
        } else if (view.getId() == R.id.button_geofencing && Build.VERSION.SDK_INT >= VERSION_CODES.Q) {
            showBackgroundLocationDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Runs before the grant check, so the banner reflects the new state even when the user
        // denied. Only grantResults[0] is read: coarse for the foreground request, background for
        // the background request.
        updateGeofencingVisibility();
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == 2) {
            LocationHelper.getInstance(getContext()).requestLocation(getContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshState();
        // Re-checked on every resume, because permissions can change in system settings while the
        // fragment is paused.
        updateGeofencingVisibility();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_logo_header);
        toolbar.inflateMenu(R.menu.menu_main);

        qrButton = view.findViewById(R.id.fab_qr);
        // This fragment handles both the scan button and the geofencing button in onClick, telling
        // them apart by view id.
        qrButton.setOnClickListener(this);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every item is reported as handled, even ones requireActivity() ignores.
                requireActivity().onOptionsItemSelected(item);
                return true;
            }
        });

        flipper = view.findViewById(R.id.view_flipper);
        notificationView = view.findViewById(R.id.notification_view);
        geofencingLayout = view.findViewById(R.id.layout_geofencing);
        geofencingButton = view.findViewById(R.id.button_geofencing);
        geofencingButton.setOnClickListener(this);
        // Sets the banner's visibility before the first onResume, which checks it again.
        updateGeofencingVisibility();

        // url is set only here, and only when getArguments() holds a "URL" key.
        if (getArguments() != null && getArguments().containsKey("URL")) {
            // onResume reads this value through refreshState, so it must be set here before the
            // fragment resumes.
            url = getArguments().getString("URL");
        }
    }
}
