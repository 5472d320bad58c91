/*
 * Starts MqttService, then shows a Compose form: a label for the activation state, a licence key
 * field, and an Activate button. The button hands the key and ANDROID_ID to
 * MainViewModel.verifyLicense. The view model's activation value is copied into Compose state, so
 * the label redraws when it changes.
 */
package com.alrevel.device_rental

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrevel.device_rental.ui.theme.JDSCLientTheme

/** The app's start: licence activation; it starts the MQTT service. */
class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    /**
     * Compose state that mirrors the view model's value; it stays false until the first value
     * arrives.
     */
    private val isActivated = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, rotation included. MqttService builds its clients only while it
        // has none, so repeated starts don't open new connections.
        startService(Intent(this, MqttService::class.java))
        viewModel.isActivated.observe(this) { isActivated.value = it }
        // Read once per creation. It can be null where ANDROID_ID is unset, and it is passed on as
        // it is.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        setContent {
            JDSCLientTheme {
                // The typed key is held by remember only, so it is lost when the activity is
                // recreated.
                var licenseKey by remember { mutableStateOf("") }
                Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
                    Text(stringResource(if (isActivated.value) R.string.license_activated else R.string.license_not_activated))
                    OutlinedTextField(
                        value = licenseKey,
                        onValueChange = { licenseKey = it },
                        label = { Text(stringResource(R.string.license_key)) },
                        singleLine = true,
                    )
                    Button(onClick = { viewModel.verifyLicense(licenseKey, deviceId) }) {
                        Text(stringResource(R.string.activate))
                    }
                }
            }
        }
    }
}
