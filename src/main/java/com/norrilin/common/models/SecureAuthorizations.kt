package com.norrilin.common.models

/**
 * What the licence service allows, as it issues it; nothing is allowed by default.
 */
class SecureAuthorizations(
    val cvml: Boolean = false,
    val ozone: Boolean = false,
    val ozoneMrz: Boolean = false,
    val processingMode: ProcessingMode = ProcessingMode.Default
)

/** Fast looks for the document on every second pixel of every second row. */
enum class ProcessingMode {
    Default, Fast
}
