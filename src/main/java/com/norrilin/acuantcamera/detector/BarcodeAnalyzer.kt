package com.norrilin.acuantcamera.detector

import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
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
            val luminance = RGBLuminanceSource(frame.width, frame.height, pixels).matrix
            for (i in luminance.indices) luminance[i] = if ((luminance[i].toInt() and 0xFF) < threshold * 255) 0 else -1
            val source = PlanarYUVLuminanceSource(luminance, frame.width, frame.height, 0, 0, frame.width, frame.height, false)
            val result = try {
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
            } catch (e: NotFoundException) {
                null
            }
            mainHandler.post { callback(BarcodeResult(result?.text), result?.resultPoints) }
        }
    }
}
