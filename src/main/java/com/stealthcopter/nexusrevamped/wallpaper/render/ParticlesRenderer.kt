/*
 * Hands every frame to a Cube that holds the particle effect, and sets the OpenGL ES 1.0 state
 * around it. GLSurfaceView calls onSurfaceCreated once per surface, then onSurfaceChanged on each
 * resize, then onDrawFrame repeatedly. The setters turn 0 to 255 slider values into fractions on
 * the Cube's fields.
 */
package com.stealthcopter.nexusrevamped.wallpaper.render

import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import com.stealthcopter.nexusshared.Cube

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Renderer implementation
 */
class ParticlesRenderer : GLSurfaceView.Renderer {
    // Particle
    private val particles = Cube()

    /*
     * (non-Javadoc)
     *
     * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition
     * .khronos.opengles.GL10)
     */
    override fun onDrawFrame(gl: GL10) {
        // Each frame switches off depth testing and culling, overriding what onSurfaceCreated
        // enabled, so both faces are drawn and drawing order decides what shows. The clear colour
        // set after the clear takes effect on the next frame.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT)
        gl.glDisable(GL10.GL_LIGHTING)
        gl.glDisable(GL10.GL_CULL_FACE)
        gl.glDisable(GL10.GL_DEPTH_TEST)
        gl.glEnable(GL10.GL_DITHER)
        gl.glClearColor(0f, 0f, 0f, 1.0f)
        gl.glShadeModel(GL10.GL_SMOOTH)
        particles.draw(gl)
    }

    /*
     * (non-Javadoc)
     *
     * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition
     * .khronos.opengles.GL10, int, int)
     */
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        gl.glViewport(0, 0, width, height)
        gl.glMatrixMode(GL10.GL_PROJECTION)
        gl.glLoadIdentity()
        // With near plane 1 and the model moved to z = -2, a width of 1080 gives a visible x range
        // of -1080 to 1080 at z = 0.
        gl.glFrustumf(-width / 2f, width / 2f, -height / 2f, height / 2f, 1f, 3f)
        gl.glMatrixMode(GL10.GL_MODELVIEW)
        gl.glLoadIdentity()
        gl.glTranslatef(0f, 0f, -2f)

        // The projection is already set up before the particles take the new size.
        particles.onSurfaceChanged(width, height)
    }

    /*
     * (non-Javadoc)
     *
     * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition
     * .khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        gl.glDisable(GL10.GL_DITHER)
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST)
        gl.glClearColor(0f, 0f, 0f, 1.0f)
        gl.glEnable(GL10.GL_CULL_FACE)
        gl.glShadeModel(GL10.GL_SMOOTH)
        gl.glEnable(GL10.GL_DEPTH_TEST)
        // Source times alpha is added onto the destination, so overlapping particles brighten.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE)
    }

    fun setBGBitmap(b: Bitmap?) {
        particles.setBGBitmap(b)
    }

    /**
     * @param tail the saturation_tail to set
     */
    fun setTail(tail: Int) {
        // A value of 128 gives 128 / 255, about 0.502.
        particles.saturation_tail = tail.toFloat() / 255.0f
    }

    /**
     * @param head the saturation_head to set
     */
    fun setHead(head: Int) {
        particles.saturation_head = head.toFloat() / 255.0f
    }

    /**
     * @param glow the saturation_glow to set
     */
    fun setGlow(glow: Int) {
        particles.saturation_glow = glow.toFloat() / 255.0f
    }

    /**
     * @param mLength the length tails to set
     */
    fun setLength(mLength: Int) {
        particles.tails = mLength
    }

    fun setGlowSize(mGlowSize: Int) {
        // A value of 25 becomes a glow size of 2.5.
        particles.glowsize = mGlowSize.toFloat() / 10.0f
    }

    /**
     * @param bh the beamHeight to set
     */
    fun setBeamHeight(bh: Int) {
        particles.beamHeight = bh
    }
}
