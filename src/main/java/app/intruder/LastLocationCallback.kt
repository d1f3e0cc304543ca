/*
 * Keeps the newest fix from each location update batch on PasswordActivity's lastLocation; a batch
 * without one leaves the previous value in place.
 */
package app.intruder

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.soltetix.messenger.lock.PasswordActivity

class LastLocationCallback(val activity: PasswordActivity) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        val lastLocation = locationResult.getLastLocation()
        if (lastLocation != null) {
            activity.lastLocation = lastLocation
        }
    }
}
