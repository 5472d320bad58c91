package com.alrevel.device_rental.network

import com.google.gson.annotations.SerializedName

/** The body of verify-license; TokenVerifyInterceptor reads the device id as "fingerprint". */
data class LicenseRequest(
    val licenseKey: String,
    @SerializedName("fingerprint") val deviceId: String,
)
