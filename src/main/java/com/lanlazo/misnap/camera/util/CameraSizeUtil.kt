/*
 * Picks camera output sizes and reads Camera2 capabilities such as lens facing, flash, autofocus
 * modes and stream sizes from a Camera2CameraInfo. findBestSize sorts the supported sizes from
 * largest to smallest area and returns the first one that passes isSizeCompatible. That check
 * rejects anything under 640x480, then accepts an exact ratio match or a near match through
 * isAspectRatioAligned. The near match tolerates up to 16 pixels of padding on a dimension that is
 * a multiple of 16.
 */
package com.lanlazo.misnap.camera.util

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.util.Rational
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import com.lanlazo.misnap.camera.FocusMode
import kotlin.math.max

/**
 * A utility class to retrieve data and perform specific additional actions for interop Camera2
 * implementations.
 */
object CameraSizeUtil {
	// Orders sizes from the largest area to the smallest.
	private class SizeAreaComparator<T> : Comparator<T> {
		/**
		 * Arguments are swapped, so larger areas sort first; the cast means only Size lists may be
		 * sorted.
		 */
		override fun compare(o1: T, o2: T) = compareValues((o2 as Size).area(), (o1 as Size).area())
	}
	
	private fun Size.area() = width * height
	
	/**
	 * Scales dim1 by the ratio and accepts it when the result is strictly within 16 of dim2, which
	 * must be a multiple of 16. For example, 720 at 16/9 gives 1280, inside (1264, 1296) for dim2
	 * 1280.
	 */
	private fun isAspectRatioCompatible(dim1: Int, dim2: Int, aspectRatio: Rational): Boolean {
		if (dim2 % 16 != 0) return false
		val horizontal = (dim1 * aspectRatio.numerator).toDouble() / aspectRatio.denominator
		return (horizontal > max(0, dim2 - 16)) && (horizontal < dim2 + 16)
	}
	
	private fun Size.isSizeCompatible(aspectRatio: Rational): Boolean {
		// 640x480 sets the minimum area of 307200 pixels.
		if (this.area() < Size(640, 480).area()) return false
		return (aspectRatio == Rational(this.width, this.height)) || this.isAspectRatioAligned(
			aspectRatio
		)
	}
	
	private fun Size.isAspectRatioAligned(aspectRatio: Rational): Boolean {
		var w = this.width
		var h = this.height
		var aligned: Boolean
		val flippedAspectRatio = Rational(aspectRatio.denominator, aspectRatio.numerator)
		when {
			// When both sides are multiples of 16, either side may carry 16 rows of padding. For
			// example, 1920x1088 at 16/9 gives 1072*16/9 ≈ 1905.8, inside (1904, 1936), so it is
			// aligned.
			w % 16 == 0 && h % 16 == 0 -> {
				aligned = isAspectRatioCompatible(max(0, h - 16), w, aspectRatio)
				if (!aligned) {
					aligned = isAspectRatioCompatible(max(0, w - 16), h, flippedAspectRatio)
				}
			}
			w % 16 == 0 -> {
				// Only the width is 16-aligned, so the unpadded height is scaled and compared
				// against the width.
				aligned = isAspectRatioCompatible(h, w, aspectRatio)
			}
			h % 16 == 0 -> {
				aligned = isAspectRatioCompatible(w, h, flippedAspectRatio)
			}
			else -> {
				aligned = false
			}
		}
		return aligned
	}
	
	fun getLensFacing(cameraInfo: Camera2CameraInfo) =
		cameraInfo.getCameraCharacteristic(CameraCharacteristics.LENS_FACING) ?: Int.MAX_VALUE
	
	fun containsSize(supportedSizes: List<Size>, targetSize: Size) = supportedSizes.contains(targetSize)
	
	/**
	 * Returns the largest compatible size, or null when the list is empty or nothing passes the
	 * checks.
	 */
	fun findBestSize(supportedSizes: List<Size>, targetAspectRatio: Rational): Size? {
		val sorted = supportedSizes.sortedWith(SizeAreaComparator())
		for (size in sorted) {
			if (size.isSizeCompatible(targetAspectRatio)) return size
		}
		return null
	}
	
	fun findFirstSupportedSize(supportedSizes: List<Size>, prioritizedTargetSizes: List<Size>): Size? {
		// The order of prioritizedTargetSizes decides the result, not the order of supportedSizes.
		return prioritizedTargetSizes.find { supportedSizes.contains(it) }
	}
	
	fun createFocusModeSupport(supportedFocusModes: List<Int>) = FocusModeSupport(supportedFocusModes)
	
	fun getOutputSizes(cameraInfo: Camera2CameraInfo, imageFormat: Int): List<Size> {
		val map = cameraInfo.getCameraCharacteristic(
			CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
		)
		return map?.let {
			// This return exits getOutputSizes itself, so an unsupported format yields an empty
			// list instead of throwing.
			if (!it.outputFormats.contains(imageFormat)) return emptyList()
			it.getOutputSizes(imageFormat).toList()
		} ?: emptyList()
	}
	
	fun hasFlash(cameraInfo: Camera2CameraInfo) =
		cameraInfo.getCameraCharacteristic(CameraCharacteristics.FLASH_INFO_AVAILABLE)
			?: false
	
	fun hasCamera(context: Context): Boolean {
		val pm = context.packageManager
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
	}
	
	fun supportsAfMode(afMode: Int, cameraInfo: Camera2CameraInfo) = afMode in getAfModes(cameraInfo)
	
	fun getAfModes(cameraInfo: Camera2CameraInfo) =
		(cameraInfo.getCameraCharacteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES))?.toList()
			?: emptyList()
	
	fun getSurfaceOutputSizes(cameraInfo: Camera2CameraInfo): List<Size> {
		val map = cameraInfo.getCameraCharacteristic(
			CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
		)
		return map?.getOutputSizes(SurfaceTexture::class.java)?.toList() ?: emptyList()
	}
	
	/*
	 * Wrapper class providing a convenient method for verifying supported focus modes.
	 */
	class FocusModeSupport(private val focusModes: List<Int>) {
		/**
		 * The when covers every FocusMode, so adding a value forces a new mapping to a Camera2 AF
		 * constant.
		 */
		fun supportsFocusMode(focusMode: FocusMode): Boolean =
			focusModes.contains(
				when (focusMode) {
					FocusMode.AUTO_FOCUS -> CameraMetadata.CONTROL_AF_MODE_AUTO
					FocusMode.CONTINUOUS_VIDEO_FOCUS -> CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
					FocusMode.CONTINUOUS_PICTURE_FOCUS -> CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
				}
			)
	}
}
