/*
 * Registers fake cameras through CameraXTest's addCamera and reads them back as Camera2CameraInfo
 * from ProcessCameraProvider. It then checks which camera ids each CameraSelectorFilter keeps and
 * what MiSnapCameraInfo it reports. The back filter prefers an autofocus camera with an exact
 * size. The lite filter also accepts 640x480 and needs no autofocus. The front filter falls back
 * to a preview matching the capture's aspect ratio. The id filter picks one camera by id and
 * returns fixed info.
 */
package com.lanlazo.misnap.camera.requirements

import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.lifecycle.ProcessCameraProvider
import com.lanlazo.misnap.camera.CameraXTest
import com.lanlazo.misnap.camera.FULL_HD
import com.lanlazo.misnap.camera.HD
import com.lanlazo.misnap.camera.addCamera
import com.lanlazo.misnap.camera.awaitMain
import com.lanlazo.misnap.core.MiSnapCameraInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class CameraSelectorFilterTest : CameraXTest() {
    private val vga = Size(640, 480)

    /** The device's cameras as CameraX describes them, by id. */
    private fun cameras(): Map<String, Camera2CameraInfo> {
        // getInstance returns a future, so awaitMain waits until it is done and get() then returns
        // without blocking.
        val provider = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication())
        awaitMain { provider.isDone }
        // Keying the infos by cameraId lets each assertion pick specific cameras.
        return provider.get().availableCameraInfos.map { Camera2CameraInfo.from(it) }.associateBy { it.cameraId }
    }

    /**
     * The ids helper keeps the order filterCameras returns.
     */
    private fun CameraSelectorFilter.ids(cameras: Collection<Camera2CameraInfo>) = filterCameras(cameras.toList()).map { it.cameraId }

    @Test
    fun backFilterPrefersFocusAndFullHd() {
        addCamera("0", LENS_FACING_FRONT, listOf(FULL_HD))
        addCamera("1", LENS_FACING_BACK, listOf(FULL_HD, HD), autoFocus = false)
        addCamera("2", LENS_FACING_BACK, listOf(HD, vga))
        addCamera("3", LENS_FACING_BACK, listOf(vga))
        val cameras = cameras()
        val filter = BackCameraSelectorFilter()

        // autofocus first; without any, a back camera with an exact capture size
        assertEquals(listOf("2"), filter.ids(cameras.values))
        // With no autofocus candidate left, camera 1 is taken for its exact FULL_HD size.
        assertEquals(listOf("1"), filter.ids(listOf(cameras.getValue("1"), cameras.getValue("3"))))
        assertEquals(MiSnapCameraInfo(true, true, true, HD, HD, HD), filter.getCameraInfo(cameras.getValue("2")))
        // Camera 1, added with autoFocus = false, reports false for the first two flags and
        // FULL_HD for every size.
        assertEquals(MiSnapCameraInfo(false, false, true, FULL_HD, FULL_HD, FULL_HD), filter.getCameraInfo(cameras.getValue("1")))
        assertNull(filter.getCameraInfo(cameras.getValue("0")))
        // The front camera and the 640x480-only back camera both get no info from the back filter.
        assertNull(filter.getCameraInfo(cameras.getValue("3")))

        // the lite filter takes 640x480 too, and needs no autofocus
        assertEquals(listOf("1", "2", "3"), BackCameraSelectorFilterLite().ids(cameras.values).sorted())
        assertEquals(MiSnapCameraInfo(true, true, true, vga, vga, vga), BackCameraSelectorFilterLite().getCameraInfo(cameras.getValue("3")))
    }

    @Test
    fun frontFilterFallsBackToTheCaptureAspectRatio() {
        addCamera("0", LENS_FACING_BACK, listOf(FULL_HD))
        addCamera("1", LENS_FACING_FRONT, listOf(vga), autoFocus = false, previewSizes = listOf(Size(1280, 960), HD))
        addCamera("2", LENS_FACING_FRONT, listOf(vga), previewSizes = listOf(Size(1280, 960)))
        val cameras = cameras()
        val filter = FrontCameraSelectorFilter()

        // exact sizes first, whatever the focus; else the preview may match the capture's 4:3
        assertEquals(listOf("1"), filter.ids(cameras.values))
        // Without camera 1, camera 2 is chosen because its preview shares the capture's aspect
        // ratio.
        assertEquals(listOf("2"), filter.ids(listOf(cameras.getValue("0"), cameras.getValue("2"))))
        assertEquals(MiSnapCameraInfo(true, false, false, HD, vga, vga), filter.getCameraInfo(cameras.getValue("1")))
        // Camera 2's info reports the 1280x960 preview beside the 640x480 capture sizes.
        assertEquals(MiSnapCameraInfo(false, true, false, Size(1280, 960), vga, vga), filter.getCameraInfo(cameras.getValue("2")))
        assertNull(filter.getCameraInfo(cameras.getValue("0")))
    }

    @Test
    fun idFilterTakesTheCameraByIdAndReportsTheGivenInfo() {
        addCamera("0", LENS_FACING_BACK, listOf(HD))
        addCamera("7", LENS_FACING_FRONT, listOf(HD))
        val info = MiSnapCameraInfo(true, false, false, HD, HD, HD)
        // The filter is given id 7, the front camera, and a fixed info value.
        val filter = IdCameraSelectorFilter("7", info)
        val cameras = cameras()

        assertEquals(listOf("7"), filter.ids(cameras.values))
        // The given info comes back for any camera, even one with a different id.
        assertEquals(info, filter.getCameraInfo(cameras.getValue("0")))
        // An id that matches no camera leaves the list empty.
        assertEquals(emptyList<String>(), IdCameraSelectorFilter("9", info).ids(cameras.values))
    }
}
