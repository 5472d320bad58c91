/*
 * The steps run in a fixed order. Settings are committed before MainActivity is built, so
 * MqttService reads them on its first start. Robolectric only records startService calls, so the
 * recorded starts are run by hand afterwards. The timed loop then drains the main looper and
 * reports new output on each pass, and the window images are taken at the end.
 */
package com.alrevel.device_rental

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import androidx.media3.ui.PlayerView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Starts the app under Robolectric, its host here (see the README); not part of the test run.
 * It does Android's part: writes the -D settings, launches MainActivity, starts the services it
 * asks for and OverlayService with -Dmode, runs the main looper for -Dseconds, then writes a PNG
 * of each window under target/ and prints the broadcasts and toasts that the app sent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun run() {
        val prefs = SecurePreferences.get(app).edit()
        for (key in listOf("esp_ip_address", "esp_ip_charge", "mqtt_device_id", "charge_mqtt_device_id",
                "operation_mode", "admin_password", "wallpaper_uri", "wallpaper_type",
                "insert_coin_vertical_uri", "insert_coin_vertical_type", "insert_coin_horizontal_uri",
                "insert_coin_horizontal_type")) {
            // A property that is not given leaves its key unset, so the app's own defaults apply.
            System.getProperty(key)?.let { prefs.putString(key, it) }
        }
        for (key in listOf("rate_1_coin", "rate_5_coins", "rate_10_coins", "rate_20_coins")) {
            // Example: -Drate_1_coin=5 stores 5. A value that isn't a whole number throws and ends
            // the run.
            System.getProperty(key)?.let { prefs.putInt(key, it.toInt()) }
        }
        for (key in listOf("external_timer_enabled", "external_timer_active", "is_insert_coin_active")) {
            // toBoolean yields true only for "true", in any letter case; every other value stores
            // false.
            System.getProperty(key)?.let { prefs.putBoolean(key, it.toBoolean()) }
        }
        // commit writes synchronously, so the values are in place before the activity and service
        // start.
        prefs.commit()
        // Android gives every device an id; Robolectric leaves it unset.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, System.getProperty("android_id", "robolectric-device"))

        // The manifest's providers start with the app on Android; Robolectric leaves them to the host.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        while (true) {
            // Each recorded start is removed from the queue as it is read, and every one is run as
            // MqttService.
            val intent = shadowOf(app).nextStartedService ?: break
            Robolectric.buildService(MqttService::class.java, intent).create().startCommand(0, 1)
        }
        System.getProperty("mode")?.let {
            // The mode value reaches OverlayService as the intent extra "mode".
            Robolectric.buildService(OverlayService::class.java, Intent().putExtra("mode", it)).create().startCommand(0, 1)
        }
        // What a person does on MainActivity: types a licence key and taps Activate.
        System.getProperty("license_key")?.let {
            // ViewModelProvider(activity) returns the view model the activity already holds, so
            // its result feeds the screen.
            ViewModelProvider(activity)[MainViewModel::class.java]
                .verifyLicense(it, Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID))
        }

        var printed = 0
        var toasts = 0
        // The default is 5 seconds; -Dseconds=10 runs the loop for 10000 ms of wall-clock time.
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("seconds") ?: "5").toLong()
        while (System.currentTimeMillis() < end) {
            // Runs the main-thread work queued since the last pass, such as broadcast deliveries
            // and posted results.
            ShadowLooper.idleMainLooper()
            // Copied under the list's lock, since other threads may add broadcasts while it is
            // being read.
            val sent = synchronized(shadowOf(app).broadcastIntents) { shadowOf(app).broadcastIntents.toList() }
            // printed is the count already shown, so only broadcasts sent since the last pass are
            // printed.
            for (intent in sent.drop(printed)) println("broadcast ${intent.action} ${intent.extras}")
            printed = sent.size
            // Only the latest toast is printed, even when several appeared within one pass.
            if (ShadowToast.shownToastCount() > toasts) println("toast ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            Thread.sleep(50)
        }

        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        // Prints one line per window: its PNG path, followed by the URI of any player inside it.
        windows.forEachIndexed { i, view -> println("window ${write(view, "window-$i.png")}${video(view)}") }
    }

    /** A video wallpaper plays onto a surface that Robolectric doesn't draw: its clip is named instead. */
    private fun video(view: View): String = when (view) {
        is PlayerView -> " plays ${view.player?.currentMediaItem?.localConfiguration?.uri}"
        is ViewGroup -> (0 until view.childCount).joinToString("") { video(view.getChildAt(it)) }
        else -> ""
    }

    private fun write(view: View, name: String): File {
        // A view with no size yet gets a 1×1 bitmap, since createBitmap rejects a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and target must already exist for the
        // write to succeed.
        val file = File("target", name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
