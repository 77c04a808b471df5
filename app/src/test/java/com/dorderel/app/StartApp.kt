package com.dorderel.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import com.dorderel.stubs.StubServers
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start (README): Robolectric, as the Android host, launches MainActivity through the real
 * DordeRelApp with the stand-ins of stubs/ running, taps the round button twice and prints the
 * screen at each step. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val stubs = StubServers()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stubs).around(compose)

    @Test
    fun start() {
        ShadowLog.stream = System.out // the app's log
        compose.waitForText("%", substring = true)
        show("Started")
        compose.onNodeWithText("OFF").performClick()
        compose.grantVpnConsent()
        compose.waitForText("ON")
        val traffic = System.currentTimeMillis() + 3_000
        compose.waitUntilShown { System.currentTimeMillis() > traffic }
        show("Tapped the button")
        compose.onNodeWithText("ON").performClick()
        compose.waitForText("OFF")
        show("Tapped it again")
    }

    private fun show(step: String) {
        compose.waitForIdle()
        println("== $step\n" + compose.onRoot().printToString())
    }
}
