/*
 * WorkManager task that re-sends the licence key saved in the License preferences, along with this
 * device's ANDROID_ID, to the licence API.
 */
package com.alrevel.device_rental

import android.content.Context
import android.provider.Settings
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.alrevel.device_rental.network.LicenseRequest
import com.alrevel.device_rental.network.RetrofitClient
import java.io.IOException

/** Checks the stored licence again; a refusal clears is_activated. */
class LicenseCheckWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("License", Context.MODE_PRIVATE)
        // With no saved key there is nothing to check, so the work ends as a success and is not
        // retried.
        val license = prefs.getString("activated_license", null) ?: return Result.success()
        val deviceId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val response = try {
            RetrofitClient.getInstance().verifyLicense(BuildConfig.LICENSE_API_KEY, LicenseRequest(license, deviceId))
        } catch (e: IOException) {
            // Only a network IOException asks for a retry. HTTP errors come back as a Response
            // instead of throwing.
            return Result.retry()
        }
        // A successful answer changes nothing; this worker never sets is_activated to true.
        if (!response.isSuccessful) prefs.edit().putBoolean("is_activated", false).apply()
        return Result.success()
    }
}
