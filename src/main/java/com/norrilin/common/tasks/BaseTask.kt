package com.norrilin.common.tasks

import com.norrilin.common.models.NorrilinError

/**
 * Runs process() on a thread of its own; what it throws reaches the listener as an error.
 */
abstract class BaseTask(private val listener: TaskListener) {
    protected abstract fun process()

    fun execute() {
        Thread {
            try {
                process()
            } catch (e: Exception) {
                listener.onError(NorrilinError(-1, e.message, e.toString()))
            }
        }.start()
    }
}
