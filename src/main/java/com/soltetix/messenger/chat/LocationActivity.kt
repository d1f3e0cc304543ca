/*
 * Shows a map, fetches the device's last known location, and displays a text address for the map's
 * camera target. onCreate checks that every required view is present, builds the binding and asks
 * for the map asynchronously. onMapReady then stores the map, starts a location lookup and
 * installs a camera-idle listener. refreshLocation either asks for location permission, with
 * onRequestPermissionsResult retrying after a grant, or fetches the last known location through
 * one reused client. prepareGeocode blanks the label, and showAddress fills it only while the
 * given point is still the camera target.
 */
package com.soltetix.messenger.chat

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Address
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.actions.ActionCallback
import app.actions.BaseActivity
import app.chat.ui.CallbackHub
import app.chat.ui.LocationPickerClickListener
import app.listener.CallbackAdapter
import app.location.LocationBinding
import app.views.ViewLookup
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.soltetix.messenger.R
import kotlin.math.roundToLong

class LocationActivity : BaseActivity(), OnMapReadyCallback {

    lateinit var binding: LocationBinding
    /**
     * Created only after the fine-location permission is seen as granted, so while it is null each
     * refreshLocation call checks the permission again.
     */
    private var locationClient: FusedLocationProviderClient? = null
    /**
     * Stays null until onMapReady runs; showAddress compares against its camera target, so results
     * that arrive before then are not shown.
     */
    @JvmField var googleMap: GoogleMap? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_location, null, false)
        // missingId always holds the ID of the view being looked up, so when any lookup returns
        // null, control drops to the throw at the end, which names that resource. The address
        // container is only checked for presence and is not kept in the binding.
        var missingId = R.id.locate_button
        val locateButton = ViewLookup.findChildViewById(missingId, view) as ImageButton?
        if (locateButton != null) {
            missingId = R.id.button
            val confirmButton = ViewLookup.findChildViewById(missingId, view) as Button?
            if (confirmButton != null) {
                missingId = R.id.address_container
                if ((ViewLookup.findChildViewById(missingId, view) as LinearLayout?) != null) {
                    missingId = R.id.progress_bar
                    val progressBar = ViewLookup.findChildViewById(missingId, view) as ProgressBar?
                    if (progressBar != null) {
                        missingId = R.id.address_view
                        val addressView = ViewLookup.findChildViewById(missingId, view) as TextView?
                        if (addressView != null) {
                            missingId = R.id.toolbar
                            val toolbar = ViewLookup.findChildViewById(missingId, view) as Toolbar?
                            if (toolbar != null) {
                                val root = view as ConstraintLayout
                                binding = LocationBinding(
                                    root, locateButton, confirmButton, progressBar, addressView, toolbar
                                )
                                setContentView(root)
                                setSupportActionBar(binding.toolbar)
                                supportActionBar?.setDisplayHomeAsUpEnabled(true)

                                val mapFragment =
                                    supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                                // The map arrives later through onMapReady, so location work
                                // starts there rather than here.
                                mapFragment.getMapAsync(this)

                                binding.locateButton.setOnClickListener(LocationPickerClickListener(this, 0))
                                binding.confirmButton.setOnClickListener(LocationPickerClickListener(this, 1))
                                return
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        refreshLocation()
        map.setOnCameraIdleListener(CallbackHub(0, map, this))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        // Only the fine-location permission is checked, so granting just coarse location leaves
        // refreshLocation uncalled.
        if (requestCode == LOCATION_PERMISSION_REQUEST
            && ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            refreshLocation()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** Requests the location permission if needed, otherwise fetches the last known location. */
    @SuppressLint("MissingPermission")
    fun refreshLocation() {
        if (locationClient == null) {
            if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
                    LOCATION_PERMISSION_REQUEST
                )
                // Returns without a location; onRequestPermissionsResult calls refreshLocation
                // again once the permission is granted.
                return
            }
            locationClient = LocationServices.getFusedLocationProviderClient(this)
        }
        // The last known location is delivered through the success listener, and the same client
        // is reused on later calls.
        locationClient?.lastLocation?.addOnSuccessListener(CallbackAdapter(ActionCallback(this, 4), 4))
    }

    /**
     * Shows the first of [addresses], or the rounded coordinates of [latLng] when there is none,
     * if [latLng] is still the camera target.
     */
    fun showAddress(latLng: LatLng, addresses: List<Address>) {
        // With no addresses, the rounded coordinates are shown; for example, 52.5200066 and
        // 13.404954 become "52.52001, 13.40495" through floatPoint.
        val address = if (addresses.isEmpty()) {
            "${floatPoint(latLng.latitude)}, ${floatPoint(latLng.longitude)}"
        } else {
            val first = addresses[0]
            val builder = StringBuilder()
            // Joins every address line with ", ", so lines A and B give "A, B". An address with no
            // lines has maxAddressLineIndex -1, which makes the range empty and the text blank.
            for (i in 0..first.maxAddressLineIndex) {
                builder.append(first.getAddressLine(i))
                if (i < first.maxAddressLineIndex) builder.append(", ")
            }
            builder.toString()
        }

        // LatLng equality compares coordinates, so a result for a point the camera has since left
        // is dropped and the progress bar stays visible. With no map yet, the comparison is false.
        if (latLng == googleMap?.cameraPosition?.target) {
            binding.progressBar.visibility = View.GONE
            binding.addressView.text = address
        }
    }

    /** Clears the address of the previous map centre while the new one is looked up in the background. */
    fun prepareGeocode() {
        binding.addressView.text = null
    }

    companion object {
        private const val LOCATION_PERMISSION_REQUEST = 1

        /** Rounds the [value] to five decimal places and formats it. */
        private fun floatPoint(value: Double) =
            ((value * 100000).roundToLong() / 100000.0).toString()
    }
}
