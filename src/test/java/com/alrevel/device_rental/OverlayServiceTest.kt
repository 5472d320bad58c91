/*
 * Tests OverlayService under Robolectric by starting it with a "mode" extra and checking the one
 * window it adds, the Compose UI inside that window, and the ways the service ends. Every test
 * starts the service through start, which records the controller so that destroyServices can tear
 * it down afterwards. windows reads the views the shadow window manager holds, and find searches
 * those view trees. Settings are written to SecurePreferences before the service starts, so the
 * overlay reads them when it builds its content. Leaving for admin mode is checked through the
 * recorded broadcast, the started activity and the self-stop flag.
 */
package com.alrevel.device_rental

import android.app.Application
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    /**
     * The empty rule owns no activity, so its finders reach the Compose content that the service
     * places in its overlay window.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Holds every controller a test starts, including the several that one stopsOn test creates,
     * so none keeps running into the next test.
     */
    private val services = mutableListOf<ServiceController<OverlayService>>()

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1; the replacement test
     * later sends a second command with start id 2.
     */
    private fun start(mode: String): ServiceController<OverlayService> =
        Robolectric.buildService(OverlayService::class.java, Intent().putExtra("mode", mode)).create().startCommand(0, 1)
            .also { services += it }

    @After
    fun destroyServices() = services.forEach { it.destroy() }

    /**
     * Holds the views added through WindowManager.addView and not removed, so callers use single()
     * to fail on a missing or extra window.
     */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * Searches depth first and checks the view itself before its children in child order,
     * returning the first match or null.
     */
    private fun <T : View> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    @Test
    fun timeUpShowsLockIconOverVideoWallpaper() {
        start("TIME_UP")
        compose.onNodeWithContentDescription("Admin Settings").assertExists()
        val window = windows().single()
        val params = window.layoutParams as WindowManager.LayoutParams
        // TIME_UP dims what lies behind the overlay, while the image wallpaper test expects 0
        // here.
        assertEquals(0.6f, params.dimAmount)
        assertEquals(app.resources.displayMetrics.widthPixels, params.width)
        // With no wallpaper stored, the overlay plays the bundled raw video through a PlayerView.
        val player = window.find(PlayerView::class.java)!!.player!!
        assertEquals("android.resource://${app.packageName}/${R.raw.insert_coin_v}",
            player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun imageWallpaperAndInsertCoinWithoutDim() {
        // Written before start so the overlay takes it up; the image type means the tree holds no
        // PlayerView.
        SecurePreferences.get(app).edit()
            .putString("insert_coin_vertical_uri", "file:///sdcard/wallpaper.png")
            .putString("insert_coin_vertical_type", "image")
            .apply()
        start("INSERT_COIN")
        compose.onNodeWithContentDescription("Admin Settings").assertExists()
        val window = windows().single()
        assertEquals(0f, (window.layoutParams as WindowManager.LayoutParams).dimAmount)
        assertNull(window.find(PlayerView::class.java))
    }

    private fun enter(field: String, value: String, button: String) {
        // Clearing first makes a second call replace the earlier entry rather than append to it.
        compose.onNodeWithText(field).performTextClearance()
        compose.onNodeWithText(field).performTextInput(value)
        compose.onNodeWithText(button).performClick()
    }

    private fun assertAdminModeEntered(service: ServiceController<OverlayService>) {
        // single() fails if the admin broadcast was sent zero times or more than once, and it must
        // be aimed at this package.
        val broadcast = shadowOf(app).broadcastIntents.single { it.action == "com.example.jds_client.ENTER_ADMIN_MODE" }
        assertEquals(app.packageName, broadcast.`package`)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The service stops itself after it hands control to MainActivity.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun adminLoginChecksThePasswordFromSettings() {
        SecurePreferences.get(app).edit().putString("admin_password", "4321").apply()
        val service = start("TIME_UP")
        compose.onNodeWithContentDescription("Admin Settings").performClick()
        // Cancel closes the dialog without sending anything.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Admin Login").assertDoesNotExist()

        compose.onNodeWithContentDescription("Admin Settings").performClick()
        enter("Password", "1234", "Login")
        // A wrong password only shows a toast, so the dialog stays open and nothing is broadcast.
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Admin Login").assertExists()
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())

        enter("Password", "4321", "Login")
        assertAdminModeEntered(service)
    }

    @Test
    fun recoveryTakesTheDeviceId() {
        // Robolectric lets the test set ANDROID_ID, and recovery compares the entered ID against
        // it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-42")
        val service = start("TIME_UP")
        compose.onNodeWithContentDescription("Admin Settings").performClick()
        compose.onNodeWithText("Forgot Password?").performClick()
        enter("Device ID", "device-41", "Verify")
        assertEquals("Invalid Device ID", ShadowToast.getTextOfLatestToast())
        // nextStartedActivity takes the activity off the queue, so null here means the wrong ID
        // started nothing.
        assertNull(shadowOf(app).nextStartedActivity)

        enter("Device ID", "device-42", "Verify")
        assertAdminModeEntered(service)
    }

    @Test
    fun networkLockUnlocksWithTheDefaultPassword() {
        // No admin_password is stored, so only the built-in default password unlocks and any other
        // value is rejected.
        val service = start("NETWORK_LOCKED")
        compose.onNodeWithText("Network Lockdown").assertExists()
        assertEquals(0.6f, (windows().single().layoutParams as WindowManager.LayoutParams).dimAmount)
        enter("Admin Password", "0000", "Unlock Device")
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast())

        enter("Admin Password", "1234", "Unlock Device")
        assertAdminModeEntered(service)
    }

    /**
     * Sends the action only to this package, then idles the main looper so the service's receiver
     * runs before the stop flag is read.
     */
    private fun stopsOn(mode: String, action: String, extras: Intent.() -> Unit = {}): Boolean {
        val service = start(mode)
        app.sendBroadcast(Intent(action).setPackage(app.packageName).apply(extras))
        shadowOf(app.mainLooper).idle()
        return shadowOf(service.get()).isStoppedBySelf
    }

    @Test
    fun overlayLeavesOnlyOnItsOwnBroadcasts() {
        val tick = "com.example.jds_client.TIME_TICK"
        // A positive time_left ends TIME_UP, but zero leaves it on screen.
        assertTrue(stopsOn("TIME_UP", tick) { putExtra("time_left", 60) })
        assertTrue(!stopsOn("TIME_UP", tick) { putExtra("time_left", 0) })
        assertTrue(stopsOn("INSERT_COIN", "com.example.jds_client.SET_TIME") { putExtra("time", 60) })
        // Network lock ignores timer ticks.
        assertTrue(!stopsOn("NETWORK_LOCKED", tick) { putExtra("time_left", 60) })

        val prefs = SecurePreferences.get(app)
        // While an external timer is enabled but not active, a tick does not close the overlay.
        prefs.edit().putBoolean("external_timer_enabled", true).putBoolean("external_timer_active", false).apply()
        assertTrue(!stopsOn("TIME_UP", tick) { putExtra("time_left", 60) })
        // clear() drops the external timer flags so that only the insert coin flag is tested.
        prefs.edit().clear().putBoolean("is_insert_coin_active", true).apply()
        assertTrue(!stopsOn("TIME_UP", tick) { putExtra("time_left", 60) })

        // Each hide action closes only the mode it names.
        assertTrue(stopsOn("TIME_UP", "com.example.jds_client.HIDE_TIME_UP_OVERLAY"))
        assertTrue(!stopsOn("INSERT_COIN", "com.example.jds_client.HIDE_TIME_UP_OVERLAY"))
        assertTrue(stopsOn("NETWORK_LOCKED", "com.example.jds_client.HIDE_NETWORK_LOCKED_OVERLAY"))
        assertTrue(!stopsOn("TIME_UP", "com.example.jds_client.HIDE_NETWORK_LOCKED_OVERLAY"))
        assertTrue(stopsOn("INSERT_COIN", "com.example.jds_client.DISMISS_INSERT_COIN"))
        assertTrue(!stopsOn("NETWORK_LOCKED", "com.example.jds_client.DISMISS_INSERT_COIN"))
    }

    @Test
    fun newModeReplacesTheWindowAndRotationResizesIt() {
        val service = start("TIME_UP")
        val first = windows().single()
        // Sends a new command to the same service instance; single() then shows that the old
        // window was removed and not kept beside the new one.
        service.withIntent(Intent().putExtra("mode", "NETWORK_LOCKED")).startCommand(0, 2)
        val second = windows().single()
        assertTrue(first !== second)
        compose.onNodeWithText("Network Lockdown").assertExists()

        // The service learns of the rotation only through the explicit onConfigurationChanged
        // call, after which the existing window's params are wider than they are tall.
        RuntimeEnvironment.setQualifiers("+land")
        service.get().onConfigurationChanged(app.resources.configuration)
        val params = second.layoutParams as WindowManager.LayoutParams
        assertTrue(params.width > params.height)
    }
}
