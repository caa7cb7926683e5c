// TEMPORARY stand-in: only the nested types of the controller part's MiSnapController that
// workflow/ uses, with the same shapes. Replaced by controller/ at merge (this root is dropped).
package com.lanlazo.misnap.controller

import com.lanlazo.misnap.core.Barcode
import com.lanlazo.misnap.core.Mrz
import kotlinx.serialization.Serializable

class MiSnapController private constructor() {
    class FeedbackResult(val userAction: UserAction) {
        @Serializable
        sealed class UserAction {
            @Serializable object NONE : UserAction()

            @Serializable
            sealed class Document : UserAction() {
                @Serializable object NOT_FOUND : Document()
                @Serializable object MRZ_NOT_FOUND : Document()
                @Serializable object STRAIGHTEN : Document()
                @Serializable object TOO_FAR : Document()
                @Serializable object TOO_CLOSE : Document()
                @Serializable object TOO_DARK : Document()
                @Serializable object TOO_BRIGHT : Document()
                @Serializable object REDUCE_GLARE : Document()
                @Serializable object USE_DARK_BACKGROUND : Document()
                @Serializable object USE_PLAIN_BACKGROUND : Document()
                @Serializable object WRONG_DOCUMENT : Document()
                @Serializable object PRESS_MANUAL_BUTTON : Document()
                @Serializable object HOLD_STILL : Document()
            }

            @Serializable
            sealed class Barcode : UserAction() {
                @Serializable object NOT_FOUND : Barcode()
            }

            @Serializable
            sealed class Face : UserAction() {
                @Serializable object NOT_FOUND : Face()
                @Serializable object MULTIPLE_FACES : Face()
                @Serializable object STRAIGHTEN : Face()
                @Serializable object TOO_FAR : Face()
                @Serializable object TOO_CLOSE : Face()
                @Serializable object OPEN_EYES : Face()
                @Serializable object SMILE : Face()
                @Serializable object STOP_SMILE : Face()
                @Serializable object PRESS_MANUAL_BUTTON : Face()
                @Serializable object HOLD_STILL : Face()
            }
        }
    }

    sealed class FrameResult {
        class DocumentAnalysis(
            val frame: ByteArray,
            val mrz: Mrz?,
            val barcode: Barcode?,
            val warnings: List<FeedbackResult.UserAction>,
            val mibiData: String,
            val licenseExpired: Boolean
        ) : FrameResult()

        class BarcodeAnalysis(
            val frame: ByteArray,
            val barcode: Barcode?,
            val warnings: List<FeedbackResult.UserAction>,
            val mibiData: String,
            val licenseExpired: Boolean
        ) : FrameResult()

        class FaceAnalysis(
            val frame: ByteArray,
            val warnings: List<FeedbackResult.UserAction>,
            val mibiData: String,
            val licenseExpired: Boolean
        ) : FrameResult()
    }
}
