/*
 * Lets a build flavour claim MQTT topics before shared handling. FlavorConfig holds an optional
 * handler, and MqttService installs BasicMqttHandler when it is created. That handler turns this
 * device's charge status messages into a broadcast limited to the app's own package.
 */
package com.alrevel.device_rental

import android.content.Intent

/** Handles a flavour's own MQTT topics; returns true when the message needs no shared handling. */
interface MqttMessageHandler {
    fun handleMessage(topic: String, payload: String, service: MqttService, deviceId: String): Boolean
}

/** What a build flavour adds to the shared client. */
class FlavorConfig(val mqttHandler: MqttMessageHandler?)

/** The basic flavour: charge status messages for this device. */
class BasicMqttHandler : MqttMessageHandler {
    override fun handleMessage(topic: String, payload: String, service: MqttService, deviceId: String): Boolean {
        // Example: deviceId "ch1" claims only "charge/ch1/status"; every other topic returns
        // false.
        if (topic != "charge/$deviceId/status") return false
        val statusIntent = Intent("com.example.jds_client.CHARGE_STATUS_RECEIVED").apply {
            putExtra("status", payload)
            setPackage(service.packageName)
        }
        service.sendBroadcast(statusIntent)
        return true
    }
}
