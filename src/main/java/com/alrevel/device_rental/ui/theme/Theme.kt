/*
 * Wraps content in the default Material 3 theme, with no custom colours, typography or shapes.
 */
package com.alrevel.device_rental.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun JDSCLientTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
