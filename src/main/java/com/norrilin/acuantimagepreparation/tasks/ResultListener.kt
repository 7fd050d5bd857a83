/*
 * Extends the task listener with a callback that receives the finished, saved image.
 */
package com.norrilin.acuantimagepreparation.tasks

import com.norrilin.acuantimagepreparation.models.NorrilinImage
import com.norrilin.common.tasks.TaskListener

interface ResultListener : TaskListener {
    fun onImageReady(norrilinImage: NorrilinImage)
}
