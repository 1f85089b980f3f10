/*
 * Engine state is written on the main thread and read on the GL thread, always under lock. Every
 * setter changes fields and calls notifyAll, and guardedRun waits on lock until a frame is both
 * wanted and possible. Each surface follows a fixed order: onSurfaceCreated stops any old thread
 * and starts a new one, onSurfaceChanged supplies the size that thread needs before its first
 * frame, and onSurfaceDestroyed or onDestroy stop it by setting done and joining. The renderer is
 * only called on the GL thread, outside the lock.
 */
package com.stealthcopter.nexusshared;

import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A wallpaper service whose engines draw with OpenGL ES on the wallpaper's surface. Each engine
 * runs a GL thread from onSurfaceCreated to onSurfaceDestroyed: the thread makes the EGL context
 * and window surface (through EGLConfigChooser, EGLContextFactory and EGLWindowSurfaceFactory) and
 * calls the engine's Renderer.
 */
public abstract class GLWallpaperService extends WallpaperService {
    private static final String TAG = "GLWallpaperService";

    /** The renderer draws only after requestRender() or a surface change. */
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    /** The renderer draws frame after frame. */
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    /**
     * The calls a GL thread makes, all on that thread with its context current.
     */
    public interface Renderer {
        /** A new context exists: every texture and buffer object of the old one is gone. */
        void onSurfaceCreated(GL10 gl, EGLConfig config);
        /**
         * Always runs before the next onDrawFrame, with width and height both above 0, after
         * onSurfaceCreated and after every size change.
         */
        void onSurfaceChanged(GL10 gl, int width, int height);
        /**
         * The thread swaps buffers right after each call.
         */
        void onDrawFrame(GL10 gl);
    }

    /**
     * One engine per wallpaper instance, each with its own lock, renderer and GL thread.
     */
    public class GLEngine extends Engine {
        // Everything below is shared with the GL thread and guarded by lock.
        private final Object lock = new Object();
        private Renderer renderer;
        private int renderMode = RENDERMODE_CONTINUOUSLY;
        /**
         * Starts true, so the first frame is drawn even in dirty mode.
         */
        private boolean requestRender = true;
        private boolean paused = false;
        private boolean sizeChanged = true;
        /**
         * Starts at 0, so the thread waits until onSurfaceChanged gives a real size.
         */
        private int width = 0;
        private int height = 0;

        /**
         * Used only on the GL thread, in startEgl and finishEgl.
         */
        private EGLConfigChooser configChooser = new DefaultConfigChooser();
        private EGLContextFactory contextFactory = new DefaultContextFactory();
        private EGLWindowSurfaceFactory windowSurfaceFactory = new DefaultWindowSurfaceFactory();

        // Main thread only
        private GLThread glThread;

        public GLEngine() {
            super();
        }

        /**
         * The GL thread waits while no renderer is set, so nothing is drawn before this call.
         */
        public void setRenderer(Renderer renderer) {
            synchronized (lock) {
                // A running thread hands a new renderer the current context on its next frame.
                this.renderer = renderer;
                requestRender = true;
                lock.notifyAll();
            }
        }

        /**
         * @param renderMode RENDERMODE_WHEN_DIRTY (0) or RENDERMODE_CONTINUOUSLY (1)
         */
        public void setRenderMode(int renderMode) {
            // Any other value throws before the lock is taken, so the shared mode only ever holds
            // the two valid values.
            if (renderMode != RENDERMODE_WHEN_DIRTY && renderMode != RENDERMODE_CONTINUOUSLY) {
                throw new IllegalArgumentException("renderMode " + renderMode);
            }
            synchronized (lock) {
                this.renderMode = renderMode;
                // Wakes a thread waiting in dirty mode, so switching to continuous starts drawing
                // at once.
                lock.notifyAll();
            }
        }

        public void requestRender() {
            synchronized (lock) {
                // The flag is cleared when the thread takes a frame, so several requests before
                // then give only one frame.
                requestRender = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // Any thread from an earlier surface is joined first, so only one thread at a time
            // holds EGL objects for this engine.
            stopGLThread();
            synchronized (lock) {
                // The size goes back to 0, so the new thread waits for onSurfaceChanged instead of
                // drawing at the old size. No notify is needed, because no thread is running here.
                width = 0;
                height = 0;
                sizeChanged = true;
                requestRender = true;
            }
            glThread = new GLThread(holder);
            glThread.start();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            synchronized (lock) {
                // Example: 1080 x 1920 is stored with sizeChanged set, so the next frame first
                // calls onSurfaceChanged(gl, 1080, 1920).
                this.width = width;
                this.height = height;
                sizeChanged = true;
                requestRender = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
            requestRender();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The surface stays valid until this returns, so the thread lets go of it first.
            stopGLThread();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            synchronized (lock) {
                // Hidden wallpapers keep their context but draw nothing.
                paused = !visible;
                if (visible) requestRender = true;
                lock.notifyAll();
            }
            super.onVisibilityChanged(visible);
        }

        @Override
        public void onDestroy() {
            // Stopping before super releases EGL while the engine is still alive; a second stop
            // returns at once because glThread is null.
            stopGLThread();
            super.onDestroy();
        }

        /**
         * Blocks the main thread until the GL thread has finished its current frame and run
         * finishEgl.
         */
        private void stopGLThread() {
            if (glThread == null) return;
            // done is set under lock with notifyAll, so a thread waiting in guardedRun wakes and
            // sees it.
            synchronized (lock) {
                glThread.done = true;
                lock.notifyAll();
            }
            boolean interrupted = false;
            // An interrupt does not end the wait; it is remembered and restored on this thread
            // after the join succeeds.
            while (glThread.isAlive()) {
                try {
                    glThread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
            // Cleared so that later calls return at once.
            glThread = null;
        }

        /**
         * Owns the EGL objects of one surface. Waits while hidden, unsized or (when dirty mode)
         * not asked to draw.
         */
        private class GLThread extends Thread {
            private final SurfaceHolder holder;
            // Guarded by lock
            private boolean done = false;

            /**
             * Touched only on the GL thread. All are null before startEgl and after finishEgl.
             */
            private EGL10 egl;
            private EGLDisplay display;
            private EGLConfig config;
            private EGLContext context;
            private EGLSurface surface;

            GLThread(SurfaceHolder holder) {
                this.holder = holder;
                // The thread id makes each engine thread's name unique.
                setName("GLWallpaperThread " + getId());
            }

            @Override
            public void run() {
                // Because of finally, EGL objects are released when the loop returns on done, on
                // an interrupt, and when a RuntimeException from startEgl or the renderer escapes.
                // That exception still ends the thread.
                try {
                    guardedRun();
                } catch (InterruptedException e) {
                    // Ends the thread
                } finally {
                    finishEgl();
                }
            }

            private void guardedRun() throws InterruptedException {
                GL10 gl = null;
                // The renderer that has been told about the current context
                Renderer current = null;
                while (true) {
                    // Copies of the shared state are taken under lock, so the renderer runs
                    // without the lock and the main thread never waits on a frame.
                    Renderer r = null;
                    int w = 0;
                    int h = 0;
                    boolean changed = false;
                    synchronized (lock) {
                        while (true) {
                            // done is checked before anything else, so a stop wins over pending
                            // frames.
                            if (done) return;
                            // In dirty mode with no request the thread waits here. In continuous
                            // mode it loops straight on to the next frame.
                            if (!paused && renderer != null && width > 0 && height > 0
                                    && (requestRender || renderMode == RENDERMODE_CONTINUOUSLY)) {
                                // Cleared when the frame is taken, so a request that arrives
                                // during the draw gives another frame.
                                requestRender = false;
                                r = renderer;
                                w = width;
                                h = height;
                                changed = sizeChanged;
                                sizeChanged = false;
                                break;
                            }
                            // wait releases lock. After any notifyAll, or a spurious wakeup, the
                            // whole condition is checked again.
                            lock.wait();
                        }
                    }
                    // gl is null on the first frame and after a lost context. Resetting current
                    // makes the next step tell the renderer about the new context.
                    if (gl == null) {
                        gl = startEgl();
                        current = null;
                    }
                    // A new renderer or a new context gets onSurfaceCreated and then a forced
                    // onSurfaceChanged, so it always learns the size before its first draw.
                    if (current != r) {
                        r.onSurfaceCreated(gl, config);
                        current = r;
                        changed = true;
                    }
                    if (changed) r.onSurfaceChanged(gl, w, h);
                    r.onDrawFrame(gl);
                    if (!egl.eglSwapBuffers(display, surface)) {
                        int error = egl.eglGetError();
                        Log.w(TAG, "eglSwapBuffers failed: " + error);
                        // Only a lost context is rebuilt. Other swap errors are logged, and
                        // drawing goes on with the same context.
                        if (error == EGL11.EGL_CONTEXT_LOST) {
                            // Rebuilt, and the renderer told so, on the next frame
                            finishEgl();
                            gl = null;
                        }
                    }
                }
            }

            /**
             * The steps run in order: display, initialize, config, context, surface, make current.
             * Any failure throws RuntimeException, and run's finally then frees whatever was
             * already made.
             */
            private GL10 startEgl() {
                egl = (EGL10) EGLContext.getEGL();
                display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                if (display == EGL10.EGL_NO_DISPLAY) {
                    throw new RuntimeException("eglGetDisplay failed");
                }
                // The array receives the major and minor EGL version, which are not used.
                if (!egl.eglInitialize(display, new int[2])) {
                    throw new RuntimeException("eglInitialize failed");
                }
                config = configChooser.chooseConfig(egl, display);
                context = contextFactory.createContext(egl, display, config);
                if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                    // Cleared so that finishEgl does not pass EGL_NO_CONTEXT to destroyContext.
                    context = null;
                    throw new RuntimeException("createContext failed");
                }
                surface = windowSurfaceFactory.createWindowSurface(egl, display, config, holder);
                if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
                    // Cleared so that finishEgl does not pass EGL_NO_SURFACE to destroySurface.
                    surface = null;
                    throw new RuntimeException("createWindowSurface failed");
                }
                if (!egl.eglMakeCurrent(display, surface, surface, context)) {
                    throw new RuntimeException("eglMakeCurrent failed");
                }
                return (GL10) context.getGL();
            }

            private void finishEgl() {
                // Returns at once when EGL is not set up, so a second call does nothing.
                if (egl == null) return;
                // The context is unbound before the surface and context are destroyed.
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
                if (surface != null) windowSurfaceFactory.destroySurface(egl, display, surface);
                if (context != null) contextFactory.destroyContext(egl, display, context);
                // All fields are cleared afterwards, so the next startEgl starts from nothing.
                egl.eglTerminate(display);
                surface = null;
                context = null;
                display = null;
                egl = null;
            }
        }
    }

    /**
     * Takes the first config with at least 8 bits per colour and a 16 bit depth buffer.
     */
    static class DefaultConfigChooser implements EGLConfigChooser {
        /**
         * Attribute and value pairs, ended by EGL_NONE.
         */
        private static final int[] SPEC = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_NONE
        };

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] count = new int[1];
            // This first call passes no array and only counts the matches; no match throws.
            if (!egl.eglChooseConfig(display, SPEC, null, 0, count) || count[0] <= 0) {
                throw new IllegalArgumentException("No EGL config matches");
            }
            EGLConfig[] configs = new EGLConfig[count[0]];
            // The second call fills an array of exactly that count.
            egl.eglChooseConfig(display, SPEC, configs, configs.length, count);
            // The first entry is taken as EGL returned it, with no further ranking here.
            return configs[0];
        }
    }

    /**
     * An OpenGL ES 1 context sharing nothing.
     */
    static class DefaultContextFactory implements EGLContextFactory {
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, null);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            // A failure is only logged, so finishEgl still goes on to eglTerminate.
            if (!egl.eglDestroyContext(display, context)) {
                Log.w(TAG, "eglDestroyContext failed: " + egl.eglGetError());
            }
        }
    }
}
