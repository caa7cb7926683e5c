package com.lanlazo.misnap.core

import android.util.Size
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/**
 * Settings of one capture: what is captured ([useCase]), the licence, the camera, the analysis and
 * NFC reading. A null value means the default that the matching settings helper supplies
 * (DocumentAnalysisSettings, FaceAnalysisSettings, CameraSettings).
 */
@Serializable
data class MiSnapSettings(
    val useCase: UseCase,
    val license: String,
    val camera: Camera = Camera(),
    val analysis: Analysis = Analysis(),
    val nfc: Nfc = Nfc()
) {
    /**
     * Serialized by name, so renaming an entry breaks settings JSON that was already written.
     */
    enum class UseCase {
        ANY_ID,
        ID_FRONT,
        ID_BACK,
        PASSPORT,
        CHECK_FRONT,
        CHECK_BACK,
        FACE,
        BARCODE,
        NFC
    }

    /**
     * The var fields let defaults be filled in place. copy() shares videoRecord and advanced with
     * the original.
     */
    @Serializable
    data class Camera(
        var profile: Profile? = null,
        val videoRecord: VideoRecord = VideoRecord(),
        val advanced: Advanced = Advanced()
    ) {
        /**
         * A null profile is resolved by CameraSettings.
         */
        enum class Profile {
            DOCUMENT_BACK_CAMERA,
            FACE_FRONT_CAMERA,
            FACE_BACK_CAMERA
        }

        @Serializable
        data class VideoRecord(var recordSession: Boolean? = null)

        /**
         * With frameInjection set, images are read from files instead of from the camera.
         */
        @Serializable
        data class Advanced(var frameInjection: FrameInjection? = null)

        /**
         * Frames read from image files instead of a camera.
         *
         * @property imagePaths the images (JPEG or any format the platform decodes), in order
         * @property rotationDegrees rotation reported with each injected frame
         */
        @Serializable
        data class FrameInjection(val imagePaths: List<String>, val rotationDegrees: Int = 0)
    }

    @Serializable
    data class Analysis(
        val document: Document = Document(),
        val face: Face = Face()
    ) {
        /**
         * copy() shares advanced; use clone() when the copy's advanced settings will be changed.
         */
        @Serializable
        data class Document(
            var trigger: Trigger? = null,
            var extractionRequirement: ExtractionRequirement? = null,
            var orientation: Orientation? = null,
            val advanced: Advanced = Advanced()
        ) {
            enum class Trigger { AUTO, MANUAL }

            /**
             * Null resolves per doc type: REQUIRED for MRZ documents, otherwise NONE.
             */
            enum class ExtractionRequirement { NONE, OPTIONAL, REQUIRED }

            /**
             * How the document is held relative to the screen: always landscape, always portrait,
             * or turned with the device.
             */
            enum class Orientation { LANDSCAPE, PORTRAIT, DEVICE }

            /**
             * A deep copy, so changing the copy's advanced settings leaves these alone.
             */
            fun clone(): Document = copy(advanced = advanced.copy())

            /**
             * Thresholds are on the analyzer's 0 to 1000 scales (fill and padding in thousandths
             * of the image width, angles in degrees).
             */
            @Serializable
            data class Advanced(
                var docType: DocType? = null,
                var prioritizedIqaChecks: List<DocumentIqaCheck>? = null,
                var cornerConfidence: Int? = null,
                var minPadding: Int? = null,
                var minHorizontalFillAligned: Int? = null,
                var minHorizontalFillUnaligned: Int? = null,
                var maxAngle: Int? = null,
                var minBrightness: Int? = null,
                var maxBrightness: Int? = null,
                var minContrast: Int? = null,
                var minBusyBackground: Int? = null,
                var minSharpness: Int? = null,
                var minNoGlare: Int? = null,
                var mrzConfidence: Int? = null
            ) {
                // Extraction defaults to REQUIRED only for the types isMrzDocument names. A new
                // MRZ type must be added there too.
                enum class DocType {
                    ANY_ID,
                    ID_FRONT,
                    ID_BACK,
                    PASSPORT,
                    TD1,
                    ONE_LINE_MRZ,
                    CHECK_FRONT,
                    CHECK_BACK;

                    /**
                     * Whether this document carries a machine readable zone.
                     */
                    fun isMrzDocument(): Boolean =
                        this == ID_BACK || this == PASSPORT || this == TD1 || this == ONE_LINE_MRZ
                }
            }
        }

        @Serializable
        data class Face(
            var trigger: Trigger? = null,
            val advanced: Advanced = Advanced()
        ) {
            /**
             * A null trigger is resolved by FaceAnalysisSettings.
             */
            enum class Trigger { AUTO, MANUAL, AUTO_SMILE }

            /**
             * Confidences in thousandths, angles in degrees, fill in thousandths of the image
             * width, padding in pixels, delay in milliseconds.
             */
            @Serializable
            data class Advanced(
                var prioritizedIqaChecks: List<FaceIqaCheck>? = null,
                var minSmileConfidence: Int? = null,
                var minEyesOpenConfidence: Int? = null,
                var maxAngle: Int? = null,
                var minPadding: Int? = null,
                var minHorizontalFill: Int? = null,
                var triggerDelay: Long? = null
            )
        }
    }

    @Serializable
    data class Nfc(val advanced: Advanced = Advanced()) {
        @Serializable
        data class Advanced(var docType: DocType? = null) {
            /**
             * Names the chip layout to read. It is separate from the analysis DocType and may
             * differ from it.
             */
            enum class DocType { PASSPORT, ID, EU_DL }
        }
    }

    /**
     * Writes an [android.util.Size] as its width and height.
     */
    object SizeSerializer : KSerializer<Size> {
        /**
         * The descriptor must hold width at element 0 and height at element 1, matching the
         * indices below.
         */
        override val descriptor: SerialDescriptor = MiSnapSettingsSizeSerializerDescriptor

        /**
         * For example, Size(1920, 1080) is written as element 0 = 1920 and element 1 = 1080.
         */
        override fun serialize(encoder: Encoder, value: Size) = encoder.encodeStructure(descriptor) {
            encodeIntElement(descriptor, 0, value.width)
            encodeIntElement(descriptor, 1, value.height)
        }

        override fun deserialize(decoder: Decoder): Size = decoder.decodeStructure(descriptor) {
            // An element that is absent decodes as 0, so empty input gives Size(0, 0).
            var width = 0
            var height = 0
            while (true) {
                // Elements may arrive in any order. An unknown index throws instead of being
                // skipped.
                when (val index = decodeElementIndex(descriptor)) {
                    0 -> width = decodeIntElement(descriptor, 0)
                    1 -> height = decodeIntElement(descriptor, 1)
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw IllegalArgumentException("Unexpected index $index")
                }
            }
            Size(width, height)
        }
    }
}
