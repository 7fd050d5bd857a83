package com.norrilin.acuantcamera.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.norrilin.acuantcamera.R

/**
 * The camera screen's root (container) and the camera frame inside it.
 */
class CameraLayoutBinding private constructor(val root: FrameLayout, val frameLayout: FrameLayout) {
    val container get() = root

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CameraLayoutBinding {
            val root = inflater.inflate(R.layout.camera_layout, parent, false) as FrameLayout
            if (attachToParent) parent?.addView(root)
            return CameraLayoutBinding(root, root.findViewById<FrameLayout>(R.id.frame_layout)!!)
        }
    }
}
