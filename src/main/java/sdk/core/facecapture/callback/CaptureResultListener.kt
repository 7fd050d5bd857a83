package sdk.core.facecapture.callback

import sdk.core.common.model.SdkError

/**
 * Receives the captured face: the uri of its JPEG, or the error that stopped the capture.
 */
interface CaptureResultListener {
    fun onSuccess(uri: String)
    fun onError(error: SdkError)
}
