package com.dorderel.app

import android.app.Activity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Polls [condition] until it holds, failing after [timeoutMillis]. */
fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Condition not met after $timeoutMillis ms" }
        Thread.sleep(20)
    }
}

/**
 * Runs the Android main looper in step with real time (Robolectric's clock stands still
 * otherwise) until [condition] holds; the app's network work runs on real threads meanwhile.
 */
fun ComposeTestRule.waitUntilShown(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    var last = System.currentTimeMillis()
    waitUntil(timeoutMillis) {
        val now = System.currentTimeMillis()
        ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS)
        last = now
        waitForIdle()
        condition()
    }
}

fun ComposeTestRule.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntilShown { hasText(text, substring) }

/** The user answers Android's VPN consent dialog, which the app started, with OK. */
fun AndroidComposeTestRule<*, MainActivity>.grantVpnConsent() = with(shadowOf(activity)) {
    receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
}
