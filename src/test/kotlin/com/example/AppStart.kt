package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManager
import com.example.stubs.ShadowPdfDocument
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.installAndroidKeyStoreStandIn
import java.io.File

/**
 * The README's start command: launches MainActivity in the Robolectric host with the stand-ins
 * registered and saves what the screen shows as target/qestli-start.png. Its name keeps it out of
 * the ordinary test run (`mvn -B -q test -Dtest=AppStart` runs it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi", shadows = [ShadowPdfDocument::class])
class AppStart {

    @Test
    fun start() {
        installAndroidKeyStoreStandIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // A software draw of the window shows the Compose content only without hardware acceleration.
        controller.get().window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        controller.setup()
        // Lets the licence check and the first frames finish.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/qestli-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }
}
