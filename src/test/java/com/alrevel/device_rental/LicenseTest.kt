/*
 * Robolectric tests of licence activation against a MockWebServer. Before each test,
 * RetrofitClient.baseUrl is pointed at the server; this works because getInstance builds a new
 * client on every call. The tests drive the screen, call the view model with no device id, and
 * exercise TokenVerifyInterceptor directly.
 */
package com.alrevel.device_rental

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.alrevel.device_rental.network.LicenseRequest
import com.alrevel.device_rental.network.RetrofitClient
import com.alrevel.device_rental.network.TokenVerifyInterceptor
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A local server that refuses, as the licence server does to every try here. */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    /**
     * An empty rule: Robolectric launches the activity, and the rule only finds and drives its
     * Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()

    @Before
    fun start() {
        server.start()
        RetrofitClient.baseUrl = server.url("/").toString()
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun refusedActivationShowsTheReasonAndStoresNothing() {
        // One queued reply. The expected toast shows the refusal body after "Activation Failed: ".
        server.enqueue(MockResponse().setResponseCode(403).setBody("unknown key"))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-42")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("License Key").performTextInput("KEY-1")
        compose.onNodeWithText("Activate").performClick()
        // Each poll runs pending main-thread work, so the request's result can reach the screen.
        // The wait fails if no toast appears within 5 seconds.
        compose.waitUntil(5_000) {
            shadowOf(app.mainLooper).idle()
            ShadowToast.getTextOfLatestToast() != null
        }

        assertEquals("Activation Failed: unknown key", ShadowToast.getTextOfLatestToast())
        // The recorded request shows what was sent: the path, the API key header, and a JSON body
        // in which deviceId goes out as fingerprint.
        val request = server.takeRequest()
        assertEquals("/verify-license", request.path)
        assertEquals(BuildConfig.LICENSE_API_KEY, request.getHeader("X-API-Key"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("KEY-1", body.getString("licenseKey"))
        assertEquals("device-42", body.getString("fingerprint"))
        // The License preferences stay empty: a refusal stores neither a key nor a flag.
        assertTrue(app.getSharedPreferences("License", 0).all.isEmpty())
        compose.onNodeWithText("License not activated").assertExists()
    }

    @Test
    fun missingDeviceIdIsANetworkError() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A null device id gives a Network Error toast, and the request count of 0 shows that
        // nothing was sent.
        ViewModelProvider(activity)[MainViewModel::class.java].verifyLicense("KEY-1", null)
        shadowOf(app.mainLooper).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network Error"))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun successWithoutASignedTokenIsDenied() {
        // A 200 reply carrying a token that the interceptor rejects, so the client sees a 403
        // instead of that body.
        server.enqueue(MockResponse().setBody("""{"token":"eyJmaW5nZXJwcmludCI6ImRldmljZS00MiJ9.c2lnbmF0dXJl"}"""))
        val response = runBlocking {
            RetrofitClient.getInstance().verifyLicense(BuildConfig.LICENSE_API_KEY, LicenseRequest("KEY-1", "device-42"))
        }
        assertEquals(403, response.code())
        // The denial body names the exception behind it after "deny:ex".
        assertTrue(response.errorBody()!!.string().startsWith("deny:ex java.security.GeneralSecurityException"))
    }

    @Test
    fun interceptorGuardsOnlySuccessfulVerifyLicenseAnswers() {
        // The interceptor on a bare OkHttp client, with no Retrofit around it.
        val client = OkHttpClient.Builder().addInterceptor(TokenVerifyInterceptor()).build()
        // Queues one answer, then sends either a POST with a fingerprint body or a body-less GET
        // when withBody is false. Returns the code and the body text.
        fun call(path: String, answer: MockResponse, withBody: Boolean = true): Pair<Int, String> {
            server.enqueue(answer)
            val request = Request.Builder().url(server.url(path))
            if (withBody) request.post("""{"fingerprint":"device-42"}""".toRequestBody("application/json".toMediaType()))
            return client.newCall(request.build()).execute().use { it.code to it.body!!.string() }
        }

        // Other paths pass through unchanged, token and all.
        assertEquals(200 to """{"token":"x"}""", call("/status", MockResponse().setBody("""{"token":"x"}""")))
        // A non-2xx answer on verify-license also passes through unchanged.
        assertEquals(500 to "down", call("/verify-license", MockResponse().setResponseCode(500).setBody("down")))
        // A 200 reply with no token field is turned into a 403 that names the JSON error.
        val noToken = call("/verify-license", MockResponse().setBody("{}"))
        assertEquals(403, noToken.first)
        assertTrue(noToken.second.startsWith("deny:ex org.json.JSONException"))
        // A token with no dot is denied as "deny:parts".
        assertEquals(403 to "deny:parts", call("/verify-license", MockResponse().setBody("""{"token":"abc"}""")))
        // A dotted token on a request without a body is denied as "deny:nobody".
        assertEquals(403 to "deny:nobody", call("/verify-license", MockResponse().setBody("""{"token":"a.b"}"""), withBody = false))
        assertFalse(server.requestCount == 0)
    }
}
