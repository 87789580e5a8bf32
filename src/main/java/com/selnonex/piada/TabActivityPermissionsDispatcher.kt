/*
 * Gates location subscription in TabActivity behind the fine and coarse location permissions. If
 * both are already held, subscribeLocations runs at once; otherwise the system dialog is requested
 * with request code 0. The activity must pass its permission result to onRequestPermissionsResult,
 * which resumes the subscription or picks a denial handler.
 */
@file:JvmName("TabActivityPermissionsDispatcher")

package com.selnonex.piada

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_SUBSCRIBELOCATIONS = 0

private val PERMISSION_SUBSCRIBELOCATIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

fun TabActivity.subscribeLocationsWithPermissionCheck() {
    // Passes only when every permission in the array is granted.
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SUBSCRIBELOCATIONS)) {
        subscribeLocations()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_SUBSCRIBELOCATIONS, REQUEST_SUBSCRIBELOCATIONS)
    }
}

fun TabActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_SUBSCRIBELOCATIONS -> {
            // Every grant result must be granted, so granting only coarse location still counts as
            // a denial.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                subscribeLocations()
            } else {
                // No rationale after a denial means the user chose not to be asked again;
                // otherwise it is a plain denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SUBSCRIBELOCATIONS)) {
                    subscribeLocationsNeverAskAgain()
                } else {
                    onLocationDenied()
                }
            }
        }
    }
}
