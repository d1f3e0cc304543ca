/*
 * Handles two buttons of LocationActivity. Kind 0 refreshes the location. Any other kind returns
 * the point at the centre of the map camera to the caller and closes the screen.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.soltetix.messenger.chat.LocationActivity;

public final class LocationPickerClickListener implements View.OnClickListener {
    public final int kind;
    public final LocationActivity activity;

    public LocationPickerClickListener(LocationActivity locationActivity, int i) {
        this.kind = i;
        this.activity = locationActivity;
    }

    @Override
    public void onClick(View view) {
        LocationActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                activity.refreshLocation();
                return;
            default:
                GoogleMap googleMap = activity.googleMap;
                // Before the map is ready, the confirm tap is ignored.
                if (googleMap == null) {
                    return;
                }
                CameraPosition cameraPosition = googleMap.getCameraPosition();
                if (cameraPosition != null) {
                    LatLng latLng = cameraPosition.target;
                    if (latLng != null) {
                        // The result is the camera centre, not the device position. Latitude and
                        // longitude are sent as double extras with RESULT_OK, and finish delivers
                        // them to the caller. If there is no camera target, the activity stays
                        // open.
                        activity.setResult(
                            Activity.RESULT_OK,
                            new Intent()
                                .putExtra("com.soltetix.messenger.chat.EXTRA_LAT", latLng.latitude)
                                .putExtra("com.soltetix.messenger.chat.EXTRA_LNG", latLng.longitude)
                        );
                        activity.finish();
                    }
                }
                return;
        }
    }
}
