package com.lanlazo.misnap.controller.document

import androidx.annotation.VisibleForTesting
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.MULTIPLE_FACES
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.NOT_FOUND
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.OPEN_EYES
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.STRAIGHTEN
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.TOO_CLOSE
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.TOO_FAR
import com.lanlazo.misnap.core.FaceIqaCheck
import com.lanlazo.misnap.core.FaceIqaCheck.EYES_OPEN
import com.lanlazo.misnap.core.FaceIqaCheck.FACE_CLOSE_ENOUGH
import com.lanlazo.misnap.core.FaceIqaCheck.FACE_PRESENT
import com.lanlazo.misnap.core.FaceIqaCheck.FACE_WITHIN_BOUNDS
import com.lanlazo.misnap.core.FaceIqaCheck.GOOD_ANGLE
import com.lanlazo.misnap.core.FaceIqaCheck.SINGLE_FACE
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer.Result.Processed.FaceCheck
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer.Result.Processed.FaceCheck.IS_FACE_FOUND
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer.Result.Processed.FaceCheck.IS_FACE_WITHIN_MAX_ANGLE
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer.Result.Processed.FaceCheck.IS_FACE_WITHIN_MIN_FILL
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer.Result.Processed.FaceCheck.IS_FACE_WITHIN_MIN_PADDING
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer.Result.Processed.FaceCheck.IS_SINGLE_FACE_DETECTED
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer.Result.Processed.FaceCheck.IS_WITH_EYES_OPEN

/**
 *
 * @return [UserAction] the corresponding [FaceIqaCheck] alerts the user to
 */
@VisibleForTesting
internal fun FaceIqaCheck.toUserAction(): UserAction = when (this) {
    // Each check maps to the action that fixes its failure, not to the check's own name.
    FACE_PRESENT -> NOT_FOUND
    GOOD_ANGLE -> STRAIGHTEN
    // Failing the minimum-fill check means the face is too small in frame, so the user moves
    // closer.
    FACE_CLOSE_ENOUGH -> TOO_FAR
    // Failing the padding check means the face reaches past the margins, so the user moves back.
    FACE_WITHIN_BOUNDS -> TOO_CLOSE
    EYES_OPEN -> OPEN_EYES
    SINGLE_FACE -> MULTIPLE_FACES
}

/**
 *
 * @return Whether this [FaceIqaCheck] requirement is met based on the provided [FaceCheck]s
 */
private fun FaceIqaCheck.isMet(passedChecks: List<FaceCheck>): Boolean = passedChecks.contains(
    when (this) {
        // A requirement is met only when its matching FaceCheck appears in passedChecks. An empty
        // list meets nothing.
        FACE_PRESENT -> IS_FACE_FOUND
        // Both when blocks are exhaustive, so a new FaceIqaCheck needs a branch in both.
        FACE_CLOSE_ENOUGH -> IS_FACE_WITHIN_MIN_FILL
        FACE_WITHIN_BOUNDS -> IS_FACE_WITHIN_MIN_PADDING
        GOOD_ANGLE -> IS_FACE_WITHIN_MAX_ANGLE
        SINGLE_FACE -> IS_SINGLE_FACE_DETECTED
        EYES_OPEN -> IS_WITH_EYES_OPEN
    }
)

/**
 * Filter the provided list of [FaceIqaCheck] to determine which are not yet met based on the provided [FaceCheck]s
 *
 * @receiver All possibly unmet [FaceIqaCheck]s
 * @param passedChecks Results of performed IQAs
 * @return list of [FaceIqaCheck] not satisfied based on the [passedChecks]
 */
@VisibleForTesting
internal fun List<FaceIqaCheck>.unmetChecks(passedChecks: List<FaceCheck>): List<FaceIqaCheck> =
    filter { !it.isMet(passedChecks) }
