package com.lorradex.platformer

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

class StartLocationUpdatesListener(private val api: AndroidAPI, private val callbackId: String) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Each fix carries the callbackId of the startLocationUpdates call that registered this
        // listener; the last two arguments are always null.
        api.emitLocationUpdate(callbackId, location, null, null)
    }
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    @Suppress("DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
