/*
 * A view that draws each added FaceOverlayController, then on top the hint text from the
 * face_hints array, with a countdown appended when it is positive. Setters only record state and
 * post an invalidate, so drawing happens on the next frame.
 */
package com.norrilin.acuantfacecapture.overlays

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.norrilin.acuantfacecapture.camera.guidance.GuidanceHint
import sdk.core.facecapture.R
import sdk.core.facecapture.model.FaceCaptureOptions

/**
 * Shows the current hint as text, with the Hold countdown, over the overlays added to it.
 */
class FacialGraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * A set, so adding the same controller twice draws it once.
     */
    private val overlays = mutableSetOf<FaceOverlayController>()
    /**
     * Indexed by GuidanceHint ordinal, so the array needs an entry for each hint in enum order.
     */
    private val hints = resources.getStringArray(R.array.face_hints)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        // 20 density-independent pixels: at density 3 this is 60 px.
        textSize = resources.displayMetrics.density * 20
    }

    var hint: GuidanceHint? = null
        private set
    var countdown = 0
        private set

    fun setOptions(options: FaceCaptureOptions) {
        paint.color = options.colorDefault
    }

    /**
     * Resets any countdown to 0.
     */
    fun setHint(hint: GuidanceHint) = showCountdown(hint, 0)

    fun showCountdown(hint: GuidanceHint, seconds: Int) {
        this.hint = hint
        countdown = seconds
        postInvalidate()
    }

    fun addOverlay(overlay: FaceOverlayController) {
        overlays += overlay
        postInvalidate()
    }

    fun clear() {
        overlays.clear()
        // The countdown is left as is, but nothing shows until a hint is set again, which replaces
        // it.
        hint = null
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        overlays.forEach { it.draw(canvas) }
        val hint = hint ?: return
        // E.g. countdown 3 appends " 3"; at 0 or below the hint shows alone.
        val text = if (countdown > 0) "${hints[hint.ordinal]} $countdown" else hints[hint.ordinal]
        // Centred horizontally with the baseline two text sizes from the top: 120 px for 60 px
        // text.
        canvas.drawText(text, width / 2f, paint.textSize * 2, paint)
    }
}
