package com.lorradex.platformer

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

class GetLocationListener(private val api: AndroidAPI) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // The fix goes on with no error; finishSingleLocation unregisters this listener, so only
        // the first fix is reported.
        api.finishSingleLocation(location, null)
    }
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    @Suppress("DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
