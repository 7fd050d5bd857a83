/*
 * Keeps the last face rect and hint given to update, picks the stroke colour for that hint from
 * the current options, and asks the overlay view to repaint; draw then strokes the rect.
 */
package com.norrilin.acuantfacecapture.overlays

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import com.norrilin.acuantfacecapture.camera.guidance.GuidanceHint
import sdk.core.facecapture.model.FaceCaptureOptions

/**
 * Draws the face's box, in the options' colour for the hint, with a stroke a hundredth of the
 * camera view's width.
 */
class FaceOverlayController(private val overlay: View) {
    private var options = FaceCaptureOptions()
    private var rect: Rect? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    fun setOptions(options: FaceCaptureOptions) {
        this.options = options
    }

    fun setViewWidth(width: Int) {
        // E.g. a 1080-pixel-wide view gives a 10.8-pixel stroke.
        paint.strokeWidth = width / 100f
    }

    fun update(rect: Rect?, hint: GuidanceHint) {
        this.rect = rect
        // Any hint not listed falls to the error colour.
        paint.color = when (hint) {
            GuidanceHint.Align -> options.colorDefault
            GuidanceHint.Blink, GuidanceHint.Hold -> options.colorHold
            GuidanceHint.Capturing -> options.colorCapturing
            else -> options.colorError
        }
        // postInvalidate can be called from any thread.
        overlay.postInvalidate()
    }

    fun draw(canvas: Canvas) {
        // Draws nothing when update last received null.
        rect?.let { canvas.drawRect(it, paint) }
    }
}
