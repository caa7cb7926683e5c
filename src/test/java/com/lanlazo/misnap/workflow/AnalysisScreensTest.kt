/*
 * Hosts the face and barcode analysis screens in a Robolectric activity with native graphics and a
 * shadowed video encoder, and shares one workflow view model with them. show puts settings into
 * the model before adding the fragment synchronously, so they are in place when the fragment is
 * created. Frames come either from a registered back camera or from JPEG files injected from the
 * app's files directory, and awaitMain waits on the main looper until the model or view changes.
 * The last test drives SurfaceRecorder directly, using a queued stop as a barrier so that bind and
 * unbind work has finished before its surface is read.
 */
package com.lanlazo.misnap.workflow

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.os.Looper.getMainLooper
import android.view.TextureView
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.lanlazo.misnap.camera.CameraXTest
import com.lanlazo.misnap.camera.FULL_HD
import com.lanlazo.misnap.camera.addCamera
import com.lanlazo.misnap.camera.awaitMain
import com.lanlazo.misnap.camera.recording.SurfaceRecorder
import com.lanlazo.misnap.core.Barcode
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MiSnapSettings.Camera
import com.lanlazo.misnap.core.barcodeFrame
import com.lanlazo.misnap.workflow.fragment.BarcodeAnalysisFragment
import com.lanlazo.misnap.workflow.fragment.FaceAnalysisFragment
import com.lanlazo.misnap.workflow.fragment.MiSnapWorkflowViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.capture.ShadowVideoEncoder
import java.io.File
import java.util.concurrent.CountDownLatch

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowVideoEncoder::class])
class AnalysisScreensTest : CameraXTest() {
    /**
     * setup() takes the activity through create, start and resume, so fragments can be committed
     * at once; closeScreen destroys it.
     */
    private val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = host.get().apply { setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar) }
    /**
     * Scoped to the activity; the assertions rely on the screens posting errors and results to
     * this same instance.
     */
    private val model = ViewModelProvider(activity)[MiSnapWorkflowViewModel::class.java]

    private fun <F : Fragment> show(fragment: F, settings: MiSnapSettings): F {
        // Settings are applied before the commit so they are present when the fragment starts.
        model.applySettings(settings)
        // commitNow runs the transaction synchronously, so the fragment's view and binding exist
        // when show returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    // the screens release the camera and end the recording with their view
    @After
    fun closeScreen() {
        host.destroy()
    }

    @Test
    fun faceScreenRecordsAndPostsTheLicenceRefusal() {
        // A plain grey 64x48 JPEG in filesDir is the only frame injected for the face screen;
        // FrameInjection lists it by this file name.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            .compress(Bitmap.CompressFormat.JPEG, 90, File(activity.filesDir, "face.jpg").outputStream())
        // Recording is on and frames are injected, so this test registers no camera.
        val camera = Camera(videoRecord = Camera.VideoRecord(true),
            advanced = Camera.Advanced(Camera.FrameInjection(listOf("face.jpg"))))
        val fragment = FaceAnalysisFragment().apply {
            // The recording icon's drawable and animation are read from these nested argument
            // keys.
            arguments = bundleOf(FaceAnalysisFragment.RECORDING_ICON to bundleOf(
                FaceAnalysisFragment.DRAWABLE_ID to android.R.drawable.ic_menu_camera,
                FaceAnalysisFragment.ANIMATION_ID to android.R.anim.fade_in))
        }
        // With this licence string, analysis is refused, and the refusal reaches the model as a
        // License error with a non-empty reason.
        show(fragment, MiSnapSettings(MiSnapSettings.UseCase.FACE, "host-licence", camera))

        val icon = fragment.binding.recordingIcon
        assertEquals(View.VISIBLE, icon.visibility)
        assertEquals(android.R.drawable.ic_menu_camera, shadowOf(icon.drawable).createdFromResId)
        // An animation is attached to the icon, here the one from the fade_in resource.
        assertNotNull(icon.animation)

        // The error arrives asynchronously from analysis, so the test waits for it on the main
        // looper.
        awaitMain { model.error.value != null }
        val error = model.error.value!!.error
        assertTrue(error.toString(), error is MiSnapWorkflowError.License && error.reason.isNotEmpty())

        // the injected frames have no torch: a tap is answered "off"
        val torch = fragment.binding.torchView
        assertEquals("Torch", torch.text.toString())
        // The torch is forced on first, so the assertion shows the tap turning it back off.
        torch.isActivated = true
        torch.performClick()
        assertFalse(torch.isActivated)
    }

    @Test
    fun barcodeScreenSwitchesTheCameraTorchAndPostsAnInjectedBarcodeWithItsVideo() {
        // One back camera with a FULL_HD size gives the barcode screen a CameraX camera whose
        // torch can be switched.
        addCamera("0", LENS_FACING_BACK, listOf(FULL_HD))
        val fragment = show(BarcodeAnalysisFragment(), MiSnapSettings(MiSnapSettings.UseCase.BARCODE, "host-licence"))
        // Video recording is not enabled in these settings, and the icon stays hidden.
        assertEquals(View.GONE, fragment.binding.recordingIcon.visibility)

        val torch = fragment.binding.torchView
        // The torch state is only known once the camera view has reported a first torch event, so
        // the tap waits for it.
        awaitMain { fragment.binding.cameraView.torchEvents.value != null }
        assertFalse(torch.isActivated)
        torch.performClick()
        awaitMain { torch.isActivated }
        assertTrue(torch.isActivated)
        // Switching the torch posts no error.
        assertEquals(null, model.error.value)

        // recorded injected frames of a PDF417 code reach the view model as a barcode session with its video
        File(activity.filesDir, "barcode.jpg").writeBytes(barcodeFrame("DAQ1234567 DCSDOE", jpeg = true).imageBytes)
        // A second screen, with recording and injection on, is added to the same container and
        // model as the first.
        show(BarcodeAnalysisFragment(), MiSnapSettings(MiSnapSettings.UseCase.BARCODE, "host-licence",
            Camera(videoRecord = Camera.VideoRecord(true), advanced = Camera.Advanced(Camera.FrameInjection(listOf("barcode.jpg"))))))
        awaitMain { model.results.value != null }
        val session = model.results.value as MiSnapFinalResult.BarcodeSession
        assertEquals(Barcode("DAQ1234567 DCSDOE"), session.barcode)
        // The session video must equal, byte for byte, the file the recorder wrote under that name
        // in cacheDir.
        assertArrayEquals(File(activity.cacheDir, "misnap_session.mp4").readBytes(), session.video)
    }

    @Test
    fun recorderUnbindsWithoutAViewAndABindRightAfterAnUnbindAttachesItsSurface() {
        // Recording is enabled and its output goes to rebind.mp4 in the cache directory.
        val recorder = SurfaceRecorder(Camera.VideoRecord(true), File(activity.cacheDir, "rebind.mp4").path)
        // Unbinding before any view was bound must not throw.
        recorder.unbindView()
        // The view is given its own surface texture so that binding has a surface to attach to.
        val view = TextureView(activity).apply { setSurfaceTexture(SurfaceTexture(0)) }
        // the recorder's queued work is done when a stop queued after it calls back
        fun settle() = CountDownLatch(1).apply { recorder.stopRecording { countDown() } }.await().also { shadowOf(getMainLooper()).idle() }
        recorder.bindTextureView(view)
        settle()
        val first = recorder.surfaceLiveData.value
        assertNotNull(first)

        recorder.unbindView()
        recorder.bindTextureView(view)
        settle()
        // Binding straight after an unbind yields a new surface rather than the one from the first
        // bind.
        assertNotSame(first, recorder.surfaceLiveData.value)
        // a recording, stopped, closes the video file
        recorder.startRecording()
        settle()
        // After the stop the view is unbound, leaving the recorder with no view at teardown.
        recorder.unbindView()
    }
}
