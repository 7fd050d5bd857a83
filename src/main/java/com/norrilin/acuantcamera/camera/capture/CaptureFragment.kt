/*
 * Runs a barcode capture screen on top of the camera view from BaseCameraFragment: it draws a
 * status overlay, feeds camera frames to a BarcodeAnalyzer and reports to cameraListener. On
 * resume, an align countdown starts, with its length set from options.alignTimeout in seconds. If
 * that countdown finishes, onAlignTimeout is called. The first barcode found switches the overlay
 * to Capturing and starts a second countdown of options.captureDelay milliseconds. When it ends,
 * the latest barcode seen goes to onBarcodeCaptured. onPause cancels and clears both timers, and
 * updateState draws nothing until onViewCreated has set up the views.
 */
package com.norrilin.acuantcamera.camera.capture

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.camera.core.ImageAnalysis
import androidx.core.content.res.ResourcesCompat
import com.norrilin.acuantcamera.R
import com.norrilin.acuantcamera.camera.BaseCameraFragment
import com.norrilin.acuantcamera.camera.CameraOptions
import com.norrilin.acuantcamera.databinding.CaptureOverlayBinding
import com.norrilin.acuantcamera.detector.BarcodeAnalyzer

internal class CaptureFragment : BaseCameraFragment() {
    private var binding: CaptureOverlayBinding? = null
    private var statusText: TextView? = null
    private var guideImage: ImageView? = null

    private var alignTimer: CountDownTimer? = null
    private var captureTimer: CountDownTimer? = null

    /**
     * Holds the latest barcode from the analyzer. Detections that arrive during the capture delay
     * overwrite it, so onFinish reports the most recent one.
     */
    private var capturedText: String? = null

    private var overlayBackground: Drawable? = null

    /**
     * Holds the remaining align time in milliseconds. The starting 20000 is replaced in
     * onViewCreated by alignTimeout seconds, for example 2 becomes 2000.
     */
    private var countdownMillis = 20000L

    override fun onCameraReady() {
    }

    override fun setOverlayRotation(rotation: Int) {
        // Only the status text follows the rotation. The guide image keeps the fixed 90 degrees
        // set in updateState.
        statusText?.rotation = rotation.toFloat()
    }

    /**
     * Cancels and clears both timers before the base call, so neither fires afterwards and the
     * next onResume or barcode starts a fresh one.
     */
    override fun onPause() {
        alignTimer?.cancel()
        captureTimer?.cancel()
        alignTimer = null
        captureTimer = null
        super.onPause()
    }

    override fun onResume() {
        // The null check keeps repeated onResume calls from stacking align timers or resetting the
        // overlay to Align.
        if (alignTimer == null) {
            updateState(CaptureState.Align)
            alignTimer = object : CountDownTimer(countdownMillis, 1000L) {
                override fun onFinish() {
                    // Only reports the timeout. alignTimer stays non-null, so another onResume
                    // without an onPause in between will not start a second countdown.
                    cameraListener.onAlignTimeout()
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Keep the remaining time so a restarted countdown continues from it.
                    countdownMillis -= 1000L
                }
            }.apply { start() }
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If binding still holds an overlay from an earlier onViewCreated, it is detached before a
        // new one is inflated. cameraBinding must already be set by the super call above, or the
        // !! throws.
        binding?.root?.let { cameraBinding!!.root.removeView(it) }

        // Passing true for attachToParent adds the overlay to the camera root right away, above
        // the preview.
        binding = CaptureOverlayBinding.inflate(
            LayoutInflater.from(requireContext()),
            cameraBinding!!.root,
            true
        )

        statusText = binding?.statusText
        guideImage = binding?.guideImage
        // Runs on every view creation, which discards any remaining time that onTick had saved.
        countdownMillis = options.alignTimeout * 1000L
        overlayBackground = AppCompatResources.getDrawable(requireContext(), R.drawable.status_background)
    }

    override fun bindCamera(lensFacing: Int, threshold: Float, rotation: Int) {
        // The callback ignores the analyzer's second argument and forwards only the barcode.
        // startCapture then drops null barcodes.
        val analyzer = BarcodeAnalyzer(threshold) { result, _ ->
            startCapture(result.barcode)
        }

        analyzer.start()

        // Requests 1280x960 frames, rotated to match the rotation the caller passes in.
        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(1280, 960))
            .setTargetRotation(rotation)
            .build()
        imageAnalysis.setAnalyzer(cameraExecutor, analyzer)
        bindImageAnalysis(imageAnalysis)
    }

    /**
     * Only the first non-null barcode starts the countdown. Later barcodes just replace
     * capturedText, because captureTimer stays set until onPause.
     */
    private fun startCapture(barcode: String?) {
        if (barcode == null) return
        capturedText = barcode
        if (captureTimer != null) return

        updateState(CaptureState.Capturing)
        // With the default captureDelay of 900, onFinish fires about 900 ms after the first
        // barcode. The 100 ms ticks do nothing.
        captureTimer = object : CountDownTimer(options.captureDelay.toLong(), 100L) {
            override fun onFinish() {
                // capturedText is only ever set to non-null values, so barcode serves just as a
                // type fallback.
                cameraListener.onBarcodeCaptured(capturedText ?: barcode)
            }

            override fun onTick(millisUntilFinished: Long) {}
        }.apply { start() }
    }

    private fun updateState(state: CaptureState) {
        // Nothing changes unless isAdded is true and both views exist.
        if (!isAdded) {
            return
        }
        val guide = guideImage ?: return
        val status = statusText ?: return

        status.visibility = View.VISIBLE

        when (state) {
            CaptureState.Align -> {
                status.background = overlayBackground
                // Falls back to 300 for the width and 24f for the text size only when the context
                // or resources are unavailable.
                status.layoutParams?.width =
                    context?.resources?.getDimension(R.dimen.status_width)?.toInt() ?: 300
                status.textSize = context?.resources?.getDimension(R.dimen.status_text_size) ?: 24f
                status.text = getString(R.string.status_align)
                status.setTextColor(options.hintColor)
                guide.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.guide_image, null))
                // Shows the guide a quarter turn rotated and at 40% opacity, then raises the
                // status above it.
                guide.rotation = 90f
                guide.alpha = 0.4f
                guide.visibility = View.VISIBLE
                status.bringToFront()
            }
            CaptureState.Capturing -> {
                // Hides the guide and switches the status color from hintColor to outlineColor.
                guide.visibility = View.GONE
                status.background = overlayBackground
                status.layoutParams?.width =
                    context?.resources?.getDimension(R.dimen.status_width)?.toInt() ?: 300
                status.textSize = context?.resources?.getDimension(R.dimen.status_text_size) ?: 24f
                status.text = resources.getString(R.string.status_capturing)
                status.setTextColor(options.outlineColor)
            }
        }
    }

    companion object {
        /**
         * Stores the options under the key "options_internal". putSerializable accepts them
         * because CameraOptions is Serializable.
         */
        fun newInstance(norrilinOptions: CameraOptions): CaptureFragment {
            return CaptureFragment().apply {
                arguments = Bundle().apply { putSerializable("options_internal", norrilinOptions) }
            }
        }
    }
}
