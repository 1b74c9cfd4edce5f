/*
 * Gets a TV pairing code from a camera QR scan or from a VIEW intent link. A non-empty code is
 * passed to requestTvPairingApproval, and any other result shows an error. scan launches the
 * scanner under a private request code, and the activity must route its results through
 * onActivityResult, which reports whether it consumed them.
 */
package com.soltatro.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

final class PhoneTvPairing {
    /**
     * Identifies the scanner's result among the activity's results.
     */
    private static final int SCAN_REQUEST = 19284;

    private PhoneTvPairing() {}

    static void scan(MainActivity activity) {
        // Does nothing while the activity is busy, and shows an error on devices without a camera
        // instead of launching the scanner.
        if (activity.busy) return;
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            activity.error(I18n.text(R.string.kaa_message_ce2e83b02c));
            return;
        }
        try {
            ScanOptions options = new ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(I18n.text(R.string.kaa_message_06991b71ca))
                    .setOrientationLocked(false)
                    .setBeepEnabled(false)
                    .setBarcodeImageEnabled(false);
            Intent intent = options.createScanIntent(activity);
            activity.startActivityForResult(intent, SCAN_REQUEST);
        } catch (RuntimeException e) {
            activity.error(I18n.text(R.string.kaa_message_d8a3b5b9db));
        }
    }

    static boolean onActivityResult(
            MainActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != SCAN_REQUEST) return false;
        // A cancelled scan is consumed silently, with no error.
        if (resultCode != Activity.RESULT_OK) return true;
        if (data == null) {
            invalid(activity);
            return true;
        }
        try {
            ScanIntentResult scan = ScanIntentResult.parseActivityResult(resultCode, data);
            // Only QR results are parsed into a code; any other format yields an empty code and is
            // reported as invalid.
            String code = ScanOptions.QR_CODE.equals(scan.getFormatName())
                    ? TvPairingUri.code(scan.getContents()) : "";
            if (code.isEmpty()) {
                invalid(activity);
            } else {
                activity.requestTvPairingApproval(code);
            }
        } catch (RuntimeException e) {
            invalid(activity);
        }
        return true;
    }

    static boolean handleIntent(MainActivity activity, Intent intent) {
        // Returns false for non-VIEW intents and for other URIs so the caller can handle them.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return false;
        String uri = intent.getDataString();
        if (!TvPairingUri.isDestination(uri)) return false;
        String code = TvPairingUri.code(uri);
        // Clears the data so this intent no longer carries the pairing link.
        intent.setData(null);
        if (code.isEmpty()) {
            invalid(activity);
        } else {
            activity.requestTvPairingApproval(code);
        }
        return true;
    }

    private static void invalid(MainActivity activity) {
        activity.error(I18n.text(R.string.kaa_message_e17b2fbeda));
    }
}
