package com.example

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.example.data.AppDatabase
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Launches the app as the README's start command does: prints the first screen's text and saves target/screen-main.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun close() = AppDatabase.closeDatabase()

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) + node.children.flatMap { texts(it) }

    @Test
    fun start() {
        compose.waitForIdle()
        val lines = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }
        println("---- screen text ----")
        lines.forEach { println(it) }
        captureWindow(compose.activity.window.decorView).writePng("screen-main.png")
        assertTrue("accounts screen expected on a fresh install", "تسجيل عامل جديد" in lines)
    }
}
