/*
 * Lets face-capture code use NorrilinError as SdkError, constructor included.
 */
package sdk.core.common.model

typealias SdkError = com.norrilin.common.models.NorrilinError
