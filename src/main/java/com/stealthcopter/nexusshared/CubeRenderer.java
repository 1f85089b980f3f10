package com.stealthcopter.nexusshared;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Sets GL state and projection for Cube and forwards the setters, which write Cube's fields
 * directly.
 */
class CubeRenderer implements GLSurfaceView.Renderer {
    private Cube mCube;

    public CubeRenderer() {
        mCube = new Cube();
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        /*
         * Usually, the first thing one might want to do is to clear
         * the screen. The most efficient way of doing this is to use
         * glClear().
         */

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // Undoes, every frame, the culling and depth test enabled in onSurfaceCreated.
        gl.glDisable(GL10.GL_LIGHTING); // Turn off the lighting
        gl.glDisable(GL10.GL_CULL_FACE); // Turn off the culling of back faced polygons
        gl.glDisable(GL10.GL_DEPTH_TEST);


        gl.glEnable(GL10.GL_DITHER); // Enables the dithering of colours
        gl.glClearColor(0, 0, 0, 1);
        gl.glShadeModel(GL10.GL_SMOOTH);


        mCube.draw(gl);

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);

        /*
         * Set our projection matrix. This doesn't have to be done each time we
         * draw, but usually a new projection needs to be set when the viewport
         * is resized.
         */

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // At the near plane the view spans ±width/2; the model sits at depth 2, where it spans
        // ±width and ±height, matching Cube's surfaceSize extents. E.g. width 1080 gives ±1080.
        gl.glFrustumf(-width / 2, width / 2, -height / 2, height / 2, 1, 3);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glTranslatef(0, 0, -2.0f);

        // Cube builds all its buffers here, so this must happen before the first draw.
        mCube.onSurfaceChanged(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glDisable(GL10.GL_DITHER);

        /*
         * Some one-time OpenGL initialization can be made here
         * probably based on features of this particular context
          */
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
                GL10.GL_FASTEST);

        gl.glClearColor(0, 0, 0, 1);


        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
    }


    public void setBGBitmap(Bitmap bitmap) {
        mCube.setBGBitmap(bitmap);
    }

    /**
     * Maps 0-255 to an alpha of 0-1; e.g. 255 gives 1.0.
     */
    public void setTail(int t){
        this.mCube.saturation_tail = t / 255f;
    }

    public void setHead(int h){
        this.mCube.saturation_head = h / 255f;
    }

    public void setGlow(int g){
        this.mCube.saturation_glow = g / 255f;
    }

    public void setLength(int l){
        this.mCube.tails = l;
    }

    /**
     * In tenths: 10 gives a scale of 1.0.
     */
    public void setGlowSize(int gs){

        this.mCube.glowsize = gs/10f;

    }

    /**
     * Grid snapping uses the new value at once; quad sizes change only on the next
     * onSurfaceChanged.
     */
    public void setBeamHeight(int bh){
        this.mCube.beamHeight = bh;
    }

}
