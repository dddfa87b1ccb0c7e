// The app's start. Robolectric is this app's host (the phone): this launches FiniteVpnApp and
// MainActivity as the launcher would, against the stand-in servers with the README's account,
// saves screenshots to target/ and prints the texts on the screen. With -Dstart.signIn=email:password
// it also types the account into the sign-in form and presses Sign in. Run by the README's command.
package com.torvavia.vpn.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.torvavia.vpn.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule(order = 0) val host = Host(StandInServer.Account("demo@example.com", "finite-demo"))
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    private lateinit var activity: MainActivity

    @Test
    fun start() {
        val launcher = host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)
        activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        show("launch", idle = false)
        ui.waitUntil(10_000) { ui.onAllNodes(hasText("Sign in")).fetchSemanticsNodes().isNotEmpty() }
        show("sign-in")
        val account = System.getProperty("start.signIn")?.split(':', limit = 2) ?: return
        ui.onNode(hasSetTextAction() and hasText("Email")).performTextInput(account[0])
        ui.onNode(hasSetTextAction() and hasText("Password")).performTextInput(account[1])
        ui.onNode(hasText("Sign in")).performClick()
        ui.waitUntil(20_000) { ui.onAllNodes(hasText("Address", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        show("home")
    }

    /** Saves the screen to target/start-[name].png and prints its texts. */
    private fun show(name: String, idle: Boolean = true) {
        if (idle) ui.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (target/start-$name.png)")
        fun walk(node: SemanticsNode) {
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))
            texts.filter { it.isNotEmpty() }.forEach { println("  $it") }
            if (node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null) println("  (spinner)")
            node.children.forEach(::walk)
        }
        // Reading the texts lets the app run on, so the first screen is only saved as it is drawn.
        if (idle) walk(ui.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
