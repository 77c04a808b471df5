package com.dorderel.app

import android.app.Activity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the Android main looper in step with real time (Robolectric's clock stands still
 * otherwise) until [condition] holds; the app's network work runs on real threads meanwhile.
 */
fun ComposeTestRule.waitUntilShown(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    var last = System.currentTimeMillis()
    while (true) {
        val now = System.currentTimeMillis()
        ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS)
        last = now
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) {
            "Condition not met after $timeoutMillis ms\n" + onRoot().printToString()
        }
        Thread.sleep(50)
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
