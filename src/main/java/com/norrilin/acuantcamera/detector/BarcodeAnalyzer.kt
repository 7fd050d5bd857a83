package com.norrilin.acuantcamera.detector

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultPoint
import com.google.zxing.common.HybridBinarizer

class BarcodeResult(val barcode: String?)

/**
 * Decodes the barcode in each frame with ZXing, once start() is called, and reports on the main
 * thread the text (null when the frame holds none) and where the barcode was found. Pixels darker
 * than threshold (a share of full brightness) read as bars.
 */
class BarcodeAnalyzer(
    private val threshold: Float,
    private val callback: (BarcodeResult, Array<ResultPoint>?) -> Unit
) : ImageAnalysis.Analyzer {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val reader = MultiFormatReader()

    @Volatile
    private var running = false

    fun start() {
        running = true
    }

    override fun analyze(image: ImageProxy) {
        image.use {
            if (!running) return
            val frame = it.toBitmap()
            val pixels = IntArray(frame.width * frame.height)
            frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
            for (i in pixels.indices) {
                val luma = (Color.red(pixels[i]) * 299 + Color.green(pixels[i]) * 587 + Color.blue(pixels[i]) * 114) / 1000
                pixels[i] = if (luma < threshold * 255) Color.BLACK else Color.WHITE
            }
            val result = try {
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(frame.width, frame.height, pixels))))
            } catch (e: NotFoundException) {
                null
            }
            mainHandler.post { callback(BarcodeResult(result?.text), result?.resultPoints) }
        }
    }
}
