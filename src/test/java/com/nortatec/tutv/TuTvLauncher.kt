package com.nortatec.tutv

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the TuTV server stand-in, then MainActivity under Robolectric on a TV-sized screen, driven by
 * -Dsteps (activate, back, focus:TEXT, or a text to select), printing the screen after each step and
 * saving target/tutv.png. Run with: mvn test -Dtest=TuTvLauncher -Dsteps="activate,Actualizar".
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TuTvLauncher : TuTvDriver() {
    @Test
    fun run() {
        start()
        println("== TuTV: ${screen()}")
        System.getProperty("steps").orEmpty().split(',').filter { it.isNotBlank() }.forEach { step ->
            when {
                step == "activate" -> server.activate(code, "Sala")
                step == "back" -> back()
                step.startsWith("focus:") -> focus(step.removePrefix("focus:"))
                else -> click(step)
            }
            pass(1000)
            println("== $step: ${screen()}")
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream("target/tutv.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
