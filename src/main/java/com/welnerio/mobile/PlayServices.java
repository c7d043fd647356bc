/*
 * Checks that Google Play services are usable each time the host activity resumes, using the Main
 * received in initialize to get the current activity. When the problem is one the user can
 * resolve, it shows the library's error dialog under a fixed request code. The dialog's outcome
 * comes back through onActivityResult, where a cancelled result is treated as missing services.
 * Problems are only logged and are never reported back to callers.
 */
package com.welnerio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

public class PlayServices extends PluginWrapper {

    private static final String TAG = "PlayServices";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Created lazily on the first getInstance call.
     */
    private static PlayServices instance;
    /**
     * Set by initialize. checkPlayServices dereferences it, so initialize must run before the
     * first onResume.
     */
    private Main mainApp;

    public static PlayServices getInstance() {
        if (instance == null) {
            instance = new PlayServices();
        }
        return instance;
    }

    private PlayServices() {}

    @Override
    public void initialize(Main mainApp) {
        this.mainApp = mainApp;
    }

    @Override
    public void onResume() {
        if (!checkPlayServices()) {
            Log.w(TAG, "PlayServices not available");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int requestResult, Intent data) {
        handleOnActivityResult(requestCode, requestResult, data);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS, for example a missing or outdated services install, takes
        // the false branch.
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(mainApp.getCurrentActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                // The dialog's result comes back with request code 9000 and is handled in
                // handleOnActivityResult.
                googleApiAvailability.getErrorDialog(mainApp.getCurrentActivity(), resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                handleMissingPlayServices();
            }
            return false;
        }
        return true;
    }

    private void handleOnActivityResult(int requestCode, int requestResult, Intent data) {
        switch (requestCode) {
            case PLAY_SERVICES_RESOLUTION_REQUEST: {
                // Only a cancelled result is acted on. RESULT_OK and other request codes pass
                // through with no action.
                if (requestResult == Activity.RESULT_CANCELED) {
                    handleMissingPlayServices();
                }
                break;
            }
        }
    }

    private void handleMissingPlayServices() {
        Log.w(TAG, "PlayServices are not supported on this device.");
    }
}
