/*
 * Drives CameraActivity under Robolectric: start passes CameraOptions in the intent, show paints a
 * frame and hands it to the shared ProcessCameraProvider stub, and idle moves the main looper's
 * clock so the activity's timers can fire. Each test then reads the status text and its colour, or
 * the result code and intent the activity finished with. The tests cover a barcode starting the
 * capture, the align countdown ending an empty screen, and pausing stopping both timers.
 */
package com.norrilin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.RuntimeEnvironment
import com.google.zxing.BarcodeFormat
import com.google.zxing.pdf417.PDF417Writer
import com.norrilin.acuantcamera.CameraActivity
import com.norrilin.acuantcamera.R
import com.norrilin.acuantcamera.camera.CameraOptions
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BarcodeCaptureTest {
    /**
     * The stub's future is already complete, so get() returns the single provider that show feeds
     * frames into.
     */
    private val camera = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get()

    private fun start(options: CameraOptions): ActivityController<CameraActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), CameraActivity::class.java)
            .putExtra(CameraActivity.OPTIONS, options)
        // setup() takes the activity to resumed, and idle(0) then runs tasks already posted to the
        // main looper without moving the clock.
        return Robolectric.buildActivity(CameraActivity::class.java, intent).setup().also { idle(0) }
    }

    /**
     * idleFor moves the paused looper's clock forward, running each posted task that comes due
     * within the span.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A white frame, holding a PDF417 barcode of the text when there is one. */
    private fun show(text: String?) {
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        if (text != null) {
            // The 500 x 200 bar matrix drawn at offset (70, 140) stays inside the 640 x 480 frame,
            // ending at x 569 and y 339.
            val bars = PDF417Writer().encode(text, BarcodeFormat.PDF_417, 500, 200)
            for (y in 0 until bars.height) for (x in 0 until bars.width) {
                if (bars[x, y]) frame.setPixel(70 + x, 140 + y, Color.BLACK)
            }
        }
        // Frames reach only use cases bound to a started lifecycle, so show is called after start.
        camera.deliverFrame(frame)
        idle(0)
    }

    private fun status(activity: Activity) = activity.findViewById<TextView>(R.id.status_text)!!

    @Test
    fun firstBarcodeStartsTheCaptureAndTheLastOneSeenIsReturned() {
        val options = CameraOptions.Builder().setShowBorder(false).build()
        val activity = start(options).get()
        assertEquals(activity.getString(R.string.status_align), status(activity).text)
        assertEquals(options.hintColor, status(activity).currentTextColor)

        show(null)
        assertEquals(activity.getString(R.string.status_align), status(activity).text)
        show("DL*1234")
        assertEquals(activity.getString(R.string.status_capturing), status(activity).text)
        assertEquals(options.outlineColor, status(activity).currentTextColor)
        // From the first barcode, 500 ms pass, a second barcode arrives, and then captureDelay -
        // 500 ms pass, which is captureDelay in all. Finishing at that point with the second text
        // shows that the later barcode replaced the result without restarting the countdown.
        idle(500)
        show("DL*5678")
        assertFalse(activity.isFinishing)
        idle(options.captureDelay - 500L)

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("DL*5678", shadowOf(activity).resultIntent.getStringExtra(CameraActivity.BARCODE))
    }

    @Test
    fun withoutABarcodeTheAlignCountdownEndsTheScreen() {
        val activity = start(CameraOptions()).get()
        // With default options, the activity is not finishing at 1500 ms but is at 2000 ms, and it
        // finishes cancelled with no result intent.
        idle(1500)
        assertFalse(activity.isFinishing)
        idle(500)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNull(shadowOf(activity).resultIntent)
    }

    @Test
    fun pauseCancelsBothTimers() {
        val controller = start(CameraOptions())
        show("DL*1234")
        // After a barcode has started the capture, pausing and then waiting 5000 ms must leave the
        // activity still running.
        controller.pause()
        idle(5000)
        assertFalse(controller.get().isFinishing)
    }
}
