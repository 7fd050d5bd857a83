package com.norrilin.common.models

/**
 * An error reported by the SDK: its code, a message and, where there is one, a description.
 */
class NorrilinError(val code: Int, val message: String?, val description: String? = null)
