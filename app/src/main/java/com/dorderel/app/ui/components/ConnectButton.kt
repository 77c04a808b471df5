/*
 * Draws a round 120 dp button whose color, label, enabled flag and click action all follow the
 * given VpnState. The state's color is animated, and a remembered focus flag adds a white ring
 * while focused. A click calls onDisconnect only when connected and onConnect otherwise, including
 * ERROR; CONNECTING and DISCONNECTING disable the button.
 */
package com.dorderel.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorderel.app.domain.model.VpnState

@Composable
fun ConnectButton(
    state: VpnState,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit
) {
    val connectedColor = Color(0xFF22C55E)
    val connectingColor = Color(0xFFF59E0B)
    val errorColor = Color(0xFFEF4444)

    // Only DISCONNECTED takes its color from the theme; the other states use the fixed colors
    // above.
    val color = when (state) {
        VpnState.CONNECTED -> connectedColor
        VpnState.DISCONNECTED -> MaterialTheme.colorScheme.primary
        VpnState.CONNECTING, VpnState.DISCONNECTING -> connectingColor
        VpnState.ERROR -> errorColor
    }

    // Animating toward the target makes a change, such as CONNECTING to CONNECTED, fade between
    // colors instead of jumping.
    val animatedColor by animateColorAsState(targetValue = color, label = "buttonColor")

    val isConnected = state == VpnState.CONNECTED
    val isTransitioning = state == VpnState.CONNECTING || state == VpnState.DISCONNECTING

    // Kept across recompositions and updated by onFocusChanged, which sits before focusable so it
    // sees that node's focus.
    var isFocused by remember { mutableStateOf(false) }

    Button(
        onClick = if (isConnected) onDisconnect else onConnect,
        modifier = Modifier
            .size(120.dp)
            .onFocusChanged { isFocused = it.isFocused }
            .then(if (isFocused) Modifier.border(3.dp, Color.White, CircleShape) else Modifier)
            .focusable(),
        enabled = !isTransitioning,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = animatedColor
        )
    ) {
        Text(
            text = when (state) {
                VpnState.CONNECTED -> "ON"
                VpnState.DISCONNECTED -> "OFF"
                VpnState.CONNECTING, VpnState.DISCONNECTING -> "..."
                VpnState.ERROR -> "!"
            },
            color = Color.White,
            style = MaterialTheme.typography.headlineMedium
        )
    }
}
