/*
 * Takes addresses from the API 33 Geocoder listener and posts them, with the looked-up position,
 * to the main looper for the LocationActivity.
 */
package app.chat.ui

import android.location.Address
import android.location.Geocoder
import android.os.Handler
import android.os.Looper
import app.wifidirect.TaskRunnable
import com.google.android.gms.maps.model.LatLng
import com.soltetix.messenger.chat.LocationActivity

class GeocodeCallback(val activity: LocationActivity, val location: LatLng) :
    Geocoder.GeocodeListener {
    override fun onGeocode(addresses: MutableList<Address>) {
        Handler(Looper.getMainLooper()).post(TaskRunnable(activity, 6, location, addresses))
    }
}
