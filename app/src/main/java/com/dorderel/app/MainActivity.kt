/*
 * Renders the VPN screen from the view model's UI state and passes taps back to it. Connecting
 * first runs Android's VPN permission check. If consent is already held, it connects at once;
 * otherwise it launches the system dialog, and an OK result there makes the same connect call.
 * Traffic lines show only while the state is CONNECTED.
 */
package com.dorderel.app

import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorderel.app.domain.model.VpnState
import com.dorderel.app.ui.components.ConnectButton
import com.dorderel.app.ui.components.ServerItem
import com.dorderel.app.ui.viewmodel.VpnViewModel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Scoped to this activity, so the same view model instance, and its state, outlives recreation
     * on rotation.
     */
    private val viewModel: VpnViewModel by viewModels()

    // Android's VPN consent dialog; the connection starts once the user grants it.
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Registered as a property initializer, so it is in place before the activity starts, as
        // the Activity Result API requires; a cancelled dialog leaves the state untouched.
        if (it.resultCode == RESULT_OK) viewModel.connect()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    val state by viewModel.uiState.collectAsState()
                    Column(
                        modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // VpnService.prepare returns null when this app already holds VPN consent,
                        // so the dialog is skipped.
                        ConnectButton(
                            state = state.vpnState,
                            onConnect = {
                                val consent = VpnService.prepare(this@MainActivity)
                                if (consent == null) viewModel.connect() else vpnConsent.launch(consent)
                            },
                            onDisconnect = { viewModel.disconnect() },
                        )
                        // Shown whenever an error message is set, whatever the connection state.
                        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        if (state.vpnState == VpnState.CONNECTED) {
                            // Speed is passed before total; the tests read the line back as a
                            // per-second rate followed by a running total.
                            Text(stringResource(R.string.traffic_receive, state.rxSpeed, state.totalRx))
                            Text(stringResource(R.string.traffic_send, state.txSpeed, state.totalTx))
                        }
                        // Selection is marked by data class equality, so a row matches the
                        // selected server only if every field is equal.
                        state.servers.forEach { server ->
                            ServerItem(
                                server = server,
                                selected = server == state.selectedServer,
                                onClick = { viewModel.selectServer(server) },
                            )
                        }
                    }
                }
            }
        }
    }
}
