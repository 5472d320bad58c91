/*
 * Builds the licence API: a POST to verify-license with an API key header and a Gson JSON body,
 * with every call going through TokenVerifyInterceptor.
 */
package com.alrevel.device_rental.network

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface LicenseApi {
    /**
     * Because it returns a Response, HTTP errors don't throw; only network failures raise an
     * IOException.
     */
    @POST("verify-license")
    suspend fun verifyLicense(@Header("X-API-Key") apiKey: String, @Body request: LicenseRequest): Response<ResponseBody>
}

object RetrofitClient {
    /** The licence server; by default the stand-in of stubs/ on this machine. */
    var baseUrl = "http://127.0.0.1:8080/"

    /**
     * A new client is built on every call, so a changed baseUrl takes effect on the next call.
     */
    fun getInstance(): LicenseApi {
        val client = OkHttpClient.Builder().addInterceptor(TokenVerifyInterceptor()).build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LicenseApi::class.java)
    }
}
