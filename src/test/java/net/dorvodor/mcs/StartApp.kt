/*
 * Starts the main screen with a simulated unit attached and prints the id name and text of each
 * visible, non-empty TextView. It then renders the whole window into a PNG. The configured
 * landscape size and native graphics mode set the size of the image and how it is drawn.
 */
package net.dorvodor.mcs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start: MainActivity with the MCS1 stand-in attached, holding the bundled firmware.
 * Run with `mvn test -Dtest=StartApp`; prints what the main screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartApp {
    @Test
    fun start() {
        Mcs1().attach().use { unit ->
            val activity = unit.startMain()
            Thread.sleep(500) // a few status polls
            unit.waitFor { true }
            val root = activity.window.decorView
            fun show(view: View) {
                // A hidden view skips its whole subtree.
                if (view.visibility != View.VISIBLE) return
                if (view is TextView && view.text.isNotEmpty()) {
                    // Views whose id is 0 or below, such as View.NO_ID, print with an empty name
                    // column.
                    println("%-22s %s".format(if (view.id > 0) activity.resources.getResourceEntryName(view.id) else "", view.text))
                }
                if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
            }
            show(root)
            // Uses the decor view's laid-out size; a zero width or height would make createBitmap
            // throw.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("wrote target/main-screen.png")
        }
    }
}
