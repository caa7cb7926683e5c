/*
 * Builds a frame producer and uses it once to test whether a camera matching the settings' profile
 * can be opened, reporting the outcome as a CameraSupportResult. findSupportedCamera creates the
 * producer, picks a selector filter from the profile, then calls requestOpenCameraInstance. That
 * method subscribes to the producer's events before asking it to open the camera. The first event
 * is mapped to a result, passed to the listener, and then the producer is released.
 */
package com.lanlazo.misnap.camera.util

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.lanlazo.misnap.camera.CameraSettings
import com.lanlazo.misnap.camera.frameproducers.CameraWrapper
import com.lanlazo.misnap.camera.frameproducers.FrameLoader
import com.lanlazo.misnap.camera.frameproducers.FrameProducer
import com.lanlazo.misnap.camera.requirements.BackCameraSelectorFilter
import com.lanlazo.misnap.camera.requirements.BackCameraSelectorFilterLite
import com.lanlazo.misnap.camera.requirements.CameraSelectorFilter
import com.lanlazo.misnap.camera.requirements.FrontCameraSelectorFilter
import com.lanlazo.misnap.core.LiveDataUtil
import com.lanlazo.misnap.core.MiSnapCameraInfo
import com.lanlazo.misnap.core.MiSnapSettings
import kotlin.jvm.JvmStatic

/**
 * A utility class to instantiate a camera wrapper and allow the developer to retrieve information
 * about the camera.
 */
object CameraUtil {
	/**
	 * If the camera settings contain frame injection settings, instantiate a [FrameLoader].
	 * Otherwise, instantiate a [CameraWrapper].
	 *
	 * @param lifecycleOwner The provided [LifecycleOwner] that lifecycle observers should be
	 * assigned to.
	 */
	internal fun createFrameProducer(
		context: Context,
		lifecycleOwner: LifecycleOwner,
		cameraSettings: MiSnapSettings.Camera
	): FrameProducer {
		// Frame injection settings take priority: when present, frames come from a FrameLoader and
		// no CameraWrapper is built.
		return cameraSettings.advanced.frameInjection?.let {
			FrameLoader(context, it)
		} ?: CameraWrapper(context, lifecycleOwner)
	}
	
	private fun handleCameraEvent(
		cameraSupportResultListener: (CameraSupportResult) -> Unit,
		frameProducer: FrameProducer,
		event: FrameProducer.Event
	) {
		// Any event other than initialization success or the two named errors is reported as
		// Execution.
		cameraSupportResultListener(
			when (event) {
				is FrameProducer.Event.CameraInitialized -> CameraSupportResult.Success(event.cameraInfo)
				is FrameProducer.Event.InitializationError.InsufficientCamera -> CameraSupportResult.Error.CameraNotFound
				is FrameProducer.Event.InitializationError.CameraNotAvailable -> CameraSupportResult.Error.CameraNotAvailable
				else -> CameraSupportResult.Error.Execution
			}
		)
		// The producer is released after the listener runs, so the check never keeps the camera
		// open.
		frameProducer.release()
	}
	
	/**
	 * JvmOverloads lets Java callers omit useCase, which then stays null when the profile is
	 * resolved.
	 */
	@JvmStatic
	@JvmOverloads
	fun findSupportedCamera(
		context: Context,
		lifecycleOwner: LifecycleOwner,
		cameraSettings: MiSnapSettings.Camera,
		useCase: MiSnapSettings.UseCase? = null,
		cameraSupportResultListener: (CameraSupportResult) -> Unit
	) {
		val frameProducer = createFrameProducer(context, lifecycleOwner, cameraSettings)
		val cameraSelectorFilter = getCameraSelectorFilter(
			CameraSettings.requireProfile(cameraSettings, useCase)
		)
		
		requestOpenCameraInstance(
			lifecycleOwner,
			frameProducer,
			cameraSelectorFilter,
			cameraSupportResultListener
		)
	}
	
	internal fun getCameraSelectorFilter(cameraProfile: MiSnapSettings.Camera.Profile): CameraSelectorFilter {
		// The when covers all three profiles; a new profile needs its own filter here.
		return when (cameraProfile) {
			MiSnapSettings.Camera.Profile.DOCUMENT_BACK_CAMERA -> BackCameraSelectorFilter()
			MiSnapSettings.Camera.Profile.FACE_FRONT_CAMERA -> FrontCameraSelectorFilter()
			MiSnapSettings.Camera.Profile.FACE_BACK_CAMERA -> BackCameraSelectorFilterLite()
		}
	}
	
	internal fun requestOpenCameraInstance(
		lifecycleOwner: LifecycleOwner,
		frameProducer: FrameProducer,
		cameraSelectorFilter: CameraSelectorFilter,
		cameraSupportResultListener: (CameraSupportResult) -> Unit
	) {
		// The listener is registered before openCameraInstance is called, and events are delivered
		// under the given lifecycle owner.
		LiveDataUtil.observeOnce(frameProducer.frameProducerEvents, lifecycleOwner) { event ->
			handleCameraEvent(cameraSupportResultListener, frameProducer, event)
		}
		
		frameProducer.openCameraInstance(cameraSelectorFilter)
	}
	
	/**
	 * Success carries the camera info for the opened camera; each failure reason is a stateless
	 * singleton.
	 */
	sealed class CameraSupportResult {
		class Success(val cameraInfo: MiSnapCameraInfo) : CameraSupportResult()
		
		sealed class Error : CameraSupportResult() {
			object CameraNotFound : Error()
			
			object CameraNotAvailable : Error()
			
			object Execution : Error()
		}
	}
}
