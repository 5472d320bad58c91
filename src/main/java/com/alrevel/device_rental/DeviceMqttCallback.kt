/*
 * Handles callbacks from the main device MQTT client for MqttService. A completed connect records
 * activity, clears the connecting flag, reports status, refreshes subscriptions and sends the
 * rates payload again. Incoming messages go to the flavor handler first. Only when the handler
 * does not claim a message are coin status and time topics rebroadcast as intents limited to this
 * app's package.
 */
package com.alrevel.device_rental

import android.content.Intent
import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttMessage

class DeviceMqttCallback(private val service: MqttService) : MqttCallbackExtended {
    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
        Log.d("MQTT", "Connect complete. Reconnect: $reconnect, URI: $serverURI")
        service.lastMqttActivityTime = System.currentTimeMillis()
        service.isConnecting = false
        service.sendMqttConnectionStatus()
        service.updateSubscriptions()
        // lastSentRates is cleared under the service's lock before sendRatesPayload runs, so each
        // new connection starts with no remembered rates.
        synchronized(service) { service.lastSentRates = null }
        service.sendRatesPayload()
    }

    override fun connectionLost(cause: Throwable?) {
        Log.e("MQTT", "Connection lost: ${cause?.message}")
        service.isConnecting = false
        service.sendMqttConnectionStatus()
    }

    override fun messageArrived(topicName: String?, message: MqttMessage?) {
        // Activity is stamped before the null-topic check, so an ignored message still counts as
        // traffic.
        service.lastMqttActivityTime = System.currentTimeMillis()
        val topic = topicName ?: return
        val payload = message?.toString()?.trim() ?: ""
        Log.d("MQTT", "Message arrived. Topic: $topic, Payload: '$payload', Mode: ${service.operationMode}, DeviceID: ${service.currentDeviceId}")

        // Handle flavor-specific messages first
        if (service.flavorConfig?.mqttHandler?.handleMessage(topic, payload, service, service.currentDeviceId) == true) {
            return // Message was handled by flavor, stop processing
        }

        // Topics handled by the shared client
        if (topic == "coins/status") {
            val statusIntent = Intent("com.example.jds_client.COIN_STATUS_RECEIVED").apply {
                putExtra("status", payload)
                // setPackage restricts delivery to receivers inside this app's own package.
                setPackage(service.packageName)
            }
            service.sendBroadcast(statusIntent)
        } else if (topic.startsWith("time/")) {
            // A non-numeric payload such as "abc" gives null, and that is sent as 0. The full
            // topic is attached so receivers can tell which time/ subtopic it came from.
            val accountTime = payload.toIntOrNull()
            val timeIntent = Intent("com.example.jds_client.ACCOUNT_TIME_RECEIVED").apply {
                putExtra("time", accountTime ?: 0)
                putExtra("topic", topic)
                setPackage(service.packageName)
            }
            service.sendBroadcast(timeIntent)
        }
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) {}
}
