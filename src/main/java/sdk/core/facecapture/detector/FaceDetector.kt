/*
 * Runs each camera frame through FaceEngine, sorts the result into a FaceState by size, angle and
 * open eyes, and posts the rect and state to the main thread.
 */
package sdk.core.facecapture.detector

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import kotlin.math.abs

/**
 * Reports on the main thread each frame's face rect (null without a face) and state.
 */
class FaceDetector(private val callback: (Rect?, FaceState) -> Unit) : ImageAnalysis.Analyzer {
    /**
     * Throws IllegalStateException with this message if there is no main looper.
     */
    private val mainHandler = Handler(checkNotNull(Looper.getMainLooper()) { "Face detection needs a main looper" })

    override fun analyze(image: ImageProxy) {
        image.use {
            val frame = it.toBitmap()
            val face = FaceEngine.detect(frame)
            // Face width over frame width: a 200 px face in a 1000 px frame gives 0.2, below 0.25,
            // so FaceTooFar.
            val share = (face?.bounds?.width() ?: 0).toFloat() / frame.width
            // The first failing check wins, so a distant face with closed eyes reports FaceTooFar.
            val state = when {
                face == null -> FaceState.NoFace
                share < MIN_FACE_SHARE -> FaceState.FaceTooFar
                share > MAX_FACE_SHARE -> FaceState.FaceTooClose
                abs(face.angle) > MAX_ANGLE -> FaceState.FaceAngled
                !face.eyesOpen -> FaceState.EyesClosed
                else -> FaceState.GoodFace
            }
            mainHandler.post { callback(face?.bounds, state) }
        }
    }

    private companion object {
        const val MIN_FACE_SHARE = 0.25f
        const val MAX_FACE_SHARE = 0.6f

        const val MAX_ANGLE = 15f
    }
}
