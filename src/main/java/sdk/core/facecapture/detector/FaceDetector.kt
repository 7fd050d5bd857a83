package sdk.core.facecapture.detector

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import kotlin.math.abs

/**
 * Finds the face in each frame and reports on the main thread its rect, in the frame's
 * coordinates (null without a face), and its state. Throws IllegalStateException when it can't
 * be built.
 */
class FaceDetector(private val callback: (Rect?, FaceState) -> Unit) : ImageAnalysis.Analyzer {
    private val mainHandler = Handler(checkNotNull(Looper.getMainLooper()) { "Face detection needs a main looper" })

    override fun analyze(image: ImageProxy) {
        image.use {
            val frame = it.toBitmap()
            val face = FaceEngine.detect(frame)
            val share = (face?.bounds?.width() ?: 0).toFloat() / frame.width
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
        /** Shares of the frame's width that a face must span. */
        const val MIN_FACE_SHARE = 0.25f
        const val MAX_FACE_SHARE = 0.6f

        /** Degrees that a head may tilt. */
        const val MAX_ANGLE = 15f
    }
}
