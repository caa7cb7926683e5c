/*
 * Builds an ML Kit face detector in fast mode with classification enabled, keeping only faces
 * whose width is at least half the image's width.
 */
package com.lanlazo.misnap.face.detection

import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

class FaceDetectorFactory {

  fun createDetector(): FaceDetector {
    val detectOptions = FaceDetectorOptions.Builder()
      .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
      .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
      .setMinFaceSize(0.5f)
      .build()

    return FaceDetection.getClient(detectOptions)
  }

  companion object
}
