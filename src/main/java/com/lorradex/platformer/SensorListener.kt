/*
 * Turns each sensor reading into a "sensorData" event on AndroidAPI, tagged with the callbackId
 * and sensor name given at construction; accuracy changes alone emit nothing.
 */
package com.lorradex.platformer

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

import org.json.JSONArray
import org.json.JSONObject

class SensorListener(private val api: AndroidAPI, private val callbackId: String, private val sensorType: String) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val obj = JSONObject().apply {
            put("callbackId", callbackId)
            put("sensor", sensorType)
            // Holds one number per value in the event, so its length depends on the sensor.
            put("values", JSONArray(event.values.map { it.toDouble() }))
            put("timestamp", event.timestamp)
            put("accuracy", event.accuracy)
        }
        api.emit("sensorData", obj)
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
