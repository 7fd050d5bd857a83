/*
 * Lists the face conditions a detector can report, one of them good.
 */
package sdk.core.facecapture.detector

enum class FaceState {
    NoFace, FaceTooFar, FaceTooClose, FaceAngled, EyesClosed, GoodFace
}
