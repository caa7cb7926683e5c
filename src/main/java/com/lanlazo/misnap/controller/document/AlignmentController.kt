/*
 * Combines document corner analysis with MRZ reading to produce one feedback result per camera
 * frame. Each frame goes through the corner controller first. While no MRZ is cached and the doc
 * type is not PASSPORT, the MRZ detector chooses the three-line or one-line position controller to
 * read it. The MRZ persists across frames, and a display listener keeps the device orientation
 * current for the rotation choice. Callers must call release to free the controllers and
 * unregister the listener.
 */
package com.lanlazo.misnap.controller.document

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import com.lanlazo.misnap.controller.MiSnapController.ErrorResult
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MiSnapSettings.Analysis.Document.ExtractionRequirement
import com.lanlazo.misnap.core.Mrz
import com.lanlazo.misnap.core.OrientationUtil
import com.lanlazo.misnap.detector.MiSnapDocumentDetector
import com.lanlazo.misnap.document.getDocumentExtractionRequirement
import com.lanlazo.misnap.document.getOrientation
import com.lanlazo.misnap.document.requireDocType
import java.lang.ref.WeakReference

internal class AlignmentController(
    activityContext: Context,
    private val settings: MiSnapSettings.Analysis,
    private var deviceOrientation: Int,
    private val cornerDocumentController: PositionController,
    private val mrz3LineDocumentController: PositionController,
    private val mrz1LineDocumentController: PositionController,
    private val documentDetector: MiSnapDocumentDetector
) : FrameAnalyzer {
    /**
     * Each of the three position controllers gets its own clone of the document settings, and both
     * MRZ controllers have a forced doc type: TD1 for three-line reads and ONE_LINE_MRZ for
     * one-line reads.
     */
    constructor(context: Context, settings: MiSnapSettings.Analysis, license: String) : this(
        context,
        settings,
        OrientationUtil.getDeviceCurrentBasicOrientation(context),
        PositionController(context, settings.document.clone(), license),
        PositionController(
            context,
            settings.document.clone()
                .apply {
                    advanced.docType = MiSnapSettings.Analysis.Document.Advanced.DocType.TD1
                },
            license
        ),
        PositionController(
            context,
            settings.document.clone()
                .apply {
                    advanced.docType = MiSnapSettings.Analysis.Document.Advanced.DocType.ONE_LINE_MRZ
                },
            license
        ),
        MiSnapDocumentDetector(license, MiSnapDocumentDetector.DetectorType.MRZ_DETECTOR)
    )

    /**
     * Once non-null, this is only replaced by another non-null MRZ and never cleared, so later
     * frames keep reporting it even when they no longer read one.
     */
    private var mrz: Mrz? = null

    /**
     * Held weakly, so the listener and release do nothing once the context is gone.
     */
    private val contextRef = WeakReference(activityContext)

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {

        }

        // Updates the orientation that analyze uses for the aligned-or-rotated decision on each
        // display change.
        override fun onDisplayChanged(displayId: Int) {
            if (contextRef.get() != null) {
                deviceOrientation = OrientationUtil.getDeviceCurrentBasicOrientation(activityContext)
            }
        }

        override fun onDisplayRemoved(displayId: Int) {

        }
    }

    init {
        val displayManager = (activityContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
        // Callbacks run on the constructing thread's looper, or on the main looper when that
        // thread has none.
        val displayHandler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        displayManager.registerDisplayListener(displayListener, displayHandler)
    }

    override suspend fun analyze(frame: Frame): AnalysisResult {
        // The returned result copies this call's action, IQA result, warnings, corners and license
        // flag on every frame.
        val result = cornerDocumentController.analyze(frame)

        // Capture the MRZ for later analysis, if provided
        result.mrz?.let {
            mrz = it
        }

        // Determine rotation
        val rotationDegrees = if (OrientationUtil.isDocumentAlignedWithImage(
                deviceOrientation,
                settings.document.getOrientation(deviceOrientation),
                frame.rotationDegrees
            )
        ) {
            // The detector only ever receives 0 (the document is aligned with the image for the
            // current orientation) or 90 (it is not).
            0
        } else {
            90 // Use basic rotation
        }

        // After the first successful read, the detector no longer runs, and for PASSPORT it never
        // runs.
        if (mrz == null
            && settings.document.advanced.requireDocType() != MiSnapSettings.Analysis.Document.Advanced.DocType.PASSPORT
        ) { // Check for MRZ detections if it is not yet found
            when (val mrzDetectionResult =
                documentDetector.findDetections(frame, result.fourCorners, rotationDegrees)) {
                is MiSnapDocumentDetector.Result.Processed -> {
                    // Only the first detection counts: MRZ_3LINE rereads the frame with the TD1
                    // controller, MRZ_1LINE uses the one-line controller, and anything else or an
                    // empty list leaves mrz null.
                    mrz = when (mrzDetectionResult.detections.firstOrNull()) {
                        MiSnapDocumentDetector.Detections.MRZ_3LINE ->
                            mrz3LineDocumentController.analyze(frame).mrz
                        MiSnapDocumentDetector.Detections.MRZ_1LINE ->
                            mrz1LineDocumentController.analyze(frame).mrz
                        else -> null
                    }
                }
                is MiSnapDocumentDetector.Result.Failure ->
                    throw AnalysisException(ErrorResult.DocumentDetection(mrzDetectionResult))
            }
        }

        // Update the result with the latest mrz result
        return if (
            result.action == UserAction.NONE // Document is good
            && mrz == null
            && settings.document.getDocumentExtractionRequirement() == ExtractionRequirement.REQUIRED
        ) {
            // A good document with no MRZ becomes MRZ_NOT_FOUND only when extraction is REQUIRED.
            // Under any other requirement, a NONE action passes through unchanged.
            DocumentAnalysisResult(
                UserAction.Document.MRZ_NOT_FOUND,
                result.iqasResult,
                result.warnings,
                result.fourCorners,
                result.glareCorners,
                null, // Do not return MRZ if requirement is not met
                result.licenseExpired
            )
        } else {
            // The corner action is kept, but the attached MRZ may have been read from an earlier
            // frame.
            DocumentAnalysisResult(
                result.action,
                result.iqasResult,
                result.warnings,
                result.fourCorners,
                result.glareCorners,
                mrz,
                result.licenseExpired
            )
        }
    }

    /**
     * All three controllers are freed here, but the detector is not. The listener is unregistered
     * only while the context is still alive.
     */
    override fun release() {
        cornerDocumentController.release()
        mrz1LineDocumentController.release()
        mrz3LineDocumentController.release()
        (contextRef.get()?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.unregisterDisplayListener(displayListener)
    }
}
