package com.nortatec.tutv

import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.requestFocus
import com.nortatec.tutv.stubs.TuTvServer
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the real MainActivity under Robolectric against the TuTV server stand-in, through its screen. */
open class TuTvDriver {
    @get:Rule val compose = createEmptyComposeRule()
    val server = TuTvServer()
    lateinit var activity: MainActivity

    fun start(apiUrl: String = server.baseUrl) {
        System.setProperty("tutv.api", apiUrl)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
    }

    @After fun stop() = server.close()

    val code get() = DeviceIdentityStore.loadOrCreate(activity).code

    fun settle() = compose.waitUntil(10_000) {
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
    }

    fun click(text: String) = compose.onAllNodesWithText(text, substring = true).onFirst().performClick().also { settle() }

    /** Moves focus as the D-pad does, out of touch mode. */
    fun focus(text: String) {
        activity.window.decorView.requestFocusFromTouch()
        compose.onAllNodesWithText(text, substring = true).onFirst().requestFocus()
        settle()
    }

    /** Lets playback run: the Robolectric clock moves on with real time while the stream arrives. */
    fun pass(millis: Long) = repeat((millis / 100).toInt()) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.mainClock.advanceTimeBy(100)
    }.also { compose.waitForIdle() }

    fun back() = activity.onBackPressedDispatcher.onBackPressed().also { settle() }

    /** Clicks, then presses back before the click's answer can land, and lets it land. */
    fun clickThenBack(text: String) {
        compose.onAllNodesWithText(text, substring = true).onFirst().fetchSemanticsNode().config[SemanticsActions.OnClick].action?.invoke()
        back()
        pass(1000)
    }

    fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    fun shows(text: String) = count(text) > 0

    /** Starts, activates the device as the operator would, and refreshes to Active. */
    fun startActive() {
        start()
        server.activate(code, "Sala")
        click("Actualizar")
    }

    /** The texts on screen, and how far a progress bar has got. */
    fun screen(): String = compose.onAllNodes(SemanticsMatcher("text or progress") {
        SemanticsProperties.Text in it.config || it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == 1f
    }).fetchSemanticsNodes().joinToString(" | ") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString()
            ?: "progreso ${(node.config[SemanticsProperties.ProgressBarRangeInfo].current * 100).toInt()}%"
    }
}
