/*
 * Holds the display and timing settings that a capture screen reads, as one Serializable object so
 * that it can travel in a fragment's arguments Bundle. An instance comes either from the
 * constructor's defaults or from the nested Builder, whose build copies its fields into a new
 * instance. CaptureFragment reads alignTimeout as seconds and captureDelay as milliseconds. The
 * colors are ARGB ints from android.graphics.Color.
 */
package com.norrilin.acuantcamera.camera

import android.graphics.Color
import java.io.Serializable

/**
 * Data container for storing camera options.
 */
class CameraOptions(
    val captureDelay: Int = 900,
    val alignTimeout: Int = 2,
    val isGuideVisible: Boolean = true,
    val isBorderVisible: Boolean = true,
    val dimAlpha: Int = 155,
    val frameAlpha: Int = 255,
    val strokeAlpha: Int = 160,
    val textAlpha: Int = 160,
    val hintColor: Int = Color.YELLOW,
    val outlineColor: Int = Color.GREEN,
    val shadowColor: Int = Color.BLACK,
    val errorColor: Int = Color.RED,
    val warningColor: Int = Color.YELLOW,
    val accentColor: Int = Color.GREEN,
    val guideScale: Float = 0.65f,
    val cameraMode: CameraMode = CameraMode.Document,
    val zoomType: ZoomType = ZoomType.Generic
) : Serializable {

    /**
     * Starts from the same values as the constructor defaults. setShowBorder is the only setter,
     * so every other field reaches build unchanged.
     */
    class Builder {
        private var captureDelay = 900
        private var alignTimeout = 2
        private var showGuide = true
        private var showBorder = true
        private var dimAlpha = 155
        private var frameAlpha = 255
        private var strokeAlpha = 160
        private var textAlpha = 160
        private var hintColor = Color.YELLOW
        private var outlineColor = Color.GREEN
        private var shadowColor = Color.BLACK
        private var errorColor = Color.RED
        private var warningColor = Color.YELLOW
        private var accentColor = Color.GREEN
        private var zoomType = ZoomType.Generic
        /**
         * Declared as a val, so every built instance gets 0.65f.
         */
        private val guideScale = .65f

        fun setShowBorder(showBorder: Boolean): Builder {
            this.showBorder = showBorder
            return this
        }

        /**
         * Always passes CameraMode.Document. A different mode is only possible by calling the
         * constructor directly.
         */
        fun build(): CameraOptions = CameraOptions(
            captureDelay = captureDelay,
            alignTimeout = alignTimeout,
            isGuideVisible = showGuide,
            isBorderVisible = showBorder,
            dimAlpha = dimAlpha,
            frameAlpha = frameAlpha,
            strokeAlpha = strokeAlpha,
            textAlpha = textAlpha,
            hintColor = hintColor,
            outlineColor = outlineColor,
            shadowColor = shadowColor,
            errorColor = errorColor,
            warningColor = warningColor,
            accentColor = accentColor,
            guideScale = guideScale,
            cameraMode = CameraMode.Document,
            zoomType = zoomType
        )
    }

    /**
     * Only Document is ever chosen in the code shown, and only as a default.
     */
    enum class CameraMode {
        Document, Mrz, BarcodeOnly
    }

    enum class ZoomType {
        Generic, IdOnly
    }
}
