// Stand-in for CameraX (androidx.camera, not served): only the members this SDK calls, shaped
// like CameraX's so the real library can take its place. The camera device itself is
// ProcessCameraProvider.deliverFrame: frames handed to it go to the bound use cases.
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
    const val RATIO_16_9 = 1
}

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var lensFacing = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }
        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

class ResolutionInfo(val resolution: Size)

class ImageProxy(private val frame: Bitmap) : AutoCloseable {
    val width get() = frame.width
    val height get() = frame.height
    fun toBitmap(): Bitmap = frame
    override fun close() {}
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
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

    fun clearAnalyzer() {
        analyzer = null
    }

    /** Runs the analyzer on its executor and waits for it, as CameraX holds the next frame back. */
    override fun onFrame(frame: Bitmap) {
        resolutionInfo = ResolutionInfo(Size(frame.width, frame.height))
        val analyzer = analyzer ?: return
        val done = CountDownLatch(1)
        executor?.execute {
            try {
                analyzer.analyze(ImageProxy(frame))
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
