/*
 * Robolectric tests of MqttService against a Moquette broker. Both board addresses are the
 * loopback host, so the coin and charge clients reach the same broker on port 1883, the port
 * createClient always uses. The esp client subscribes to rates/# and queues each message as "topic
 * payload". awaitBroadcast polls the app's recorded broadcasts for a match.
 */
package com.alrevel.device_rental

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import io.moquette.broker.Server
import java.util.Properties
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** A real broker on this machine; a plain Paho client stands in for the ESP boards. */
@RunWith(RobolectricTestRunner::class)
class MqttServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val broker = Server()
    private val esp = MqttClient("tcp://127.0.0.1:1883", "esp", MemoryPersistence())
    private val rates = LinkedBlockingQueue<String>()
    private lateinit var service: ServiceController<MqttService>

    @Before
    fun start() {
        broker.startServer(Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", "1883")
            setProperty("websocket_port", "disabled")
            // Persistence is off, so each test starts with an empty broker.
            setProperty("persistence_enabled", "false")
        })
        esp.connect()
        esp.subscribe("rates/#") { topic, message -> rates.put("$topic $message") }
        // Only two rates are set; the others fall back to 0 in the payload.
        SecurePreferences.get(app).edit()
            .putString("esp_ip_address", "127.0.0.1")
            .putString("esp_ip_charge", "127.0.0.1")
            .putString("mqtt_device_id", "dev1")
            .putString("charge_mqtt_device_id", "ch1")
            .putInt("rate_1_coin", 5)
            .putInt("rate_5_coins", 30)
            .apply()
        // create and startCommand run onCreate and onStartCommand directly, which starts both
        // connects.
        service = Robolectric.buildService(MqttService::class.java).create().startCommand(0, 1)
    }

    @After
    fun stop() {
        // The service is destroyed first, so its clients disconnect before the broker stops.
        service.destroy()
        esp.disconnect()
        broker.stopServer()
    }

    /**
     * after skips broadcasts sent before that index. The loop polls every 20 ms for up to 10
     * seconds, then fails.
     */
    private fun awaitBroadcast(action: String, after: Int = 0, match: (Intent) -> Boolean = { true }): Intent {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            synchronized(shadowOf(app).broadcastIntents) {
                // Read under the list's lock, since other threads add broadcasts while the test
                // polls.
                shadowOf(app).broadcastIntents.drop(after).firstOrNull { it.action == action && match(it) }
            }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no broadcast $action")
    }

    /**
     * QoS 1 and not retained, so only clients that are already subscribed receive it.
     */
    private fun publish(topic: String, payload: String) = esp.publish(topic, payload.toByteArray(), 1, false)

    @Test
    fun connectsSubscribesAndSendsRatesOncePerConnection() {
        awaitBroadcast("com.example.jds_client.MQTT_CONNECTION_STATUS") { it.getBooleanExtra("connected", false) }
        val expected = "rates/dev1 " + JSONObject("""{"rate_1_coin":5,"rate_5_coins":30,"rate_10_coins":0,"rate_20_coins":0}""")
        // The rates arrive without the test asking, so connecting alone publishes them.
        assertEquals(expected, rates.poll(10, TimeUnit.SECONDS))

        service.get().sendRatesPayload()
        // A second call with unchanged rates publishes nothing within half a second.
        assertNull(rates.poll(500, TimeUnit.MILLISECONDS))

        // Only broadcasts after this index count as the disconnect status.
        val sent = shadowOf(app).broadcastIntents.size
        // Drops both service clients, leaving only the test's esp client connected.
        broker.listConnectedClients().map { it.clientID }.filter { it != "esp" }.forEach { broker.disconnectClient(it) }
        awaitBroadcast("com.example.jds_client.MQTT_CONNECTION_STATUS", sent) { !it.getBooleanExtra("connected", true) }
        // After the automatic reconnect the same payload is published again, so the memory of the
        // last payload sent does not carry over to a new connection.
        assertEquals(expected, rates.poll(15, TimeUnit.SECONDS))
    }

    @Test
    fun messagesBecomeBroadcasts() {
        // Waits for the first rates message, which shows the coin client is up.
        rates.poll(10, TimeUnit.SECONDS)
        awaitBroadcast("com.example.jds_client.MQTT_CONNECTION_STATUS") { it.getBooleanExtra("charge_connected", false) }
        Thread.sleep(500) // the charge client subscribes right after its status broadcast
        publish("coins/status", "busy")
        publish("time/user1", "90")
        // A non-numeric time arrives as 0, as the user2 check below shows.
        publish("time/user2", "abc")
        // Uses the charge board's id ch1, the only charge topic subscribed.
        publish("charge/ch1/status", "charging")
        assertEquals("busy", awaitBroadcast("com.example.jds_client.COIN_STATUS_RECEIVED").getStringExtra("status"))
        assertEquals(90, awaitBroadcast("com.example.jds_client.ACCOUNT_TIME_RECEIVED") { it.getStringExtra("topic") == "time/user1" }.getIntExtra("time", -1))
        assertEquals(0, awaitBroadcast("com.example.jds_client.ACCOUNT_TIME_RECEIVED") { it.getStringExtra("topic") == "time/user2" }.getIntExtra("time", -1))
        assertEquals("charging", awaitBroadcast("com.example.jds_client.CHARGE_STATUS_RECEIVED").getStringExtra("status"))
    }
}
