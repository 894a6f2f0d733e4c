// Stand-in for Google Play services' GooglePlayServicesUtil: the services are present on this device,
// so no status is an error the user can recover from; the error dialog only names the status.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        // SERVICE_MISSING counts as unrecoverable here; the library counts it as recoverable and
        // offers installation.
        return errorCode != ConnectionResult.SUCCESS && errorCode != ConnectionResult.SERVICE_MISSING;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
