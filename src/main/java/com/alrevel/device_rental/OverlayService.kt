/*
 * Runs a full-screen system overlay window that blocks the device in one of three modes, TIME_UP,
 * INSERT_COIN or NETWORK_LOCKED, picked from the "mode" extra of each start intent. The service
 * acts as its own lifecycle, saved-state, view-model-store and back-dispatcher owner, so a
 * ComposeView can live in a WindowManager window without an activity. The order is fixed: onCreate
 * registers a broadcast receiver and records the display size. Each onStartCommand adds or
 * rebuilds the window and drives the lifecycle to RESUMED, and onDestroy removes the window and
 * ends the lifecycle. Broadcasts about remaining time or hide requests stop the service, and
 * stopping it is what removes the overlay. Inside the overlay, a correct password or device ID
 * sends an admin-mode broadcast and opens MainActivity. Screen size and orientation are held in
 * Compose state, so a rotation recomposes the content at the new size.
 */
package com.alrevel.device_rental

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.alrevel.device_rental.ui.theme.JDSCLientTheme

/**
 * Implementing these owner interfaces is what lets the setViewTree*Owner calls in showOverlay give
 * the ComposeView the owners Compose looks up when it is hosted outside an activity.
 */
class OverlayService : Service(), LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner, androidx.activity.OnBackPressedDispatcherOwner {
    /**
     * Assigned in onCreate, so every method that touches it assumes onCreate has already run.
     */
    private lateinit var windowManager: WindowManager
    /**
     * Null means no overlay window exists. showOverlay assigns it and removeOverlay sets it back
     * to null.
     */
    private var composeView: ComposeView? = null

    /**
     * Driven by hand, because a Service has no lifecycle of its own. onCreate sends ON_CREATE,
     * every onStartCommand sends ON_START and ON_RESUME, and onDestroy sends ON_PAUSE, ON_STOP and
     * ON_DESTROY.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    /**
     * onCreate restores this controller with no saved state before ON_CREATE is sent, while the
     * lifecycle is still INITIALIZED.
     */
    private val savedStateRegistryController = SavedStateRegistryController.create(this)
    private val store = ViewModelStore()
    /**
     * Exposed to the composition through LocalOnBackPressedDispatcherOwner. Its fallback is null,
     * so a back press dispatched to it with no enabled callbacks does nothing.
     */
    private val dispatcher = androidx.activity.OnBackPressedDispatcher(null)
    /**
     * Starts as ORIENTATION_UNDEFINED, which makes InsertCoinScreen fall back to
     * LocalConfiguration until onCreate or onConfigurationChanged stores a real value.
     */
    private val orientationState = mutableIntStateOf(Configuration.ORIENTATION_UNDEFINED)
    /**
     * Full real display size in pixels, including system bars, read with getRealMetrics. Because
     * these are Compose state, composables that read them recompose when onConfigurationChanged or
     * showOverlay writes new values.
     */
    private val screenWidthPx = mutableIntStateOf(0)
    private val screenHeightPx = mutableIntStateOf(0)

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateRegistryController.savedStateRegistry
    override val viewModelStore: ViewModelStore get() = store
    override val onBackPressedDispatcher: androidx.activity.OnBackPressedDispatcher get() = dispatcher

    /**
     * Held on the service rather than inside a composable, so the dialog flags outlive
     * recomposition. Lambdas inside InsertCoinScreen set them.
     */
    private val showAdminDialog = mutableStateOf(false)
    private val showRecoveryDialog = mutableStateOf(false)
    /**
     * Set only in onStartCommand. The receiver, updateWindowFlags and the content block in
     * showOverlay read it. It is a plain var rather than state, so changing it does not recompose
     * an existing overlay.
     */
    private var currentMode = "TIME_UP"

    /**
     * Every branch ends, if at all, in stopSelf. onDestroy then unregisters this receiver and
     * removes the window, so no branch touches the view directly.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: android.content.Context?,
            intent: Intent?,
        ) {
            if (intent == null) return
            val action = intent.action
            Log.d("OverlayService", "Status broadcast received: $action")
            when (action) {
                "com.example.jds_client.TIME_TICK" -> {
                    // A missing extra reads as 0, which counts as no time left and keeps the
                    // device locked.
                    val timeLeft = intent.getIntExtra("time_left", 0)
                    val prefs = SecurePreferences.get(this@OverlayService)
                    val isExtEnabled = prefs.getBoolean("external_timer_enabled", false)
                    // Defaults to true, so an external timer that is enabled but has never stored
                    // an active flag does not hold the lock by itself.
                    val isExtActive = prefs.getBoolean("external_timer_active", true)
                    val isBasicInsertCoinActive = prefs.getBoolean("is_insert_coin_active", false)
                    // The device is unlocked only when three things hold: the external timer is
                    // disabled or active, the basic insert-coin flag is off, and time remains.
                    // Example: ext enabled, not active, 300 s left gives (false || false) = false,
                    // so shouldBeLocked is true and the overlay stays. Ext disabled, no
                    // insert-coin, 120 s left gives shouldBeLocked false, so the service stops.
                    val shouldBeLocked = !(((!isExtEnabled) || isExtActive) && !isBasicInsertCoinActive && timeLeft > 0)

                    // NETWORK_LOCKED is never dismissed by time updates. Only its own hide
                    // broadcast or a successful unlock ends it.
                    if (!shouldBeLocked && (currentMode == "TIME_UP" || currentMode == "INSERT_COIN")) {
                        stopSelf()
                    }
                }
                "com.example.jds_client.SET_TIME" -> {
                    // SET_TIME carries its value under "time" rather than "time_left", then
                    // applies the same lock rule as TIME_TICK.
                    val timeLeft = intent.getIntExtra("time", 0)
                    val prefs = SecurePreferences.get(this@OverlayService)
                    val isExtEnabled = prefs.getBoolean("external_timer_enabled", false)
                    val isExtActive = prefs.getBoolean("external_timer_active", true)
                    val isBasicInsertCoinActive = prefs.getBoolean("is_insert_coin_active", false)
                    val shouldBeLocked = !(((!isExtEnabled) || isExtActive) && !isBasicInsertCoinActive && timeLeft > 0)

                    if (!shouldBeLocked && (currentMode == "TIME_UP" || currentMode == "INSERT_COIN")) {
                        stopSelf()
                    }
                }
                "com.example.jds_client.HIDE_TIME_UP_OVERLAY" -> {
                    // Each hide action is honoured only in its own mode, so a request aimed at one
                    // screen cannot dismiss a different one.
                    if (currentMode == "TIME_UP") {
                        stopSelf()
                    }
                }
                "com.example.jds_client.HIDE_NETWORK_LOCKED_OVERLAY" -> {
                    if (currentMode == "NETWORK_LOCKED") {
                        stopSelf()
                    }
                }
                "com.example.jds_client.DISMISS_INSERT_COIN" -> {
                    if (currentMode == "INSERT_COIN") {
                        stopSelf()
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("OverlayService", "onCreate called")
        // Must run before ON_CREATE, while the lifecycle is still INITIALIZED. null means there is
        // no prior state to restore.
        savedStateRegistryController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        // getRealMetrics returns the whole display, including system bar areas, which matches the
        // full-screen window built in showOverlay.
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        screenWidthPx.intValue = displayMetrics.widthPixels
        screenHeightPx.intValue = displayMetrics.heightPixels
        // Seeds the orientation state so the first composition does not have to rely on the
        // UNDEFINED fallback.
        orientationState.intValue = resources.configuration.orientation

        val filter =
            IntentFilter().apply {
                addAction("com.example.jds_client.TIME_TICK")
                addAction("com.example.jds_client.SET_TIME")
                addAction("com.example.jds_client.HIDE_TIME_UP_OVERLAY")
                addAction("com.example.jds_client.HIDE_NETWORK_LOCKED_OVERLAY")
                addAction("com.example.jds_client.DISMISS_INSERT_COIN")
            }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Only this app's own
        // broadcasts with these actions reach the receiver.
        ContextCompat.registerReceiver(this, statusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A null intent, as when the system restarts a START_STICKY service, or a missing extra,
        // falls back to TIME_UP.
        val mode = intent?.getStringExtra("mode") ?: "TIME_UP"
        Log.i("OverlayService", "onStartCommand with mode: $mode")

        // The content block in setContent reads currentMode only at composition, so switching
        // modes needs a fresh ComposeView. Removing the old one here forces the branch below to
        // rebuild it.
        if (composeView != null && currentMode != mode) {
            Log.i("OverlayService", "Mode changed from $currentMode to $mode, removing old overlay")
            removeOverlay()
        }

        currentMode = mode

        // This also covers a view that still exists but was detached from the window manager. That
        // stale view is removed, then a new one is built.
        if (composeView == null || !composeView!!.isAttachedToWindow) {
            Log.i("OverlayService", "ComposeView is null or not attached, showing overlay")
            if (composeView != null) removeOverlay()
            showOverlay()
        } else {
            // Same mode and still attached: only the dim flags are refreshed, and the existing
            // composition keeps its state.
            updateWindowFlags()
        }

        // Sent on every start. LifecycleRegistry ignores a move to the state it is already in, so
        // repeated starts leave it at RESUMED.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent, which is handled above.
        return START_STICKY
    }

    /**
     * Changes the attached window's own LayoutParams in place, then pushes them with
     * updateViewLayout. Failures such as a detached view are logged, not thrown.
     */
    private fun updateWindowFlags() {
        val view = composeView ?: return
        try {
            // The view's layoutParams are the WindowManager.LayoutParams given to addView in
            // showOverlay, which makes this cast hold while the view is attached.
            val layoutParams = view.layoutParams as WindowManager.LayoutParams
            // Dim behind the overlay only in the TIME_UP and NETWORK_LOCKED modes
            if (currentMode == "TIME_UP" || currentMode == "NETWORK_LOCKED") {
                layoutParams.dimAmount = 0.6f
                layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            } else {
                layoutParams.dimAmount = 0f
                // ANDing with the inverted bit clears FLAG_DIM_BEHIND and leaves every other
                // window flag untouched.
                layoutParams.flags = layoutParams.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
            }
            windowManager.updateViewLayout(view, layoutParams)
        } catch (e: Exception) {
            Log.e("OverlayService", "Failed to update flags", e)
        }
    }

    /**
     * Services receive configuration changes directly. The orientation is stored even with no
     * overlay, and the window is resized only if one exists.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        orientationState.intValue = newConfig.orientation
        // With no overlay, only the orientation is recorded here. Sizes are read again by the next
        // showOverlay.
        val view = composeView ?: return
        try {
            val layoutParams = view.layoutParams as WindowManager.LayoutParams
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
            // Example: a 1080x2400 portrait display becomes 2400x1080 after rotating. Writing the
            // state recomposes the requiredSize boxes, and the window itself is resized below.
            screenWidthPx.intValue = displayMetrics.widthPixels
            screenHeightPx.intValue = displayMetrics.heightPixels
            // Update window dimensions to reflect actual screen size on rotate
            layoutParams.width = displayMetrics.widthPixels
            layoutParams.height = displayMetrics.heightPixels
            windowManager.updateViewLayout(view, layoutParams)
            Log.d("OverlayService", "Updated overlay dimensions on rotation: ${layoutParams.width}x${layoutParams.height}")
        } catch (e: Exception) {
            Log.e("OverlayService", "Failed to update dimensions on rotation", e)
        }
    }

    /**
     * Used by the unlock and recovery handlers after a successful check.
     */
    internal fun redirectToMainApp() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context. SINGLE_TOP with
            // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new
            // one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
        // Stopping the service runs onDestroy, which removes the overlay. The activity is
        // therefore no longer covered once it opens.
        stopSelf()
    }

    /**
     * Builds the window parameters and a new ComposeView, then adds it. Callers must remove any
     * previous view first, because composeView is overwritten here, and onStartCommand does so
     * before calling this.
     */
    private fun showOverlay() {
        Log.i("OverlayService", "showOverlay() called for mode: $currentMode")

        // TYPE_APPLICATION_OVERLAY is the overlay type from Android O on; older releases use
        // TYPE_PHONE. Either type requires the draw-over-other-apps permission, or addView throws.
        val type =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }

        // Start non-focusable; focus is granted when a dialog needs keyboard input
        @Suppress("DEPRECATION")
        val flags =
            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_DIM_BEHIND

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        screenWidthPx.intValue = displayMetrics.widthPixels
        screenHeightPx.intValue = displayMetrics.heightPixels

        // Sized to exact real pixels rather than MATCH_PARENT, so the window covers the whole
        // display, system bar areas included. onConfigurationChanged keeps these numbers current.
        val params =
            WindowManager.LayoutParams(
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                type,
                flags,
                PixelFormat.TRANSLUCENT,
            )

        // Anchors the window at the top-left corner, so the pixel width and height cover the
        // display from its origin.
        params.gravity = Gravity.TOP or Gravity.START

        // Ensure the overlay fills the entire screen including cutouts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // An empty inset type set means the window is not shrunk to avoid the status or
            // navigation bars.
            params.setFitInsetsTypes(0)
        }

        // Lets the window resize when the keyboard opens. Together with imePadding, this keeps the
        // password dialogs above the keyboard.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

        // Always dim the background when mode is NETWORK_LOCKED or TIME_UP
        params.dimAmount = if (currentMode == "TIME_UP" || currentMode == "NETWORK_LOCKED") 0.6f else 0f
        // SHORT_EDGES allows drawing into the cutout region along the short edges, so no uncovered
        // strip is left beside a notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        composeView =
            ComposeView(this).apply {
                // These three owners must be set before addView attaches the view. Without them,
                // ComposeView cannot find a lifecycle to compose against.
                setViewTreeLifecycleOwner(this@OverlayService)
                setViewTreeSavedStateRegistryOwner(this@OverlayService)
                setViewTreeViewModelStoreOwner(this@OverlayService)
                // Paints black under the translucent window, so no gap shows through before the
                // Compose content draws.
                setBackgroundColor(android.graphics.Color.BLACK)

                // Key listener to consume back key when window has focus
                isFocusableInTouchMode = true
                setOnKeyListener { _, keyCode, _ ->
                    when (keyCode) {
                        android.view.KeyEvent.KEYCODE_BACK -> {
                            // Consume back button so it doesn't propagate to other screens
                            true
                        }
                        else -> false
                    }
                }

                setContent {
                    val density = LocalDensity.current
                    // Converts the pixel state to dp with the current density. Reading the state
                    // here recomposes the box whenever the size changes.
                    val screenWidth = with(density) { screenWidthPx.intValue.toDp() }
                    val screenHeight = with(density) { screenHeightPx.intValue.toDp() }

                    // There is no activity to supply this local, so the service provides itself as
                    // the back-dispatcher owner for composables that look it up.
                    CompositionLocalProvider(
                        LocalOnBackPressedDispatcherOwner provides this@OverlayService,
                    ) {
                        JDSCLientTheme {
                            // Use Box with requiredSize to prevent parent constraints from overriding
                            Box(
                                modifier =
                                    Modifier
                                        .requiredSize(width = screenWidth, height = screenHeight)
                            ) {
                                // An unrecognised mode draws nothing and stops the service once.
                                // Keying the LaunchedEffect on Unit keeps it from repeating on
                                // recomposition.
                                when (currentMode) {
                                    "NETWORK_LOCKED" -> NetworkLockedScreen()
                                    "TIME_UP" -> InsertCoinScreen(true)
                                    "INSERT_COIN" -> InsertCoinScreen(false)
                                    else -> LaunchedEffect(Unit) { stopSelf() }
                                }
                            }
                        }
                    }
                }
            }

        // Attaching the view starts the composition. The window shows at once, still
        // non-focusable.
        windowManager.addView(composeView, params)

        // The view's windowInsetsController exists only once the view is attached, which is why
        // this runs after addView. With swipe behaviour, a swipe shows the bars briefly and they
        // hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            composeView?.windowInsetsController?.let {
                it.hide(android.view.WindowInsets.Type.systemBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Before Android R the legacy systemUiVisibility flags do the same job.
            // IMMERSIVE_STICKY likewise re-hides the bars after a swipe.
            @Suppress("DEPRECATION")
            composeView?.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )
        }
    }

    /**
     * Draws the wallpaper for TIME_UP and INSERT_COIN, plus a faint lock button that opens an
     * admin password dialog. That dialog links to a device-ID recovery dialog. Both dialogs end in
     * the admin-mode broadcast and redirectToMainApp when the check passes.
     */
    @Composable
    fun InsertCoinScreen(isTimeUp: Boolean = false) {
        var adminPassInput by remember { mutableStateOf("") }
        val prefs = SecurePreferences.get(this@OverlayService)
        // Read from SecurePreferences on every composition. A built-in fallback applies when
        // nothing is stored.
        val correctAdminPass = prefs.getString("admin_password", "1234") ?: "1234"

        val configuration = LocalConfiguration.current
        // Prefer the orientation tracked by the service; fall back to the composition's configuration
        val actualOrientation = if (orientationState.intValue != Configuration.ORIENTATION_UNDEFINED) orientationState.intValue else configuration.orientation
        val isLandscape = actualOrientation == Configuration.ORIENTATION_LANDSCAPE

        // Wallpapers can be set per orientation or once in general. Each has its own type string,
        // where "video" selects the player path and anything else the image path.
        val verticalWallpaperUri = prefs.getString("insert_coin_vertical_uri", "") ?: ""
        val horizontalWallpaperUri = prefs.getString("insert_coin_horizontal_uri", "") ?: ""
        val generalWallpaperUri = prefs.getString("wallpaper_uri", "") ?: ""

        val vType = prefs.getString("insert_coin_vertical_type", "image") ?: "image"
        val hType = prefs.getString("insert_coin_horizontal_type", "image") ?: "image"
        val genType = prefs.getString("wallpaper_type", "image") ?: "image"

        // Raw resources bundled in the app, addressed through an android.resource URI so the same
        // loaders can open them like any other URI.
        val defaultVUri = "android.resource://${packageName}/${R.raw.insert_coin_v}"
        val defaultHUri = "android.resource://${packageName}/${R.raw.insert_coin_h}"

        // Resolve priority: Specific > General > Basic Defaults (which are used if URIs are empty)
        val resolvedVUri = verticalWallpaperUri.ifEmpty { generalWallpaperUri.ifEmpty { defaultVUri } }
        val resolvedHUri = horizontalWallpaperUri.ifEmpty { generalWallpaperUri.ifEmpty { defaultHUri } }

        // The type follows whichever URI won. Example: vertical empty, general set with type
        // "image" gives portrait the general URI as an image. Both empty gives the bundled
        // insert_coin_v as a video.
        val resolvedVType = if (verticalWallpaperUri.isNotEmpty()) vType else (if (generalWallpaperUri.isNotEmpty()) genType else "video")
        val resolvedHType = if (horizontalWallpaperUri.isNotEmpty()) hType else (if (generalWallpaperUri.isNotEmpty()) genType else "video")

        val uri = if (isLandscape) resolvedHUri else resolvedVUri
        val type = if (isLandscape) resolvedHType else resolvedVType

        val density = LocalDensity.current
        val screenWidth = with(density) { screenWidthPx.intValue.toDp() }
        val screenHeight = with(density) { screenHeightPx.intValue.toDp() }
        Box(
            modifier =
                Modifier
                    .requiredSize(width = screenWidth, height = screenHeight)
                    .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // Wallpaper (Image or Video)
            if (uri.isNotEmpty()) {
                if (type == "video") {
                    // Both resolved URIs are passed, not just the current one, so both players are
                    // ready and a rotation only crossfades between them.
                    DualVideoWallpaper(isLandscape, resolvedVUri, resolvedHUri)
                } else {
                    // Coil loads the chosen URI. FillBounds stretches it to the exact screen size,
                    // ignoring aspect ratio.
                    coil.compose.AsyncImage(
                        model = uri,
                        contentDescription = null,
                        modifier = Modifier.requiredSize(width = screenWidth, height = screenHeight),
                        contentScale = ContentScale.FillBounds,
                    )
                }
            }

            // The lock button is drawn after the wallpaper, so it sits on top of it.
            IconButton(
                onClick = {
                    updateWindowFocus(true)
                    showAdminDialog.value = true
                },
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp),
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_lock),
                    contentDescription = "Admin Settings",
                    tint = Color.White.copy(alpha = 0.4f),
                    modifier = Modifier.size(24.dp),
                )
            }

            if (showAdminDialog.value) {
                // A local function, so the keyboard Done action and the Login button share one
                // check that captures the current input and stored password.
                fun handleLogin() {
                    if (adminPassInput == correctAdminPass) {
                        // On success the order matters. The dialog closes, the input is cleared
                        // and focus is dropped. Admin mode is then broadcast only to this app's
                        // own package via setPackage, and redirectToMainApp finally stops the
                        // service.
                        showAdminDialog.value = false
                        adminPassInput = ""
                        updateWindowFocus(false)
                        sendBroadcast(
                            Intent(
                                "com.example.jds_client.ENTER_ADMIN_MODE",
                            ).apply {
                                setPackage(packageName)
                            },
                        )
                        redirectToMainApp()
                    } else {
                        // A wrong password only shows a toast. The dialog stays open and the typed
                        // text is kept.
                        Toast.makeText(this@OverlayService, "Incorrect Password", Toast.LENGTH_SHORT).show()
                    }
                }

                // A full-screen scrim. Its empty clickable, with no ripple, swallows taps so they
                // do not reach the wallpaper or the lock button underneath. imePadding lifts the
                // card above the keyboard.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.8f))
                            .imePadding()
                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(
                        modifier =
                            Modifier
                                .padding(horizontal = 32.dp)
                                .widthIn(max = 400.dp),
                        shape = RoundedCornerShape(28.dp),
                        color = MaterialTheme.colorScheme.surface,
                        tonalElevation = 8.dp,
                    ) {
                        Column(modifier = Modifier.padding(24.dp)) {
                            Text(
                                "Admin Login",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleLarge,
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            OutlinedTextField(
                                value = adminPassInput,
                                onValueChange = { adminPassInput = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Password") },
                                visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
                                keyboardOptions =
                                    androidx.compose.foundation.text.KeyboardOptions(
                                        imeAction = androidx.compose.ui.text.input.ImeAction.Done,
                                    ),
                                keyboardActions =
                                    androidx.compose.foundation.text.KeyboardActions(
                                        onDone = { handleLogin() },
                                    ),
                                singleLine = true,
                            )
                            Spacer(modifier = Modifier.height(24.dp))
                            androidx.compose.foundation.layout.Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Cancel clears the input and makes the window non-focusable
                                // again.
                                TextButton(
                                    onClick = {
                                        showAdminDialog.value = false
                                        adminPassInput = ""
                                        updateWindowFocus(false)
                                    },
                                ) { Text("Cancel") }
                                Spacer(modifier = Modifier.width(8.dp))
                                Button(
                                    onClick = {
                                        handleLogin()
                                    },
                                ) {
                                    Text("Login")
                                }
                            }
                            // Switches straight to the recovery dialog. Focus stays granted,
                            // because that dialog also needs the keyboard.
                            TextButton(
                                onClick = {
                                    showAdminDialog.value = false
                                    showRecoveryDialog.value = true
                                },
                                modifier = Modifier.align(Alignment.End),
                            ) { Text("Forgot Password?") }
                        }
                    }
                }
            }
            if (showRecoveryDialog.value) {
                // Remembered inside the if, so the typed ID is dropped whenever the recovery
                // dialog leaves the composition.
                var recoveryDeviceIdInput by remember { mutableStateOf("") }
                val actualDeviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""

                fun handleRecovery() {
                    // The input is trimmed, then compared exactly with the device's ANDROID_ID
                    // from Settings.Secure. Case and inner characters must match.
                    if (recoveryDeviceIdInput.trim() == actualDeviceId) {
                        showRecoveryDialog.value = false
                        recoveryDeviceIdInput = ""
                        updateWindowFocus(false)
                        sendBroadcast(
                            Intent(
                                "com.example.jds_client.ENTER_ADMIN_MODE",
                            ).apply {
                                setPackage(packageName)
                            },
                        )
                        redirectToMainApp()
                    } else {
                        Toast.makeText(this@OverlayService, "Invalid Device ID", Toast.LENGTH_SHORT).show()
                    }
                }

                // Same scrim as the admin dialog: it blocks taps to the screen below and stays
                // above the keyboard.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.8f))
                            .imePadding()
                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(
                        modifier =
                            Modifier
                                .padding(horizontal = 32.dp)
                                .widthIn(max = 400.dp),
                        shape = RoundedCornerShape(28.dp),
                        color = MaterialTheme.colorScheme.surface,
                        tonalElevation = 8.dp,
                    ) {
                        Column(modifier = Modifier.padding(24.dp)) {
                            Text(
                                "Recovery Access",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleLarge,
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                "Enter the registered Device ID for emergency access.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            OutlinedTextField(
                                value = recoveryDeviceIdInput,
                                onValueChange = { recoveryDeviceIdInput = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Device ID") },
                                keyboardOptions =
                                    androidx.compose.foundation.text.KeyboardOptions(
                                        imeAction = androidx.compose.ui.text.input.ImeAction.Done,
                                    ),
                                keyboardActions =
                                    androidx.compose.foundation.text.KeyboardActions(
                                        onDone = { handleRecovery() },
                                    ),
                                singleLine = true,
                            )
                            Spacer(modifier = Modifier.height(24.dp))
                            androidx.compose.foundation.layout.Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Cancel returns to the bare wallpaper, not to the admin dialog,
                                // and makes the window non-focusable again.
                                TextButton(
                                    onClick = {
                                        showRecoveryDialog.value = false
                                        recoveryDeviceIdInput = ""
                                        updateWindowFocus(false)
                                    },
                                ) { Text("Cancel") }
                                Spacer(modifier = Modifier.width(8.dp))
                                Button(
                                    onClick = {
                                        handleRecovery()
                                    },
                                ) {
                                    Text("Verify")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps one muted, looping player per orientation and crossfades between two PlayerViews when
     * isLandscape changes. Both players are released when the composable leaves the composition.
     */
    @Composable
    fun DualVideoWallpaper(isLandscape: Boolean, verticalUri: String, horizontalUri: String) {
        val context = LocalContext.current
        val density = LocalDensity.current
        val screenWidth = with(density) { screenWidthPx.intValue.toDp() }
        val screenHeight = with(density) { screenHeightPx.intValue.toDp() }

        // Pre-build both players to allow instant crossfading and stability
        val portraitPlayer = remember {
            // remember ties each player to this composition, so recompositions reuse the same
            // instance instead of building a new one.
            ExoPlayer.Builder(context).build().apply {
                // REPEAT_MODE_ALL loops the single media item forever.
                repeatMode = Player.REPEAT_MODE_ALL
                volume = 0f // Mute wallpaper
                playWhenReady = true
            }
        }
        val landscapePlayer = remember {
            ExoPlayer.Builder(context).build().apply {
                repeatMode = Player.REPEAT_MODE_ALL
                volume = 0f // Mute wallpaper
                playWhenReady = true
            }
        }

        // Load the media whenever the URI changes
        LaunchedEffect(verticalUri) {
            // Keyed on the URI, so a new URI replaces the media item and playback restarts. An
            // unchanged URI does not reload it.
            portraitPlayer.setMediaItem(MediaItem.fromUri(verticalUri))
            portraitPlayer.prepare()
            portraitPlayer.play()
        }

        LaunchedEffect(horizontalUri) {
            landscapePlayer.setMediaItem(MediaItem.fromUri(horizontalUri))
            landscapePlayer.prepare()
            landscapePlayer.play()
        }

        // Keyed on Unit, so the players are released only when this composable leaves the
        // composition. That happens when the overlay is removed, which disposes the ComposeView,
        // or when the wallpaper type switches to an image.
        DisposableEffect(Unit) {
            onDispose {
                portraitPlayer.release()
                landscapePlayer.release()
            }
        }

        // Crossfade keeps the outgoing and incoming content composed together for the 500 ms
        // tween. Each side gets its own PlayerView bound to its own player.
        androidx.compose.animation.Crossfade(
            targetState = isLandscape,
            animationSpec = androidx.compose.animation.core.tween(500),
            label = "VideoCrossfade"
        ) { targetIsLandscape ->
            Box(
                modifier = Modifier
                    .requiredSize(width = screenWidth, height = screenHeight),
                contentAlignment = Alignment.TopStart
            ) {
                androidx.compose.ui.viewinterop.AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            // The factory runs once per PlayerView, so the player bound at
                            // creation depends on the branch being built.
                            player = if (targetIsLandscape) landscapePlayer else portraitPlayer
                            useController = false
                            // RESIZE_MODE_FILL stretches the video to the view, matching the
                            // stretched image path.
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = {
                        // Ensure the view has the correct player if identity changed
                        val targetPlayer = if (targetIsLandscape) landscapePlayer else portraitPlayer
                        if (it.player != targetPlayer) {
                            it.player = targetPlayer
                        }
                    }
                )
            }
        }
    }

    /**
     * Shown for NETWORK_LOCKED. It has no lock button, so focus is granted as soon as it composes.
     * A correct admin password sends the admin-mode broadcast and leaves through
     * redirectToMainApp.
     */
    @Composable
    fun NetworkLockedScreen() {
        var adminPassInput by remember { mutableStateOf("") }
        val prefs = SecurePreferences.get(this@OverlayService)
        val correctAdminPass = prefs.getString("admin_password", "1234") ?: "1234"

        val density = LocalDensity.current
        val screenWidth = with(density) { screenWidthPx.intValue.toDp() }
        val screenHeight = with(density) { screenHeightPx.intValue.toDp() }

        // Make the window focusable so the password field can take input
        LaunchedEffect(Unit) { updateWindowFocus(true) }

        Box(
            modifier =
                Modifier
                    .requiredSize(width = screenWidth, height = screenHeight)
                    .background(Color.Black)
                    .imePadding()
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                modifier =
                    Modifier
                        .padding(horizontal = 24.dp)
                        .widthIn(min = 280.dp, max = 560.dp),
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 6.dp,
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = Icons.Default.WifiOff,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        "Network Lockdown",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Device is locked because it's disconnected from the authorized network. Enter admin password to unlock.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(modifier = Modifier.height(24.dp))

                    // Unlike the InsertCoinScreen handler, this does not clear input or drop
                    // focus. redirectToMainApp stops the service, and onDestroy removes the whole
                    // window.
                    fun handleUnlock() {
                        if (adminPassInput == correctAdminPass) {
                            sendBroadcast(
                                Intent("com.example.jds_client.ENTER_ADMIN_MODE").setPackage(packageName),
                            )
                            redirectToMainApp()
                        } else {
                            Toast.makeText(this@OverlayService, "Incorrect Password", Toast.LENGTH_SHORT).show()
                        }
                    }

                    // Both the Done key and the button below call handleUnlock, so either way runs
                    // the same password check.
                    OutlinedTextField(
                        value = adminPassInput,
                        onValueChange = { adminPassInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Admin Password") },
                        visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
                        keyboardOptions =
                            androidx.compose.foundation.text.KeyboardOptions(
                                imeAction = androidx.compose.ui.text.input.ImeAction.Done,
                            ),
                        keyboardActions =
                            androidx.compose.foundation.text.KeyboardActions(
                                onDone = { handleUnlock() },
                            ),
                        singleLine = true,
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Button(
                        onClick = {
                            handleUnlock()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Unlock Device")
                    }
                }
            }
        }
    }

    /**
     * Toggles only FLAG_NOT_FOCUSABLE on the live window. Clearing it lets the window take key
     * events and the soft keyboard, and setting it lets focus and keys go to what lies beneath.
     * Failures are logged.
     */
    private fun updateWindowFocus(focusable: Boolean) {
        val view = composeView ?: return
        try {
            val params =
                (view.layoutParams as WindowManager.LayoutParams)
            if (focusable) {
                // ANDing with the inverted bit clears just this flag and keeps the dim and layout
                // flags as they are.
                params.flags = params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
            } else {
                params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            }
            windowManager.updateViewLayout(view, params)
        } catch (e: Exception) {
            Log.e("OverlayService", "Failed to update focus", e)
        }
    }

    /**
     * Exceptions from removeView, such as a view that is already detached, are swallowed. The
     * reference is always cleared, so showOverlay can build a new view afterwards.
     */
    private fun removeOverlay() {
        composeView?.let {
            try {
                // Detaching the ComposeView disposes its composition, which also runs the video
                // players' release.
                windowManager.removeView(it)
            } catch (_: Exception) {
            }
        }
        composeView = null
    }

    /**
     * The receiver is unregistered first, so no late broadcast calls stopSelf during teardown.
     * After the window is removed, the lifecycle is walked down through PAUSE and STOP to DESTROY,
     * in order.
     */
    override fun onDestroy() {
        Log.d("OverlayService", "onDestroy called")
        super.onDestroy()
        unregisterReceiver(statusReceiver)
        removeOverlay()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    /**
     * Binding is not supported. The service is only started, and each start passes its mode
     * through the intent.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
