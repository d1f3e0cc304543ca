/*
 * Holds single-call static wrappers over newer Android APIs. They cover an asynchronous Geocoder
 * lookup, registration of a predictive back callback, and Bundle and Intent getters that take the
 * expected class.
 */
package app.chat.ui;

import android.content.Intent;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Messenger;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.GPHSettings;

import java.io.Serializable;
import java.util.HashMap;

public abstract class GeocoderUtils {
    public static void reverseGeocode(Geocoder geocoder, double d, double d2, GeocodeCallback geocodeCallback) {
        // Asks for at most one address. The result arrives through geocodeCallback, not as a
        // return value.
        geocoder.getFromLocation(d, d2, 1, geocodeCallback);
    }

    public static OnBackInvokedCallback toBackInvokedCallback(Object obj) {
        // This is an unchecked cast that throws ClassCastException if obj is not an
        // OnBackInvokedCallback.
        return (OnBackInvokedCallback) obj;
    }

    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, OnBackInvokedCallback callback) {
        // 1000000 is OnBackInvokedDispatcher.PRIORITY_OVERLAY, so this callback takes precedence
        // over callbacks registered at default priority.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(1000000, callback);
    }

    public static Object getMediaType(Bundle bundle) {
        // Each class-typed getter returns null when the key is missing or the stored value is not
        // of the given class.
        return bundle.getParcelable("key_media_type", GPHContentType.class);
    }

    public static Serializable getGiphyMetadata(Bundle bundle) {
        return bundle.getSerializable("gph_giphy_metadata_key", HashMap.class);
    }

    public static Object getClientMessenger(Intent intent) {
        return intent.getParcelableExtra("ClientCallbackMessenger", Messenger.class);
    }

    public static Object getGiphySettings(Bundle bundle) {
        return bundle.getParcelable("gph_giphy_settings", GPHSettings.class);
    }
}
