/*
 * Drives MainActivity under Robolectric against StubServers, finding controls by their visible
 * labels (OFF, ON, or ! on the connect button). It polls with waitUntilShown because network work
 * runs on real threads. Selection is checked on the view model's state, and connection on the stub
 * relay's counters; one test builds VpnRepository by hand from AppModule to call the peer API
 * directly.
 */
package com.dorderel.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.dorderel.app.data.repository.VpnRepository
import com.dorderel.app.di.AppModule
import com.dorderel.app.ui.viewmodel.VpnViewModel
import com.dorderel.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs from the app's start, with the API server, relay and WireGuard device stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stubs = StubServers()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The stubs rule is outer, so the stub server is listening before the activity launches and
     * makes its first load, and it closes only after the activity is torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stubs).around(compose)

    /**
     * ViewModelProvider returns the instance already stored for this activity, which is the one
     * the screen uses.
     */
    private fun selectedServerId() =
        ViewModelProvider(compose.activity)[VpnViewModel::class.java].uiState.value.selectedServer?.id

    private fun tapAndGrant(label: String) {
        compose.onNodeWithText(label).performClick()
        compose.grantVpnConsent()
    }

    /**
     * Returns [[rxSpeed, totalRx], [txSpeed, totalTx]]; for example, a line reading Receive: 148
     * B/s, total 296 B yields [148, 296]. single() fails unless exactly one line per direction is
     * on screen.
     */
    private fun totals() = listOf("Receive", "Send").map { prefix ->
        val text = compose.onAllNodesWithText("$prefix:", substring = true).fetchSemanticsNodes()
            .single().config[SemanticsProperties.Text].joinToString()
        Regex("(\\d+) B/s, total (\\d+) B").find(text)!!.groupValues.drop(1).map { it.toLong() }
    }

    @Test
    fun listShowsEveryServerWithItsFlagAndSelectsTheFirst() {
        compose.waitForText("Stockholm")
        compose.onNodeWithText("Stockholm").assertTextEquals("🇸🇪", "Stockholm", "Europe", "23%")
        compose.onNodeWithText("Frankfurt - DE").assertTextEquals("🇩🇪", "Frankfurt - DE", "Europe", "41%")
        compose.onNodeWithText("Anycast").assertTextEquals("🌐", "Anycast", "Global", "7%")
        compose.onNodeWithText("New York - US").assertTextEquals("🇺🇸", "New York - US", "North America", "88%")
        assertEquals("se-1", selectedServerId())
    }

    @Test
    fun tappingAServerSelectsIt() {
        compose.waitForText("Anycast")
        compose.onNodeWithText("Anycast").performClick()
        compose.waitUntilShown { selectedServerId() == "any-1" }
    }

    @Test
    fun createPeerGivesFreshKeysAndAddressesAndFailsForAnUnknownServer() = runBlocking {
        // Each peer request makes the stub hand out the next pool address and fresh client keys,
        // while the server key stays fixed for the stub's life. An unknown id gets a 404 whose
        // reason phrase shows up in the Retrofit error message.
        val repository = VpnRepository(AppModule.provideVpnApi(
            AppModule.provideRetrofit(AppModule.provideOkHttpClient(), AppModule.provideMoshi())))
        val first = repository.createPeer("se-1").getOrThrow()
        val second = repository.createPeer("se-1").getOrThrow()
        assertNotEquals(first.privateKey, second.privateKey)
        assertNotEquals(first.assignedIp, second.assignedIp)
        assertEquals(first.serverPublicKey, second.serverPublicKey)
        val unknown = repository.createPeer("xx-9").exceptionOrNull()!!
        assertTrue(unknown.message, unknown.message!!.contains("Unknown server: xx-9"))
    }

    @Test
    fun connectThenDisconnect() {
        compose.waitForText("Stockholm")
        tapAndGrant("OFF")
        compose.waitForText("ON")
        // Frames at the relay show that the device's datagrams passed through the proxy.
        compose.waitUntilShown { stubs.relayFrames.get() > 0 }
        compose.onNodeWithText("ON").performClick()
        compose.waitForText("OFF")
        // Exactly one close: disconnecting must shut the relay socket once.
        compose.waitUntilShown { stubs.relayCloses.get() == 1 }
    }

    @Test
    fun trafficShowsWhileConnected() {
        compose.waitForText("Stockholm")
        tapAndGrant("OFF")
        compose.waitUntilShown { compose.hasText("ON") && totals().all { it[0] > 0 && it[1] > 0 } }
        val before = totals()
        // Index 1 is the running total, so both totals must strictly grow.
        compose.waitUntilShown { totals().zip(before).all { (now, then) -> now[1] > then[1] } }
        compose.onNodeWithText("ON").performClick()
        compose.waitForText("OFF")
    }

    @Test
    fun aRefusedRelayShowsTheErrorAndATapRetries() {
        compose.waitForText("Stockholm")
        // The stub now answers the relay upgrade with 503, so the WebSocket fails with OkHttp's
        // non-101 message and the button shows !.
        stubs.relayAccepts = false
        tapAndGrant("OFF")
        compose.waitForText("!")
        compose.waitForText("Expected HTTP 101", substring = true)
        stubs.relayAccepts = true
        tapAndGrant("!")
        compose.waitForText("ON")
        compose.onNodeWithText("ON").performClick()
        compose.waitForText("OFF")
    }
}
