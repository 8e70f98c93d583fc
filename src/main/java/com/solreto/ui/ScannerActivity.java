/*
 * Scans codes continuously with the zxing-android-embedded CaptureManager and sends recognized
 * contents to WebViewActivity. Content that starts with qr_url* opens the rest of the text, but
 * only for a logged-in user; otherwise a not-logged-in toast is shown. Content that contains
 * poll/events is turned into a URL by AuthSession. After a successful hand-off the scanner
 * finishes, and any other content leaves it scanning. Lifecycle and permission callbacks are
 * passed on to the CaptureManager.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.vocediferrara.R;

import app.core.AuthSession;

public class ScannerActivity extends AppCompatActivity implements BarcodeCallback {
    private CaptureManager captureManager;
    /**
     * Set for the length of one barcodeResult call, so a result that arrives meanwhile is dropped.
     */
    private boolean handlingResult;

    public static Intent createIntent(Context context) {
        return new Intent(context, ScannerActivity.class);
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Ignore results while one is being handled
        if (handlingResult)
            return;
        handlingResult = true;

        String content = result.getText();
        Intent next = null;

        if (content != null) {
            // The prefix test comes first, so qr_url* content that also contains poll/events takes
            // this branch.
            if (content.startsWith("qr_url*")) {
                if (AuthSession.isLoggedIn(this)) {
                    // Strip the "qr_url*" prefix
                    String url = content.substring(7);
                    // The URL comes from dropping the seven characters of qr_url*, so qr_url*abc
                    // gives abc.
                    next = WebViewActivity.buildIntent(this, "", url, false, false, 0, 1);
                } else {
                    String message = getString(R.string.notification_not_logged_in_description);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (content.contains("poll/events")) {
                String url = AuthSession.buildUrl(this, content);
                next = WebViewActivity.buildIntent(this, "", url, false, true, 0, 0);
            }
        }

        // Null or unrecognized content, or qr_url* content while logged out, leaves next null, so
        // the activity stays open and keeps decoding.
        if (next != null) {
            startActivity(next);
            finish();
        }

        // Cleared even after finish, so a scanner that stays open accepts the next code.
        handlingResult = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner);

        DecoratedBarcodeView dbv = findViewById(R.id.scanner_view);
        dbv.getStatusView().setText("");

        captureManager = new CaptureManager(this, dbv);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        // With this off, the manager shows no dialog of its own when the camera permission is
        // missing.
        captureManager.setShowMissingCameraPermissionDialog(false);
        // Decoding goes on after a code that leads nowhere; handlingResult keeps one at a time.
        dbv.decodeContinuous(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        captureManager.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        captureManager.onSaveInstanceState(outState);
    }
}
