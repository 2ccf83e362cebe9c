/*
 * Launches the app in Robolectric through its launch intent, draws the window into a PNG and
 * collects the visible texts. It then checks that the launcher is ChordActivity and that the
 * default chord's labels show. The main looper is idled after a fixed wait so that work posted by
 * background threads is drawn.
 */
package ru.quanotro.guitarcompanion

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: runs the app as Android would, from its launcher activity, and leaves a
 * screenshot in target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun startsTheLauncherActivity() {
        val app = RuntimeEnvironment.getApplication()
        // Takes the class from the manifest's launcher entry instead of naming it, so the
        // class-name assertion checks what the manifest launches.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs create, start, resume and visible, so the decor view is laid out with a size.
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // The pattern views decode their sounds on their own threads.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so this depends on setup having laid out
        // the window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A relative path, so the file goes under the working directory, whose target folder must
        // exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val texts = mutableListOf<String>()
        fun collect(view: View) {
            // Hidden views and their children are skipped, so hidden rows add no labels.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) texts += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(root)
        println("Shown: $texts")

        assertEquals("ru.quanotro.guitarcompanion.ui.ChordActivity", activity.javaClass.name)
        // Note, modifier and library labels, the repeat count and the accept button; A# comes from
        // Note.getName.
        assertTrue(texts.containsAll(listOf("A", "A#", "M", "m", "Default", "1", "Accept")))
    }
}
