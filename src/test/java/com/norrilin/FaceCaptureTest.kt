/*
 * Hosts FaceCaptureFragment in HostActivity, which keeps the uri passed to onSuccess, and feeds
 * the stub camera frames that hold a painted oval face. show draws the face at a given width,
 * tilt, eye state and height, delivers the frame, runs the main looper, and returns the overlay's
 * hint for that frame. The tests follow the hints through placement, the blink check and a hold to
 * capture, and check that a broken run starts the guidance again.
 */
package com.norrilin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.FragmentActivity
import com.norrilin.acuantfacecapture.camera.guidance.FaceCaptureFragment
import com.norrilin.acuantfacecapture.camera.guidance.GuidanceHint
import com.norrilin.acuantfacecapture.overlays.FacialGraphicOverlay
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import sdk.core.common.model.SdkError
import sdk.core.facecapture.R
import sdk.core.facecapture.callback.CaptureResultListener
import sdk.core.facecapture.model.FaceCaptureOptions

class HostActivity : FragmentActivity(), CaptureResultListener {
    /**
     * Stays null until the fragment reports a success, which is how the tests see whether a
     * capture happened.
     */
    var uri: String? = null

    override fun onSuccess(uri: String) {
        this.uri = uri
    }

    /**
     * Errors are dropped, so a failed capture shows only as uri staying null.
     */
    override fun onError(error: SdkError) {}
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceCaptureTest {
    private val camera = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get()
    private lateinit var host: HostActivity

    private fun start(blinkCheck: Boolean = false) {
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // A totalCaptureTime of 1 makes the hold one second, matching the sleep in the first test.
        val fragment = FaceCaptureFragment.newInstance(FaceCaptureOptions(totalCaptureTime = 1))
        if (blinkCheck) fragment.enableBlinkCheck()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val overlay get() = host.findViewById<FacialGraphicOverlay>(R.id.graphic_overlay)!!

    /** Hands the camera a 480 x 640 frame with a skin-coloured face of the width given. */
    private fun show(width: Int = 0, angle: Float = 0f, eyesOpen: Boolean = true, centerY: Float = 320f): GuidanceHint? {
        // The background rgb(64, 96, 128) fails the stub engine's skin rule because its red is not
        // above 95.
        val frame = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(64, 96, 128)) }
        if (width > 0) Canvas(frame).apply {
            // Rotating about the face's centre tilts the oval, which tilts the long axis the
            // engine measures.
            rotate(angle, 240f, centerY)
            val paint = Paint().apply { color = Color.rgb(224, 160, 128) }
            // The oval is width by 1.3 x width. For width 200 that is 200 x 260, centred on (240,
            // centerY), and its colour rgb(224, 160, 128) passes every part of the skin rule.
            drawOval(RectF(240f - width / 2, centerY - width * 0.65f, 240f + width / 2, centerY + width * 0.65f), paint)
            paint.color = Color.BLACK
            // Eyes sit w/5 either side of centre and w/5 above it, with radius w/16, so they fall
            // in the top half of the face box where the engine looks for dark pixels. For width
            // 200 the centres are at x 200 and 280, 40 px above centre, with radius 12.5.
            if (eyesOpen) for (side in intArrayOf(-1, 1)) drawCircle(240f + side * width / 5, centerY - width / 5, width / 16f, paint)
        }
        camera.deliverFrame(frame)
        shadowOf(Looper.getMainLooper()).idle()
        return overlay.hint
    }

    @Test
    fun guidesTheFaceIntoPlaceAndCapturesItAfterTheHold() {
        start()
        assertEquals(GuidanceHint.Align, show())
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.guide_image)!!.visibility)
        assertEquals(GuidanceHint.MoveCloser, show(80))
        assertEquals(GuidanceHint.MoveBack, show(330))
        assertEquals(GuidanceHint.FixRotation, show(200, angle = 30f))
        assertEquals(GuidanceHint.Hold, show(200))
        assertEquals(1, overlay.countdown)
        assertNull(host.uri)
        // Thread.sleep passes wall-clock time, not the looper's clock, so this test expects the
        // hold to be timed by real time.
        Thread.sleep(1000)
        assertEquals(GuidanceHint.Capturing, show(200))

        // The capture is expected to be saved at the frame's full height of 640.
        assertEquals(640, BitmapFactory.decodeFile(Uri.parse(host.uri).path).height)
    }

    @Test
    fun blinkCheckHoldsOnlyAfterEyesOpenClosedOpen() {
        start(blinkCheck = true)
        // With the blink check on, open, closed and open eyes each still give Blink. Only the next
        // good frame after that sequence gives Hold.
        assertEquals(GuidanceHint.Blink, show(200))
        assertEquals(GuidanceHint.Blink, show(200, eyesOpen = false))
        assertEquals(GuidanceHint.Blink, show(200))
        assertEquals(GuidanceHint.Hold, show(200))
    }

    @Test
    fun brokenRunsRestartTheGuidance() {
        start(blinkCheck = true)
        show(200)
        show(200, eyesOpen = false)
        // A face too small at width 80 breaks the open-closed run, so the next two good frames are
        // expected to ask for a blink again.
        show(80)
        show(200)
        // The blink was broken by the face moving away.
        assertEquals(GuidanceHint.Blink, show(200))
        // Moving the centre from 320 to 360 shifts the face 40 px down with no change in size, and
        // this is expected to ask the user to keep steady.
        assertEquals(GuidanceHint.KeepSteady, show(200, centerY = 360f))
        // A face cut off by the frame's edge counts as none.
        assertEquals(GuidanceHint.Align, show(200, centerY = 120f))
    }
}
