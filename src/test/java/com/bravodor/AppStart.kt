/*
 * Starts the app under Robolectric on a 411×731 dp screen with native graphics and lets it idle.
 * It then prints every text TestHost finds in the window and saves the drawn window as
 * target/app-start.png.
 */
package com.bravodor

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start (not a test): see the README. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
class AppStart {
    @Test
    fun start() {
        val activity = TestHost.start().get()
        TestHost.idle(1000)
        val root = activity.window.decorView
        TestHost.texts(root).forEach { println(it) }
        // Sized to the laid-out decor view, which the native graphics mode on the class draws as
        // real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
