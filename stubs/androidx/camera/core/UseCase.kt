// Stand-in for CameraX (not served): the members called, shaped like CameraX's.
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

abstract class UseCase {
    internal abstract fun onFrame(frame: Bitmap)
}

object AspectRatio {
    const val RATIO_4_3 = 0
}

class CameraSelector private constructor() {
    class Builder {
        /**
         * The lens facing is ignored, unlike CameraX, which filters the cameras by it.
         */
        fun requireLensFacing(lensFacing: Int) = this
        fun build() = CameraSelector()
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

class ResolutionInfo(val resolution: Size)

class ImageProxy(private val frame: Bitmap) : AutoCloseable {
    fun toBitmap() = frame
    /**
     * Closing does nothing here, whereas in CameraX it releases the image buffer.
     */
    override fun close() {}
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        /**
         * These settings are ignored, and frames keep whatever size deliverFrame is given.
         */
        fun setTargetResolution(resolution: Size) = this
        fun setTargetRotation(rotation: Int) = this
        fun setTargetAspectRatio(aspectRatio: Int) = this
        fun build() = ImageAnalysis()
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    var resolutionInfo: ResolutionInfo? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Runs the analyzer on its executor and waits for it, as CameraX holds the next frame back. */
    override fun onFrame(frame: Bitmap) {
        resolutionInfo = ResolutionInfo(Size(frame.width, frame.height))
        val done = CountDownLatch(1)
        executor?.execute {
            try {
                analyzer?.analyze(ImageProxy(frame))
            } finally {
                done.countDown()
            }
        }
        done.await(10, TimeUnit.SECONDS)
    }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageCapture private constructor() : UseCase() {
    class Builder {
        fun build() = ImageCapture()
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    private var frame: Bitmap? = null

    override fun onFrame(frame: Bitmap) {
        this.frame = frame
    }

    /** Takes the camera's current frame. */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val frame = frame
        executor.execute {
            if (frame == null) callback.onError(ImageCaptureException("No frame from the camera"))
            else callback.onCaptureSuccess(ImageProxy(frame))
        }
    }
}
