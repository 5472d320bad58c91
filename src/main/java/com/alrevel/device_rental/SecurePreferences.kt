/*
 * Each call opens the same private secure_prefs file, so every caller shares one set of settings.
 */
package com.alrevel.device_rental

import android.content.Context
import android.content.SharedPreferences

/** The app's settings: one private SharedPreferences file. */
object SecurePreferences {
    fun get(context: Context): SharedPreferences =
        context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
}
