/*
 * Holds the status text and guide image found in the inflated capture overlay layout.
 */
package com.norrilin.acuantcamera.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.norrilin.acuantcamera.R

class CaptureOverlayBinding private constructor(val root: View) {
    /**
     * Each lookup throws NullPointerException when the layout lacks its id.
     */
    val statusText = root.findViewById<TextView>(R.id.status_text)!!
    val guideImage = root.findViewById<ImageView>(R.id.guide_image)!!

    companion object {
        /**
         * The parent, when given, only supplies layout params; the view is added to it just when
         * attachToParent is true.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            CaptureOverlayBinding(inflater.inflate(R.layout.capture_overlay, parent, false).also {
                if (attachToParent) parent?.addView(it)
            })
    }
}
