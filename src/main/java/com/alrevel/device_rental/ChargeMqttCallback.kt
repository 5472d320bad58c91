/*
 * Handles callbacks from the charge MQTT client for MqttService. Connect and loss events clear the
 * service's charge connecting flag and push a status update, and a completed connect also
 * refreshes subscriptions. Every incoming message is handed to the flavor's handler together with
 * the stored charge device id.
 */
package com.alrevel.device_rental

import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttMessage

class ChargeMqttCallback(private val service: MqttService) : MqttCallbackExtended {
    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
        Log.d("MQTT", "Charge client Connect complete.")
        service.lastChargeMqttActivityTime = System.currentTimeMillis()
        service.isChargeConnecting = false
        service.sendMqttConnectionStatus()
        service.updateSubscriptions()
    }

    override fun connectionLost(cause: Throwable?) {
        Log.e("MQTT", "Charge client Connection lost: ${cause?.message}")
        service.isChargeConnecting = false
        service.sendMqttConnectionStatus()
    }

    override fun messageArrived(topicName: String?, message: MqttMessage?) {
        // The activity time is stamped before the null-topic check, so even a message that is
        // dropped counts as charge traffic.
        service.lastChargeMqttActivityTime = System.currentTimeMillis()
        val topic = topicName ?: return
        val payload = message?.toString()?.trim() ?: ""
        Log.d("MQTT", "Charge Message arrived. Topic: $topic, Payload: '$payload'")

        val deviceId =
            SecurePreferences.get(service).getString("charge_mqtt_device_id", "") ?: ""
        service.flavorConfig?.mqttHandler?.handleMessage(topic, payload, service, deviceId)
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) {}
}
