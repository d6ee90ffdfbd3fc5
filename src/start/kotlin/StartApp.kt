// The start: `mvn -B test -Dtest=StartApp` runs the app the way Android would, under Robolectric as its host.
// It starts the backend stand-in with one unpaid account, points the app at it, launches
// TopSystemsLauncherActivity, lets it settle, saves the screen to target/start-screen.png and prints its texts.
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import apistub.ApiStubServer
import com.veltatix.app.TopSystemsLauncherActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = ApiStubServer().start()
        server.addAccount(EMAIL, PASSWORD)
        // Set before the activity is launched, so anything the app reads from this property at
        // startup already sees this server.
        System.setProperty("api.base.url", server.baseUrl)
        println("Backend stand-in at ${server.baseUrl}; log in as $EMAIL / $PASSWORD (no active subscription)")
        // Matches every semantics node that carries text. It is used both to wait for the first
        // content and to list the texts at the end.
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        // The ten-second wait ends as soon as any text node exists, that is, once the first screen
        // has composed.
        ActivityScenario.launch(TopSystemsLauncherActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodes(texts).fetchSemanticsNodes().isNotEmpty() }
            // Waiting for idle after the first text appears lets pending recompositions finish, so
            // the capture does not catch a half-built frame.
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The decor view is drawn into an ARGB bitmap of the same size. The NATIVE
                // graphics mode set on the class is what lets Robolectric render real pixels here.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start-screen.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen saved to ${file.path}")
            }
            println("Texts on the screen:")
            // A node can carry several text values, hence the flatMap before printing each one.
            compose.onAllNodes(texts).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println("  ${it.text}") }
        }
        server.stop()
    }

    private companion object {
        const val EMAIL = "user@example.com"
        const val PASSWORD = "secret123"
    }
}
