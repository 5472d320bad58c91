/*
 * Started service that holds two Paho async clients: one for the coin-slot board and one for the
 * charge board. Both are created and connected on the first start that finds an address, and their
 * callbacks are given the service itself. updateSubscriptions and sendRatesPayload skip a client
 * that is absent or not connected. sendMqttConnectionStatus reports a missing client as not
 * connected.
 */
package com.alrevel.device_rental

import android.app.Service
import android.content.Intent
import android.os.IBinder
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * Keeps the MQTT clients of the coin-slot ESP (esp_ip_address) and of the charge ESP
 * (esp_ip_charge); DeviceMqttCallback and ChargeMqttCallback handle their events.
 */
class MqttService : Service() {
    @Volatile var lastMqttActivityTime = 0L
    @Volatile var lastChargeMqttActivityTime = 0L
    /**
     * Set true just before each connect call, and reported as it stands by
     * sendMqttConnectionStatus.
     */
    @Volatile var isConnecting = false
    @Volatile var isChargeConnecting = false
    /**
     * JSON of the rates last published. sendRatesPayload publishes only when the new payload
     * differs, so resetting this to null makes the next call publish.
     */
    var lastSentRates: String? = null
    var operationMode = ""
    var currentDeviceId = ""
    var flavorConfig: FlavorConfig? = null

    private var mqttClient: MqttAsyncClient? = null
    private var chargeClient: MqttAsyncClient? = null
    private var chargeDeviceId = ""
    /**
     * Both clients share this one options object; automatic reconnect lets Paho reconnect on its
     * own after a dropped link.
     */
    private val connectOptions = MqttConnectOptions().apply { isAutomaticReconnect = true }

    override fun onCreate() {
        super.onCreate()
        flavorConfig = FlavorConfig(BasicMqttHandler())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Later starts do nothing once a client exists. If neither address is set, both clients
        // stay null, and each later start reads the settings again.
        if (mqttClient == null && chargeClient == null) {
            val prefs = SecurePreferences.get(this)
            currentDeviceId = prefs.getString("mqtt_device_id", "") ?: ""
            operationMode = prefs.getString("operation_mode", "") ?: ""
            chargeDeviceId = prefs.getString("charge_mqtt_device_id", "") ?: ""
            val deviceAddress = prefs.getString("esp_ip_address", "") ?: ""
            val chargeAddress = prefs.getString("esp_ip_charge", "") ?: ""
            // Both clients are set before either connects, as the callbacks read them.
            if (deviceAddress.isNotEmpty()) mqttClient = createClient(deviceAddress, DeviceMqttCallback(this))
            if (chargeAddress.isNotEmpty()) chargeClient = createClient(chargeAddress, ChargeMqttCallback(this))
            mqttClient?.let {
                isConnecting = true
                // connect is asynchronous and returns at once; the outcome reaches the callback.
                it.connect(connectOptions)
            }
            chargeClient?.let {
                isChargeConnecting = true
                it.connect(connectOptions)
            }
        }
        // START_STICKY asks Android to recreate the service after it is killed. The new instance
        // then builds its clients again.
        return START_STICKY
    }

    /**
     * The address is used as the host, on MQTT port 1883. Each client gets a fresh random client
     * id and keeps in-flight messages in memory only.
     */
    private fun createClient(address: String, callback: MqttCallbackExtended) =
        MqttAsyncClient("tcp://$address:1883", MqttAsyncClient.generateClientId(), MemoryPersistence())
            .apply { setCallback(callback) }

    fun sendMqttConnectionStatus() {
        val statusIntent = Intent("com.example.jds_client.MQTT_CONNECTION_STATUS").apply {
            putExtra("connected", mqttClient?.isConnected == true)
            putExtra("connecting", isConnecting)
            putExtra("charge_connected", chargeClient?.isConnected == true)
            putExtra("charge_connecting", isChargeConnecting)
            setPackage(packageName)
        }
        sendBroadcast(statusIntent)
    }

    fun updateSubscriptions() {
        // Subscribes to both coin topics at QoS 1. time/# matches every subtopic, such as
        // time/user1.
        mqttClient?.takeIf { it.isConnected }?.subscribe(arrayOf("coins/status", "time/#"), intArrayOf(1, 1))
        // The charge client listens only to its own board's id, for example charge/ch1/status.
        chargeClient?.takeIf { it.isConnected }?.subscribe("charge/$chargeDeviceId/status", 1)
    }

    /** Publishes the coin rates (minutes) to rates/<device id> when they differ from the last sent. */
    fun sendRatesPayload() {
        val client = mqttClient?.takeIf { it.isConnected } ?: return
        val prefs = SecurePreferences.get(this)
        val payload = JSONObject().apply {
            for (key in listOf("rate_1_coin", "rate_5_coins", "rate_10_coins", "rate_20_coins")) {
                // Rates that are not set are sent as 0.
                put(key, prefs.getInt(key, 0))
            }
        }.toString()
        // The check and the store happen under one lock, so two threads with the same payload
        // can't both publish it.
        synchronized(this) {
            if (payload == lastSentRates) return
            lastSentRates = payload
        }
        client.publish("rates/$currentDeviceId", MqttMessage(payload.toByteArray()))
    }

    override fun onDestroy() {
        super.onDestroy()
        for (client in listOfNotNull(mqttClient, chargeClient)) {
            // Each disconnect is wrapped, so a failure on one client still lets the other be
            // disconnected.
            runCatching { client.disconnect() }
        }
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
