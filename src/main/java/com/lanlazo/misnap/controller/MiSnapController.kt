package com.lanlazo.misnap.controller

import android.content.Context
import android.graphics.ImageFormat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.lanlazo.misnap.controller.document.AlignmentController
import com.lanlazo.misnap.controller.document.AnalysisResult
import com.lanlazo.misnap.controller.document.BarcodeAnalysisResult
import com.lanlazo.misnap.controller.document.BarcodeController
import com.lanlazo.misnap.controller.document.DocumentAnalysisResult
import com.lanlazo.misnap.controller.document.FaceAlignmentController
import com.lanlazo.misnap.controller.document.FaceAnalysisResult
import com.lanlazo.misnap.controller.document.FrameAnalyzer
import com.lanlazo.misnap.controller.document.PositionController
import com.lanlazo.misnap.controller.document.StillCaptureController
import com.lanlazo.misnap.core.Barcode
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.FrameUtil
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MiSnapSettings.Analysis.Document.Advanced.DocType
import com.lanlazo.misnap.core.MibiData
import com.lanlazo.misnap.core.Mrz
import com.lanlazo.misnap.detector.MiSnapDocumentDetector
import com.lanlazo.misnap.document.MiSnapBarcodeAnalyzer
import com.lanlazo.misnap.document.MiSnapDocumentAnalyzer
import com.lanlazo.misnap.document.requireDocType
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Runs the frames of one capture through the analyzer that [settings] ask for and publishes what
 * the user should do ([feedback]), the captured frame ([frameResults]) and analysis failures
 * ([errors]).
 *
 * A face use case is analyzed by a face alignment controller, a barcode use case by a barcode
 * controller; any other by a document controller: MRZ documents by an alignment controller, others
 * by a position controller, wrapped in a still capture controller when the document trigger is
 * MANUAL. A captured document frame is also read for a barcode.
 *
 * @param delayMillis while it runs from the first good frame, the user is asked to hold still and
 * frames are dropped
 */
class MiSnapController @JvmOverloads constructor(
    context: Context,
    settings: MiSnapSettings,
    internal val delayMillis: Long = 0L
) {
    /**
     * Holding the application context keeps an activity from being retained; a context whose
     * applicationContext is null is used as given.
     */
    private val appContext = context.applicationContext ?: context
    private val session = MibiData.bindSession()
    /**
     * SupervisorJob keeps one failed frame coroutine from cancelling the scope, so later frames
     * still run; Default keeps analysis off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Only one frame is analyzed at a time; see analyzeFrame.
     */
    private val mutex = Mutex()
    /**
     * Read and written only in logUxpEvent; null means the first action is always logged.
     */
    private var lastLoggedAction: FeedbackResult.UserAction? = null

    /** Set once a frame result is published; later frames are ignored. */
    @Volatile
    private var completed = false

    // Made when a barcode use case starts or a document frame is captured; a face use case needs none.
    private val barcodeAnalyzer by lazy { MiSnapBarcodeAnalyzer(settings.license) }

    internal val controller: FrameAnalyzer = when (settings.useCase) {
        MiSnapSettings.UseCase.FACE -> FaceAlignmentController(settings.analysis.face, settings.license)
        MiSnapSettings.UseCase.BARCODE -> BarcodeController(barcodeAnalyzer)
        else -> {
            // A document type the host leaves null follows the use case of the same name.
            val document = settings.analysis.document.clone().apply {
                // find matches the enum name exactly; a use case with no DocType of the same name
                // leaves the type null.
                advanced.docType = advanced.docType ?: DocType.entries.find { it.name == settings.useCase.name }
            }
            // The clone, not settings.analysis.document, carries the filled-in type, so the
            // alignment controller gets a copy of the analysis settings holding it.
            val documentController = if (document.advanced.requireDocType().isMrzDocument()) {
                AlignmentController(context, settings.analysis.copy(document = document), settings.license)
            } else {
                PositionController(context, document, settings.license)
            }
            // Wrapped so that a ready document asks for the button press rather than being
            // captured.
            if (document.trigger == MiSnapSettings.Analysis.Document.Trigger.MANUAL) {
                StillCaptureController(documentController)
            } else {
                documentController
            }
        }
    }

    /**
     * Volatile because successive frames may run on different Default threads.
     */
    @Volatile
    internal var delayElapsed = false

    @Volatile
    internal var delayLaunched = false

    /**
     * postValue is used because results are posted from Default threads. Values posted before the
     * main thread runs collapse to the latest one.
     */
    internal val feedbackLiveData = MutableLiveData<FeedbackResult>()
    private val frameResultLiveData = MutableLiveData<FrameResult>()
    /**
     * Errors come only from feedback that carries an errorResult; feedback without one leaves the
     * last error in place. The source is only observed while errors is observed.
     */
    private val errorLiveData = MediatorLiveData<ErrorResult>().apply {
        addSource(feedbackLiveData) { feedback -> feedback?.errorResult?.let { value = it } }
    }

    val feedback: LiveData<FeedbackResult>
        get() = feedbackLiveData
    val frameResults: LiveData<FrameResult>
        get() = frameResultLiveData
    val errors: LiveData<ErrorResult>
        get() = errorLiveData

    /**
     * Analyzes [frame] in a coroutine. A frame that arrives while another is analyzed is dropped,
     * unless [forceCapture] asks for it to be captured whatever its analysis says.
     */
    @JvmOverloads
    fun analyzeFrame(frame: Frame, forceCapture: Boolean = false): Job = scope.launch {
        // A forced capture waits for the lock so it is never dropped; other frames use tryLock and
        // are skipped while one is analyzed.
        if (forceCapture) {
            mutex.withLock { analyze(frame, true) }
        } else if (mutex.tryLock()) {
            // Unlocking in finally keeps an exception or cancellation from leaving the mutex held,
            // which would drop every later frame.
            try {
                analyze(frame, false)
            } finally {
                mutex.unlock()
            }
        }
    }

    /**
     * completed is read under the lock, so once a holder publishes a result, no later frame is
     * analyzed.
     */
    private suspend fun analyze(frame: Frame, forceCapture: Boolean) {
        if (!completed) {
            analyzeFrameBody(frame, this, forceCapture)
        }
    }

    /**
     * Stops analysis and releases the analyzers.
     */
    fun release() {
        // Once the scope is cancelled, a frame passed to analyzeFrame no longer runs its analysis.
        scope.cancel()
        controller.release()
    }

    /**
     * Records [userAction] under [code] in the session, once for each change of action.
     */
    internal fun logUxpEvent(code: String, userAction: FeedbackResult.UserAction) {
        // Objects compare by identity, so TOO_FAR, TOO_FAR, NONE logs two events. The name keeps
        // what follows "UserAction$", e.g. "Document$TOO_FAR" or "NONE".
        if (userAction != lastLoggedAction) {
            lastLoggedAction = userAction
            session.addUxpEvent(code, userAction.javaClass.name.substringAfter("UserAction$"))
        }
    }

    internal fun postControllerFeedbackResult(feedbackResult: FeedbackResult) {
        feedbackLiveData.postValue(feedbackResult)
    }

    /**
     * Publishes the action to show; a frame that needs no action, or whose capture is forced,
     * becomes the frame result as a JPEG with the session's data.
     */
    internal fun handleControllerResult(frame: Frame, result: AnalysisResult, forceCapture: Boolean) {
        // Feedback is posted for every analyzed frame, including the one that is captured.
        postControllerFeedbackResult(FeedbackResult(result.action))
        // A forced capture is published whatever action the analysis asked for.
        if (result.action != FeedbackResult.UserAction.NONE && !forceCapture) {
            return
        }
        // Set before the result is built, so the next lock holder skips its frame.
        completed = true
        val mibiData = MibiData.toJsonString(appContext)
        // A document frame is also read for a barcode here; a failure or no barcode gives null. A
        // face result uses the frame the analysis returned, not the one passed in.
        frameResultLiveData.postValue(
            when (result) {
                is DocumentAnalysisResult -> FrameResult.DocumentAnalysis(
                    toJpeg(frame), result.mrz, (barcodeAnalyzer.analyze(frame) as? MiSnapBarcodeAnalyzer.Result.Processed)?.barcode,
                    result.warnings, mibiData, result.licenseExpired
                )
                is BarcodeAnalysisResult -> FrameResult.BarcodeAnalysis(
                    toJpeg(frame), result.barcode, result.warnings, mibiData, result.licenseExpired
                )
                is FaceAnalysisResult -> FrameResult.FaceAnalysis(
                    toJpeg(result.frame), result.warnings, mibiData, result.licenseExpired
                )
            }
        )
    }

    /**
     * JPEG bytes pass through without rotation. NV21 is converted to JPEG, decoded, then rotated
     * and compressed; a failed decode gives an empty array. Other formats are rotated and
     * compressed directly.
     */
    private fun toJpeg(frame: Frame): ByteArray = when (frame.imageFormat) {
        ImageFormat.JPEG -> frame.imageBytes
        ImageFormat.NV21 -> FrameUtil.decodeJpgFrame(FrameUtil.nv21FrameToJpeg(frame))
            ?.let { FrameUtil.rotateAndCompressJpgFrame(it, frame.rotationDegrees, JPEG_QUALITY) } ?: byteArrayOf()
        else -> FrameUtil.rotateAndCompressJpgFrame(frame, frame.rotationDegrees, JPEG_QUALITY)
    }

    private companion object {
        /**
         * Compression quality on the 0–100 scale.
         */
        const val JPEG_QUALITY = 95
    }

    /**
     * What the user should do now; [errorResult] is set when the frame's analysis failed.
     */
    class FeedbackResult(
        val userAction: UserAction,
        val errorResult: ErrorResult? = null
    ) {
        /**
         * Guidance for the user. Its serializers are the delegates in this package; JSON names
         * each action by its class, as `{"type":"<class name>"}`.
         */
        @Serializable(with = UserAction.UserActionSerializer::class)
        sealed class UserAction {
            // Hands each value to the sealed serializer through the encoder, so that JSON sees
            // a polymorphic serializer and writes its "type" key.
            internal object UserActionSerializer : KSerializer<UserAction> {
                /**
                 * Built once; the descriptor is the sealed serializer's, so encoders treat the
                 * value as polymorphic.
                 */
                private val sealedSerializer = UserActionSealedSerializerDelegate()
                override val descriptor: SerialDescriptor = sealedSerializer.descriptor
                override fun serialize(encoder: Encoder, value: UserAction) = encoder.encodeSerializableValue(sealedSerializer, value)
                override fun deserialize(decoder: Decoder): UserAction = decoder.decodeSerializableValue(sealedSerializer)
            }

            object NONE : UserAction() { fun serializer() = NoneSerializerDelegate() }

            /**
             * Every object here must also be listed in DocumentSealedSerializerDelegate under the
             * same serial name as its own delegate.
             */
            sealed class Document : UserAction() {
                companion object { fun serializer() = DocumentSealedSerializerDelegate() }
                object NOT_FOUND : Document() { fun serializer() = DocumentNotFoundSerializerDelegate() }
                object MRZ_NOT_FOUND : Document() { fun serializer() = DocumentMrzNotFoundSerializerDelegate() }
                object STRAIGHTEN : Document() { fun serializer() = DocumentStraightenSerializerDelegate() }
                object TOO_FAR : Document() { fun serializer() = DocumentTooFarSerializerDelegate() }
                object TOO_CLOSE : Document() { fun serializer() = DocumentTooCloseSerializerDelegate() }
                object TOO_DARK : Document() { fun serializer() = DocumentTooDarkSerializerDelegate() }
                object TOO_BRIGHT : Document() { fun serializer() = DocumentTooBrightSerializerDelegate() }
                object REDUCE_GLARE : Document() { fun serializer() = DocumentReduceGlareSerializerDelegate() }
                object USE_DARK_BACKGROUND : Document() { fun serializer() = DocumentUseDarkBackgroundSerializerDelegate() }
                object USE_PLAIN_BACKGROUND : Document() { fun serializer() = DocumentUsePlainBackgroundSerializerDelegate() }
                object WRONG_DOCUMENT : Document() { fun serializer() = DocumentWrongDocumentSerializerDelegate() }
                object PRESS_MANUAL_BUTTON : Document() { fun serializer() = DocumentPressManualButtonSerializerDelegate() }
                object HOLD_STILL : Document() { fun serializer() = DocumentHoldStillSerializerDelegate() }
            }

            sealed class Barcode : UserAction() {
                companion object { fun serializer() = BarcodeSealedSerializerDelegate() }
                object NOT_FOUND : Barcode() { fun serializer() = BarcodeNotFoundSerializerDelegate() }
            }

            /**
             * The Face object delegates are typed KSerializer<Any>.
             */
            sealed class Face : UserAction() {
                companion object { fun serializer() = FaceSealedSerializerDelegate() }
                object NOT_FOUND : Face() { fun serializer() = FaceNotFoundSerializerDelegate() }
                object MULTIPLE_FACES : Face() { fun serializer() = FaceMultipleFacesSerializerDelegate() }
                object STRAIGHTEN : Face() { fun serializer() = FaceStraightenSerializerDelegate() }
                object TOO_FAR : Face() { fun serializer() = FaceTooFarSerializerDelegate() }
                object TOO_CLOSE : Face() { fun serializer() = FaceTooCloseSerializerDelegate() }
                object OPEN_EYES : Face() { fun serializer() = FaceOpenEyesSerializerDelegate() }
                object SMILE : Face() { fun serializer() = FaceSmileSerializerDelegate() }
                object STOP_SMILE : Face() { fun serializer() = FaceStopSmileSerializerDelegate() }
                object PRESS_MANUAL_BUTTON : Face() { fun serializer() = FacePressManualButtonSerializerDelegate() }
                object HOLD_STILL : Face() { fun serializer() = FaceHoldStillSerializerDelegate() }
            }
        }
    }

    /**
     * The captured frame as JPEG bytes, with what its analysis read, its warnings and the
     * session's data as JSON.
     */
    sealed class FrameResult {
        /**
         * frame holds JPEG bytes and may be empty when an NV21 frame could not be decoded.
         */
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

    /**
     * Why a frame could not be analyzed.
     */
    sealed class ErrorResult {
        /**
         * Each wraps the failure of the analyzer named by the case.
         */
        data class DocumentAnalysis(val failure: MiSnapDocumentAnalyzer.Result.Failure) : ErrorResult()
        data class DocumentDetection(val failure: MiSnapDocumentDetector.Result.Failure) : ErrorResult()
        data class FaceAnalysis(val failure: MiSnapFaceAnalyzer.Result.Failure) : ErrorResult()
        data class BarcodeAnalysis(val failure: MiSnapBarcodeAnalyzer.Result.Failure) : ErrorResult()
    }
}
