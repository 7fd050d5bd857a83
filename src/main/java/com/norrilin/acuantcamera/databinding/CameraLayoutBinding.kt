/*
 * Wraps the inflated camera layout, whose root must be a FrameLayout holding a FrameLayout with id
 * frame_layout.
 */
package com.norrilin.acuantcamera.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.norrilin.acuantcamera.R

/**
 * The camera screen's root (container) and the camera frame inside it.
 */
class CameraLayoutBinding private constructor(val root: FrameLayout) {
    val container get() = root
    /**
     * Throws NullPointerException at construction when the layout lacks frame_layout.
     */
    val frameLayout = root.findViewById<FrameLayout>(R.id.frame_layout)!!

    companion object {
        /**
         * Inflates detached, so the parent only gives layout params, then adds the root when
         * attachToParent is true.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            CameraLayoutBinding(inflater.inflate(R.layout.camera_layout, parent, false) as FrameLayout).also {
                if (attachToParent) parent?.addView(it.root)
            }
    }
}
