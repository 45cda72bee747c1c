package com.lorradex.platformer

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

class GetLocationListener(private val api: AndroidAPI) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Each fix goes on with a null second argument; nothing here unregisters, so repeated
        // fixes each arrive.
        api.finishSingleLocation(location, null)
    }
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    @Suppress("DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
