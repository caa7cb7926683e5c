package com.lanlazo.misnap.camera.recording.egl

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLSurface
import android.view.Surface

/**
 * An EGL window surface drawn through an [EglCore]: a view's surface or an encoder's input.
 */
class EglWindowSurface private constructor(private val eglCore: EglCore, window: Any) {
    private var eglSurface: EGLSurface = eglCore.createWindowSurface(window)

    constructor(eglCore: EglCore, surface: Surface) : this(eglCore, surface as Any)

    constructor(eglCore: EglCore, surfaceTexture: SurfaceTexture) : this(eglCore, surfaceTexture as Any)

    fun makeCurrent() = eglCore.makeCurrent(eglSurface)

    fun surfaceWidth(): Int = eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH)

    fun surfaceHeight(): Int = eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT)

    /**
     * Timestamp of the next frame swapped to an encoder, in nanoseconds.
     */
    fun setPresentationTime(nanoseconds: Long) = eglCore.setPresentationTime(eglSurface, nanoseconds)

    fun swapBuffers(): Boolean = eglCore.swapBuffers(eglSurface)

    fun release() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) eglCore.releaseSurface(eglSurface)
        eglSurface = EGL14.EGL_NO_SURFACE
    }
}
