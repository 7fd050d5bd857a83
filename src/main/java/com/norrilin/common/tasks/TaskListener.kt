/*
 * Receives errors from a BaseTask, called on that task's own thread.
 */
package com.norrilin.common.tasks

import com.norrilin.common.models.NorrilinError

interface TaskListener {
    fun onError(error: NorrilinError)
}
