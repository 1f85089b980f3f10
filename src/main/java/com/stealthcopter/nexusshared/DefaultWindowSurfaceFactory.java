/*
 * Creates an EGL window surface by calling eglCreateWindowSurface repeatedly, discarding any
 * Throwable and pausing 10 ms after each failed try. Surfaces are destroyed with
 * eglDestroySurface.
 */
package com.stealthcopter.nexusshared;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An implementation of EGLWindowSurfaceFactory that retries surface creation
 * until a surface is returned.
 */
class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

    @Override
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
            EGLConfig config, Object nativeWindow) {
        EGLSurface result = null;
        // The loop has no limit: it ends only when a non-null surface comes back, and
        // interruptions of the sleep are ignored.
        do {
            try {
                result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            } catch (Throwable t) {
            }
            if (result == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException t2) {
                }
            }
        } while (result == null);
        return result;
    }

    @Override
    public void destroySurface(EGL10 egl, EGLDisplay display,
            EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
    }
}
