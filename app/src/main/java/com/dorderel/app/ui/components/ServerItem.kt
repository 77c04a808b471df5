/*
 * Draws one server as a clickable, focusable card showing a flag emoji, a colored status dot, the
 * name, the region and the load percentage. The flag comes from a two-step chain:
 * extractCountryCode picks a two-letter code and countryCodeToFlag turns it into an emoji, falling
 * back to a globe. Focus state is held locally and decides the border together with the selected
 * flag.
 */
package com.dorderel.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorderel.app.domain.model.Server

/** Converts an ISO-3166-1 alpha-2 country code ("SE") to its Unicode flag emoji (🇸🇪). */
private fun countryCodeToFlag(code: String): String {
    // Any other length, including the empty string returned when no code is found, yields the
    // globe.
    if (code.length != 2) return "🌐"
    // Each letter is offset from 'A' to the regional indicator block, e.g. 'S' (83) + 127397 =
    // 0x1F1F8. A pair of indicators renders as one flag.
    return code
        .uppercase()
        .map { String(Character.toChars(it.code + 127397)) }  // 0x1F1E6 = regional indicator A
        .joinToString("")
}

/** Extract a 2-letter country code from a server name, e.g. "TerraNo - SE" → "SE". */
private fun extractCountryCode(server: Server): String {
    // prefer the explicit exit country
    server.exitCountry?.let { return it }
    // fall back to scanning the name for " - XX" pattern
    return Regex("-\\s*([A-Z]{2})")
        .find(server.name)
        ?.groupValues
        ?.get(1)
        .orEmpty()
}

@Composable
fun ServerItem(
    server: Server,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Per-item focus flag, remembered across recompositions and updated by onFocusChanged below.
    var isFocused by remember { mutableStateOf(false) }
    // Selection takes priority over focus, so a focused selected card keeps the primary border. A
    // card with neither state gets no border.
    val border = when {
        selected -> BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
        isFocused -> BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface)
        else -> null
    }
    val flag = countryCodeToFlag(extractCountryCode(server))

    // onFocusChanged must come before focusable so that it observes the focus state of that
    // focusable.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick),
        border = border,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // flag emoji
            Text(
                text = flag,
                fontSize = 28.sp,
                modifier = Modifier.width(40.dp),
            )
            // An 8dp dot, green when the server is active and red otherwise.
            Surface(
                modifier = Modifier.size(8.dp),
                shape = MaterialTheme.shapes.small,
                color = if (server.isActive) Color(0xFF22C55E) else Color(0xFFEF4444),
            ) {}
            Spacer(Modifier.width(10.dp))
            // The weight makes the name column fill the leftover width, which pushes the load text
            // to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(server.name, style = MaterialTheme.typography.bodyLarge)
                Text(
                    server.region,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The load value is shown with a percent sign appended, e.g. 42 becomes "42%".
            Text(
                text = "${server.loadPercent}%",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
