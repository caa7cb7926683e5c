/*
 * Runs face detection on one image synchronously, creating the detector from the factory on first
 * use and returning either the found faces or the caught exception.
 */
package com.lanlazo.misnap.face.detection

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector

class FaceDetectionManager {

  var factory = FaceDetectorFactory()
    private set

  private val faceDetector: FaceDetector by lazy {
    factory.createDetector()
  }

  fun detect(inputImage: InputImage): DetectionResult {
    return try {
      // Tasks.await blocks the calling thread until processing ends; any failure, including a call
      // made on the main thread, becomes a Failure.
      DetectionResult.Success(Tasks.await(faceDetector.process(inputImage)))
    } catch (e: Exception) {
      DetectionResult.Failure(e)
    }
  }

  /**
   * Outcome of running face detection on a single image.
   */
  sealed class DetectionResult {
    class Success(val faces: List<Face>) : DetectionResult()

    class Failure(val error: Exception) : DetectionResult()
  }
}
