/*
 * Guides a user through a face capture and then triggers it: a FaceDetector set as the camera's
 * image analyzer reports a face rect and state for each analysed frame, and processFaceState maps
 * that rect into view coordinates, chooses a GuidanceHint and pushes it to both the graphic
 * overlay and the overlay controller. The fields previousRect, holdStartTime, the blink flags and
 * lastFaceState carry state from one frame to the next. Only a steady face, with a completed blink
 * when enabled, that stays steady for options.totalCaptureTime seconds calls captureImage.
 * onViewCreated builds the overlay views, and onResume then creates and attaches the controller.
 */
package com.norrilin.acuantfacecapture.camera.guidance

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.camera.core.ImageAnalysis
import com.norrilin.acuantfacecapture.camera.CameraFragment
import com.norrilin.acuantfacecapture.overlays.FaceOverlayController
import com.norrilin.acuantfacecapture.overlays.FacialGraphicOverlay
import kotlin.math.ceil
import sdk.core.common.model.SdkError
import sdk.core.facecapture.callback.CaptureResultListener
import sdk.core.facecapture.databinding.FaceLayoutBinding
import sdk.core.facecapture.detector.FaceDetector
import sdk.core.facecapture.detector.FaceState
import sdk.core.facecapture.model.FaceCaptureOptions
import sdk.core.facecapture.util.FaceGeometry

class FaceCaptureFragment : CameraFragment() {

    private var binding: FaceLayoutBinding? = null
    private var graphicOverlay: FacialGraphicOverlay? = null
    private var overlayController: FaceOverlayController? = null
    private var guideImage: ImageView? = null

    /**
     * Transformed rect from the previous frame, used only by hasMoved; it becomes null after a
     * frame without a usable rect, so the next frame cannot report KeepSteady.
     */
    private var previousRect: Rect? = null
    /**
     * Start of the hold countdown, reset to the current time whenever guidance other than Hold or
     * Capturing is shown.
     */
    private var holdStartTime: Long = System.currentTimeMillis()
    private var blinkCheckEnabled = false
    /**
     * Becomes true only after the sequence GoodFace, then EyesClosed, then GoodFace has been
     * observed across consecutive frames.
     */
    private var eyesClosedSeen = false
    private var goodFaceSeen = false
    private var lastFaceState: FaceState = FaceState.NoFace

    /**
     * Runs once per detector callback and ends by saving this frame's state and rect for
     * comparison with the next frame.
     */
    private fun processFaceState(rect: Rect?, faceState: FaceState) {
        // Do not process face if capture is finished
        if (isCaptureDone || !isAdded) return

        val imageDimensions = imageAnalysis?.resolutionInfo?.resolution
        val frameLayout = cameraContainer?.frameLayout

        // The rect stays null if the rect, the analysis resolution or the frame layout is missing;
        // the containment check below is then skipped and the detector's state is used unchanged.
        val rectTransformed = if (rect != null && imageDimensions != null && frameLayout != null) {
            // Keep shorthand of overlay width
            overlayController?.setViewWidth(frameLayout.width)
            // Transform rect to overlay coordinates
            FaceGeometry.toView(rect, imageDimensions, frameLayout)
        } else null

        // Check if face is outside the frame layout
        val state = if (
            frameLayout != null
            && rectTransformed != null
            && !Rect(
                frameLayout.left,
                frameLayout.top,
                frameLayout.right,
                frameLayout.bottom
            ).contains(rectTransformed)
        ) FaceState.NoFace else faceState

        // The guide image is hidden by default and shown again only in the NoFace branch.
        guideImage?.visibility = View.INVISIBLE

        when (state) {
            FaceState.NoFace -> {
                // Try to align face in the middle of view finder
                guideImage?.visibility = View.VISIBLE
                graphicOverlay?.setHint(GuidanceHint.Align)
                overlayController?.update(null, GuidanceHint.Align)
                // Each corrective hint restarts the timer and clears the blink progress, so the
                // countdown and the blink both start over.
                restartHoldTimer(true)
            }

            FaceState.FaceTooFar -> {
                graphicOverlay?.setHint(GuidanceHint.MoveCloser)
                overlayController?.update(rectTransformed, GuidanceHint.MoveCloser)
                restartHoldTimer(true)
            }

            FaceState.FaceTooClose -> {
                graphicOverlay?.setHint(GuidanceHint.MoveBack)
                overlayController?.update(rectTransformed, GuidanceHint.MoveBack)
                restartHoldTimer(true)
            }

            FaceState.FaceAngled -> {
                graphicOverlay?.setHint(GuidanceHint.FixRotation)
                overlayController?.update(rectTransformed, GuidanceHint.FixRotation)
                restartHoldTimer(true)
            }

            else -> {
                // Compares against the previous frame only; for example, a movement of 30 against
                // the threshold of 22 shows KeepSteady and restarts the countdown.
                if (hasMoved(previousRect, rectTransformed)) {
                    // User moves too much, ask to stay steady and reset hold timer

                    graphicOverlay?.setHint(GuidanceHint.KeepSteady)
                    overlayController?.update(rectTransformed, GuidanceHint.KeepSteady)
                    restartHoldTimer(true)
                } else if (blinkCheckEnabled && !eyesClosedSeen) {
                    // User stays steady, but needs to blink

                    if (
                        goodFaceSeen
                        && lastFaceState == FaceState.EyesClosed
                        && state == FaceState.GoodFace
                    ) eyesClosedSeen = true
                    // This runs after the check above, so the first GoodFace frame cannot also
                    // complete the blink; at least one EyesClosed frame must come between two
                    // GoodFace frames.
                    if (state == FaceState.GoodFace) goodFaceSeen = true

                    graphicOverlay?.setHint(GuidanceHint.Blink)
                    // The timer is restarted on each blink frame, including the frame that
                    // completes the blink, so the full hold period counts from that point.
                    overlayController?.update(rectTransformed, GuidanceHint.Blink)
                    // Restart timer without resetting blink state
                    restartHoldTimer(false)
                } else if (System.currentTimeMillis() - holdStartTime < (options.totalCaptureTime * 1000)) {
                    // User stays steady, (potentially blinked), now needs to hold until countdown

                    graphicOverlay?.showCountdown(
                        GuidanceHint.Hold,
                        options.totalCaptureTime - ceil(((System.currentTimeMillis() - holdStartTime) / 1000).toDouble()).toInt()
                    )
                    // The countdown value passed above uses whole-second Long division before
                    // ceil; with totalCaptureTime 3 and 1500 ms elapsed it becomes 3 - 1 = 2.
                    overlayController?.update(rectTransformed, GuidanceHint.Hold)
                } else {
                    // Set state to capturing

                    graphicOverlay?.setHint(GuidanceHint.Capturing)
                    overlayController?.update(rectTransformed, GuidanceHint.Capturing)
                    // The guard at the top of processFaceState stops later frames only once
                    // isCaptureDone reports true; the results are forwarded unchanged to
                    // captureCallback.
                    if (!isCaptureDone) captureImage(object : CaptureResultListener {
                        override fun onSuccess(uri: String) {
                            captureCallback.onSuccess(uri)
                        }

                        override fun onError(error: SdkError) {
                            captureCallback.onError(error)
                        }
                    })
                }
            }
        }

        // Stores the state after the out-of-frame override, so a face outside the layout counts as
        // NoFace in the next frame's blink check.
        lastFaceState = state
        previousRect = rectTransformed
    }

    /**
     * Passing false keeps the blink progress while still moving the countdown start to now.
     */
    private fun restartHoldTimer(clearBlink: Boolean) {
        if (clearBlink) {
            eyesClosedSeen = false
            goodFaceSeen = false
        }
        holdStartTime = System.currentTimeMillis()
    }

    /**
     * The flag is read on every frame, so it takes effect from the next analysed frame, and
     * nothing here sets it back to false.
     */
    fun enableBlinkCheck() {
        blinkCheckEnabled = true
    }

    /**
     * Overlay references are dropped before super runs. onResume builds a new controller when one is
     * missing.
     */
    override fun onDestroyView() {
        graphicOverlay?.clear()
        graphicOverlay = null
        overlayController = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // The controller is created once and kept, but it is added to the overlay again each time
        // onResume runs.
        graphicOverlay?.let { overlay ->
            if (overlayController == null) {
                overlayController = FaceOverlayController(overlay).apply { setOptions(options) }
            }
            overlay.addOverlay(overlayController!!)
        }
    }

    override fun onPause() {
        // Clearing the timer and blink progress here means that after a resume the user starts
        // again from alignment.
        restartHoldTimer(true)
        graphicOverlay?.clear()
        overlayController?.update(null, GuidanceHint.Align)
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Removes any layout inflated by an earlier call, so that repeated view creation does not
        // stack several overlays in the container.
        binding?.root?.let { cameraContainer!!.container.removeView(it) }
        // Create the views
        binding = FaceLayoutBinding.inflate(
            LayoutInflater.from(requireContext()),
            cameraContainer!!.container,
            true
        )
        graphicOverlay = binding?.graphicOverlay
        guideImage = binding?.guideImage

        // Set to 60% opacity
        guideImage?.imageAlpha = 153

        graphicOverlay?.setOptions(options)
    }

    override fun startCamera(aspectRatio: Int, rotation: Int) {
        // If the detector cannot be built, the error goes to captureCallback and no analysis use
        // case is bound, so processFaceState is never called.
        val faceDetector = try {
            FaceDetector { rect, state ->
                processFaceState(
                    rect,
                    state
                )
            }
        } catch (e: IllegalStateException) {
            captureCallback.onError(
                SdkError(
                    -9999,
                    "Unexpected error occurred, usually indicates a try catch caught an error that was not expected to be hit.",
                    e.toString()
                )
            )
            return
        }

        // The analysis use case follows the aspect ratio and rotation the caller passes in;
        // processFaceState reads its resolution to transform the rects.
        val imageAnalyzer = ImageAnalysis.Builder()
            .setTargetAspectRatio(aspectRatio)
            .setTargetRotation(rotation)
            .build()

        // Create an instance of the face detector and create and set an analyser
        imageAnalyzer.setAnalyzer(analysisExecutor, faceDetector)
        bindUseCase(imageAnalyzer)

    }

    companion object {
        /**
         * Options are serialized into the Bundle under "options_internal" and set as the arguments.
         */
        fun newInstance(norrilinOptions: FaceCaptureOptions) =
            FaceCaptureFragment().apply {
                arguments = Bundle().apply { putSerializable("options_internal", norrilinOptions) }
            }

        /**
         * KeepSteady needs both rects present and a movement above 22.
         */
        private fun hasMoved(oldPosition: Rect?, newPosition: Rect?) =
            oldPosition != null && newPosition != null && FaceGeometry.movement(
                oldPosition,
                newPosition
            ) > 22f
    }
}
