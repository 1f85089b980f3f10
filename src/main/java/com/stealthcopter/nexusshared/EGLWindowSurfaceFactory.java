/*
 * The GL thread in GLWallpaperService calls createWindowSurface in startEgl and destroySurface in
 * finishEgl. A null or EGL_NO_SURFACE result from create makes startEgl throw, so destroySurface
 * only ever gets a surface that create returned.
 */
package com.stealthcopter.nexusshared;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An interface for customizing the eglCreateWindowSurface and eglDestroySurface calls.
 */
interface EGLWindowSurfaceFactory {
    /**
     * nativeWindow is the wallpaper's SurfaceHolder.
     */
    EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config,
            Object nativeWindow);
    void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);
}
