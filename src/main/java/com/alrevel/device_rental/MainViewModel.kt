/*
 * Holds the licence activation state for the UI and performs activation through the remote licence
 * API. verifyLicense runs in the view model's coroutine scope. A successful response updates the
 * LiveData, saves the flag and key to the "License" preferences, schedules the daily recheck and
 * shows a toast. A failed response or any exception only shows an error toast and leaves the state
 * unchanged.
 */
package com.alrevel.device_rental

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.alrevel.device_rental.network.LicenseRequest
import com.alrevel.device_rental.network.RetrofitClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Both values start as not activated. Only a successful verifyLicense sets them, and they are
     * not loaded from the saved preferences here.
     */
    val isActivated = MutableLiveData<Boolean>(false)
    val activatedLicense = MutableLiveData<String?>(null)

    private val prefs: SharedPreferences =
        application.getSharedPreferences("License", Context.MODE_PRIVATE)

    /**
     * الدالة المسؤولة عن التحقق من الرخصة وتخزينها في preferences.
     */
    fun verifyLicense(licenseKey: String, deviceId: String?) {
        viewModelScope.launch {
            try {
                val api = RetrofitClient.getInstance()
                val request = LicenseRequest(licenseKey, deviceId!!)
                // نمرر مفتاح الـ API مع الطلب
                val response = api.verifyLicense(BuildConfig.LICENSE_API_KEY, request)

                if (response.isSuccessful) {
                    // ✅ تم التفعيل
                    isActivated.value = true
                    activatedLicense.value = licenseKey

                    // خزّن الحالة في SharedPreferences
                    prefs.edit().apply {
                        putBoolean("is_activated", true)
                        putString("activated_license", licenseKey)
                        apply()
                    }

                    scheduleLicenseCheck()

                    Toast.makeText(getApplication(), "Activation Successful", Toast.LENGTH_SHORT).show()

                } else {
                    // The error body is read as text, and a missing body shows "Unknown error".
                    val errorText = response.errorBody()?.string() ?: "Unknown error"
                    Toast.makeText(getApplication(), "Activation Failed: $errorText", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(getApplication(), "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Checks the stored licence again once a day, under one unique name. */
    private fun scheduleLicenseCheck() {
        val request = PeriodicWorkRequestBuilder<LicenseCheckWorker>(1, TimeUnit.DAYS).build()
        WorkManager.getInstance(getApplication())
            .enqueueUniquePeriodicWork("license_check", ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
