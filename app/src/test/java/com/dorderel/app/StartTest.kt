package com.dorderel.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: the real DordeRelApp and Hilt graph; no API server listens, so the load fails. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutTheApiServerTheLoadErrorIsShown() {
        compose.waitForText("Failed to connect to vpn-api.example", substring = true)
    }
}
