package com.lanlazo.misnap.camera.recording.egl

import android.opengl.EGL14
import android.opengl.EGLContext

/**
 * The EGL context a new [EglCore] shares its textures with.
 */
object EglContextProvider {
    /**
     * The context current on the calling thread, or EGL_NO_CONTEXT when there is none, in which
     * case the new context shares nothing.
     */
    @JvmStatic
    fun currentContext(): EGLContext = EGL14.eglGetCurrentContext()
}
