package com.lanlazo.misnap.camera

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Looper
import android.util.Size
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.lanlazo.misnap.camera.util.CameraUtil
import com.lanlazo.misnap.camera.util.CameraUtil.CameraSupportResult
import com.lanlazo.misnap.core.MiSnapCameraInfo
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MiSnapSettings.Camera.Profile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.time.Duration

/** The internal format that a camera lists its JPEG sizes under. */
private const val HAL_PIXEL_FORMAT_BLOB = 0x21

/** Gives the device a camera with these sizes for analysis and capture, and for preview unless given. */
internal fun addCamera(id: String, facing: Int, sizes: List<Size>, autoFocus: Boolean = true, previewSizes: List<Size> = sizes) {
    val context: Context = RuntimeEnvironment.getApplication()
    // Declares that the device has a camera.
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    val map = StreamConfigurationMapBuilder.newBuilder().apply {
        // PRIVATE is the format that preview surfaces use.
        for (size in previewSizes) addOutputSize(ImageFormat.PRIVATE, size)
        // YUV_420_888 serves analysis and BLOB serves JPEG capture, both at the same sizes.
        for (size in sizes) for (format in intArrayOf(ImageFormat.YUV_420_888, HAL_PIXEL_FORMAT_BLOB)) addOutputSize(format, size)
    }.build()
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).apply {
        set(CameraCharacteristics.LENS_FACING, facing)
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
            if (autoFocus) intArrayOf(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) else intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF))
        set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == LENS_FACING_BACK)
        set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
    }
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
}

/** Runs the main looper until [done], for work that other threads post to it. */
internal fun awaitMain(done: () -> Boolean) {
    // Returns after 60 s of wall-clock time even if done never holds. Callers check the result
    // themselves.
    val end = System.currentTimeMillis() + 60_000
    while (!done() && System.currentTimeMillis() < end) {
        // Each round moves the looper clock 50 ms; the sleep lets camera threads post their work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

internal val FULL_HD = Size(1920, 1080)
internal val HD = Size(1280, 720)

/**
 * CameraX on Robolectric's camera service, configured as a host app without the merged manifest
 * does. The display is as large as the preview, as binding wants; CameraX keeps the first display
 * size it sees, so every class that starts CameraX uses this one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
abstract class CameraXTest {
    // Runs before anything gets the provider; the configuration applies only then.
    @Before
    fun configureCameraX() = ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())

    @After
    fun shutDownCameraX() {
        // Shutting down lets the next test configure CameraX afresh. Idling runs the work the
        // shutdown posts.
        ProcessCameraProvider.shutdown()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

class CameraUtilTest : CameraXTest() {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    private fun probe(camera: MiSnapSettings.Camera, useCase: MiSnapSettings.UseCase? = null): List<CameraSupportResult> {
        val results = mutableListOf<CameraSupportResult>()
        CameraUtil.findSupportedCamera(context, owner, camera, useCase) { results += it }
        awaitMain { results.isNotEmpty() }
        // After the first result, 200 ms more are run so a second result would show up in the size
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return results
    }

    private fun probe(profile: Profile) = probe(MiSnapSettings.Camera(profile))

    @Test
    fun probeReportsTheCameraEachProfileChooses() {
        // no autofocus: enough for faces, not for documents
        addCamera("0", LENS_FACING_BACK, listOf(FULL_HD, HD), autoFocus = false)
        addCamera("1", LENS_FACING_FRONT, listOf(HD))

        val back = MiSnapCameraInfo(false, false, true, FULL_HD, FULL_HD, FULL_HD)
        val front = MiSnapCameraInfo(true, true, false, HD, HD, HD)
        for ((profile, info) in listOf(
            Profile.DOCUMENT_BACK_CAMERA to back,
            Profile.FACE_BACK_CAMERA to back.copy(supportsAutoAnalysis = true),
            Profile.FACE_FRONT_CAMERA to front
        )) {
            val results = probe(profile)
            assertEquals(profile.name, 1, results.size)
            assertEquals(profile.name, info, (results[0] as CameraSupportResult.Success).cameraInfo)
        }
        // no profile set: the document back camera, and the front camera for a face
        assertEquals(back, (probe(MiSnapSettings.Camera()).single() as CameraSupportResult.Success).cameraInfo)
        val face = MiSnapSettings(MiSnapSettings.UseCase.FACE, "licence")
        assertEquals(front, (probe(face.camera, face.useCase).single() as CameraSupportResult.Success).cameraInfo)
    }

    @Test
    fun probeWithoutAMatchingCameraReportsCameraNotFound() {
        // With no camera at all, exactly one CameraNotFound is reported.
        assertSame(CameraSupportResult.Error.CameraNotFound, probe(Profile.DOCUMENT_BACK_CAMERA).single())

        addCamera("1", LENS_FACING_FRONT, listOf(FULL_HD))
        // A front-only device satisfies neither back-camera profile.
        assertSame(CameraSupportResult.Error.CameraNotFound, probe(Profile.DOCUMENT_BACK_CAMERA).single())
        assertSame(CameraSupportResult.Error.CameraNotFound, probe(Profile.FACE_BACK_CAMERA).single())
    }
}
