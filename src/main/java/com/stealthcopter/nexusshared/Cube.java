/*
 * Draws an OpenGL ES 1.x scene of a tiled background bitmap and three colored beams, each made of
 * a square body, a fading tail and a star-shaped glow. onSurfaceChanged must run before draw: it
 * records the surface size, scales the unit-sized vertex arrays by beamHeight and builds every
 * native buffer that draw later reads. Each draw uploads the background texture again, clears and
 * paints the background, then places each beam on a grid of 2*beamHeight cells. The public tuning
 * fields are read at draw time, but the body and glow sizes change only on the next
 * onSurfaceChanged.
 */
package com.stealthcopter.nexusshared;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Cube {

    private FloatBuffer vertexTailBuffer;
    private FloatBuffer vertexBuffer;
    private FloatBuffer vertextHeadBuffer;
    private FloatBuffer colorBuffer;
    private FloatBuffer colorHeadBuffer;
    private ShortBuffer indexBuffer;
    private ShortBuffer indexHeadBuffer;
    private int starDeg;
    public float saturation_head;
    public float saturation_tail;
    public float saturation_glow;
    /**
     * Unit square for a beam body as four xyz corners. Only the signs matter, because
     * onSurfaceChanged maps them to ±beamHeight; for example, 16 gives a 32-unit square.
     */
    private float vertices[] = {
            -1.0f,
            1.0f,
            0.0f,

            -1.0f,
            -1.0f,
            0.0f,

            1.0f,
            -1.0f,
            0.0f,

            1.0f,
            1.0f,
            0.0f,
    };
    /**
     * Tail quad whose corners 2 and 3 form the far edge. Their x values (indices 6 and 9) are
     * reset to beamHeight*tails, for example 16*35 = 560, so the tail runs along +x.
     */
    private float verticesTails[] = {
            -1.0f,
            1.0f,
            0.0f,

            -1.0f,
            -1.0f,
            0.0f,

            4.0f,
            -1.0f,
            0.0f,

            4.0f,
            1.0f,
            0.0f,
    };
    /**
     * Glow quad with a fifth vertex at the center. indicesHead fans four triangles to that vertex,
     * and the corners become ±4*beamHeight.
     */
    private float verticesHead[] = {
            -1.0f,
            1.0f,
            0.0f,

            -1.0f,
            -1.0f,
            0.0f,

            1.0f,
            -1.0f,
            0.0f,

            1.0f,
            1.0f,
            0.0f,

            0.0f,
            0.0f,
            0.0f,
    };
    private short indices[] = {0, 1, 2, 0, 2, 3};
    private short indicesHead[] = {0, 1, 4, 1, 2, 4, 2, 3, 4, 0, 3, 4};
    ArrayList<Particle> particles = new ArrayList<>();
    public int beamHeight = 16;
    private PointF surfaceSize;
    public int tails = 35;
    public float glowsize = 1;

    /**
     * Only slot 1 holds the background texture name.
     */
    private int[] texturesFPS = new int[3];
    private Bitmap bgBitmap;

    /**
     * onSurfaceChanged replaces these with coordinates above 1, so with GL_REPEAT the bitmap tiles
     * across the surface.
     */
    private float[] textureBG = {

            // Mapping coordinates for the vertices
            0.0f, 0.0f, // top left (V2)
            0.0f, 1.0f, // bottom left (V1)
            1.0f, 1.0f, // bottom right (V4)
            1.0f, 0.0f // top right (V3)
    };

    /**
     * Per-vertex RGBA for the tail, refilled on each drawParticles call. Only corners 0 and 1 get
     * saturation_tail as alpha, while corners 2 and 3 keep alpha 0, so the tail fades toward its
     * far end.
     */
    private float colors[] = {
            1.0f,
            0,
            0,
            1.0f,
            1.0f,
            0,
            0,
            1.0f,
            0,
            0,
            0,
            0.f,
            0,
            0,
            0.f,
            0.f
    };

    /**
     * Per-vertex RGBA for the glow. The corners stay transparent and only the center (index 19)
     * gets alpha, which gives a radial fade.
     */
    private float colorsHead[] = {
            0,
            0,
            0,
            0.0f,
            0,
            0,
            0,
            0.0f,
            0,
            0,
            0,
            0.0f,
            0,
            0,
            0,
            0.0f,
            0,
            0,
            0,
            1.0f
    };

    /**
     * onSurfaceChanged replaces this with a quad 2w wide and 2h tall.
     */
    private float verticesBG[] = {-1.0f, 1.0f, 0.0f, -1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f};


    private FloatBuffer textureBGBuffer;
    private FloatBuffer vertexBGBuffer;

    public Cube() {}

    /**
     * Draw the cube.
     */
    public void draw(GL10 gl) {

        drawBackground(gl);

        // Red beam near the top left: x is two beam heights in from the left edge and y is six
        // below the top, both snapped to cell centers. All three beams pass direction 3, so their
        // tails point down.
        drawParticles(gl, (roundToGridHorz((int)(-surfaceSize.x + (beamHeight*2))) ), (roundToGridVert((int)(surfaceSize.y - (beamHeight*6)))), 3, new float[]{1,0,0, 1});

        drawParticles(gl, (roundToGridHorz((int)(-surfaceSize.x + (beamHeight*10))) ), (roundToGridVert(0)), 3, new float[]{0,0,1, 1});

        drawParticles(gl, (roundToGridHorz((int)(-surfaceSize.x + (beamHeight*6))) ), (roundToGridVert((int)(-surfaceSize.y + (beamHeight*6)))), 3, new float[]{0,1,0, 1});

    }

    /**
     * Draws one beam centered at (posX, posY): the body, then a tail if tails > 0, then the glow.
     * dir 0 to 3 turns the tail by dir*90 degrees, with 3 pointing toward -y. Only the first three
     * entries of color are read.
     */
    public void drawParticles(GL10 gl, int posX, int posY, int dir, float[] color){

        // Normal alpha blending for the beam. The additive mode set at the end matches the one the
        // renderer sets at surface creation.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glPushMatrix();

        gl.glTranslatef(posX, posY, 0.0f);

        // The color array is off here, so this current color tints the body, with saturation_head
        // as alpha.
        gl.glColor4f(color[0], color[1], color[2], saturation_head);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // Point out where the vertex buffer is
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

        gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glPopMatrix();


        //TAILS
        if(tails > 0){
        // The far edge follows the current tails and beamHeight on every frame, unlike the other
        // vertices, which are fixed when the surface changes.
        verticesTails[6] = beamHeight*tails;
        verticesTails[9] = beamHeight*tails;
        // The previous rewind left the position at 0, so put overwrites the buffer contents in
        // place.
        vertexTailBuffer.put(verticesTails);
        ((Buffer) vertexTailBuffer).position(0);
        gl.glPushMatrix();

        // Translating two beam heights from the center and then rotating makes the tail's near
        // edge (local x = -beamHeight) meet the body's edge on the chosen side. For dir 3, that
        // edge lands at posY - beamHeight.
        if (dir == 0) {
            gl.glTranslatef(posX + (beamHeight * 2), posY, 0.0f);
            gl.glRotatef(0, 0.0f, 0.0f, 1.0f);
        } else if (dir == 1) {
            gl.glTranslatef(posX, posY + (beamHeight * 2), 0.0f);
            gl.glRotatef(90, 0.0f, 0.0f, 1.0f);
        } else if (dir == 2) {
            gl.glTranslatef(posX - (beamHeight * 2), posY, 0.0f);
            gl.glRotatef(180, 0.0f, 0.0f, 1.0f);
        } else if (dir == 3) {
            gl.glTranslatef(posX, posY - (beamHeight * 2), 0.0f);
            gl.glRotatef(270, 0.0f, 0.0f, 1.0f);
        }



            // Copies the beam's RGB into all four corners; alpha is set only on the near corners.
            colors[0] = colors[4] = colors[8] = colors[12] = color[0];
            colors[1] = colors[5] = colors[9] = colors[13] = color[1];
            colors[2] = colors[6] = colors[10] = colors[14] = color[2];
            colors[3] = colors[7] = saturation_tail;

            colorBuffer.put(colors);
            ((Buffer) colorBuffer).position(0);

            gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexTailBuffer);

            // Reuses the body's two-triangle index list, since the tail has the same four-corner
            // layout.
            gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

            gl.glPopMatrix();
        }

        //HEAD
        colorsHead[0] = colorsHead[4] = colorsHead[8] =  colorsHead[12] = colorsHead[16] = color[0];
        colorsHead[1] = colorsHead[5] = colorsHead[9] = colorsHead[13] = colorsHead[17] = color[1];
        colorsHead[2] = colorsHead[6] = colorsHead[10] = colorsHead[14] = colorsHead[18] = color[2];
        // Only the center vertex gets alpha, at a quarter of saturation_glow.
        colorsHead[19] = saturation_glow/4;
        colorHeadBuffer.put(colorsHead);
        ((Buffer) colorHeadBuffer).position(0);
        gl.glPushMatrix();

        gl.glTranslatef(posX, posY, 0.0f);
        // Scales the glow about its center; glowsize 1 keeps it at ±4*beamHeight.
        gl.glScalef(glowsize, glowsize, 1.0f);
        // With the color array enabled, the per-vertex colors take the place of this white.
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorHeadBuffer);
        // Point out where the vertex buffer is
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertextHeadBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        // The compound assignment narrows back to int, so i takes 0, 22, 44, 66 and 88. Each
        // glRotatef adds to the previous rotation, which draws five rotated copies of the glow as
        // a star.
        for(int i=0;i<90;i+=22.5){
            gl.glRotatef(i, 0.0f, 0.0f, 1.0f);
            gl.glDrawElements(GL10.GL_TRIANGLES, indicesHead.length, GL10.GL_UNSIGNED_SHORT, indexHeadBuffer);
        }
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glPopMatrix();


        // Restores additive blending before returning.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
    }

    /**
     * Must run before the beams: it clears the frame, draws the tiled background, and leaves
     * blending on and depth testing off for them.
     */
    public void drawBackground(GL10 gl){

        // Re-uploads the bitmap on every frame when one is set. When none is set, whatever texture
        // name is in slot 1 is bound.
        loadGLTexture(gl);

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        //Set the clear colour to black
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1);

        //Enable texture mapping
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texturesFPS[1]);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glPushMatrix();

        // The background quad spans x 0..2w, so this shift places it at -w..w. That is the visible
        // width given the renderer's frustum and its z = -2 translation.
        gl.glTranslatef(-surfaceSize.x,0,0);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        // Enable vertex buffer
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBGBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBGBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT,
                indexBuffer);

        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glPopMatrix();

        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_DEPTH_TEST);

    }

    /**
     * Only stores the bitmap for the next loadGLTexture; nothing is uploaded here.
     */
    public void setBGBitmap(Bitmap bitmap){
        bgBitmap = bitmap;

    }

    /**
     * Load the textures
     *
     * */
    public void loadGLTexture(GL10 gl) {
        // With no bitmap set, nothing is freed or uploaded.
        if(bgBitmap != null){
            // The last frame's texture is freed before a new name is generated in the same slot.
            gl.glDeleteTextures(1, texturesFPS, 1);
            gl.glGenTextures(1, texturesFPS, 1);
            // ...and bind it to our array
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texturesFPS[1]);

            // create nearest filtered texture
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            // Different possible texture parameters, e.g. GL10.GL_CLAMP_TO_EDGE
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            // Repeat wrapping on both axes lets texture coordinates above 1 tile the bitmap.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bgBitmap, 0);
        }
    }

    /**
     * Records the surface size and rebuilds all geometry and native buffers. Because the loops
     * below map by sign only, this can run again after beamHeight changes and rescale everything
     * from the current values.
     */
    public void onSurfaceChanged(int w, int h) {

        surfaceSize = new PointF();
        surfaceSize.x = w;
        surfaceSize.y = h;

        for (int i = 0; i < vertices.length; i++) {

            if (vertices[i] > 0) {
                vertices[i] = beamHeight;
            } else if (vertices[i] < 0) {
                vertices[i] = -beamHeight;
            } else {
                vertices[i] = 0;
            }
        }


        for (int i = 0; i < verticesTails.length; i++) {

            if (verticesTails[i] > 0) {
                verticesTails[i] = beamHeight;
            } else if (verticesTails[i] < 0) {
                verticesTails[i] = -beamHeight;
            } else {
                verticesTails[i] = 0;
            }
        }

        // The loop above also shrank the far edge to beamHeight, so it is stretched again here.
        verticesTails[6] = beamHeight*tails;
        verticesTails[9] = beamHeight*tails;

        for (int i = 0; i < verticesHead.length; i++) {

            if (verticesHead[i] > 0) {
                verticesHead[i] = beamHeight*4;
            } else if (verticesHead[i] < 0) {
                verticesHead[i] = -beamHeight*4;
            } else {
                verticesHead[i] = 0;
            }
        }

        // Texture coordinates of size/beamHeight repeat the bitmap once every beamHeight units.
        // For example, a 1080-wide surface with beamHeight 16 gives 67.5 repeats across.
        textureBG = new float[]{

                // Mapping coordinates for the vertices
                0.0f, 0.0f, // top left (V2)
                0.0f, surfaceSize.y/beamHeight, // bottom left (V1)
                surfaceSize.x/beamHeight, surfaceSize.y/beamHeight, // bottom right (V4)
                surfaceSize.x/beamHeight, 0.0f // top right (V3)
        };

        verticesBG = new float[]{

                0.0f,
                surfaceSize.y,
                0.0f,

                0.0f,
                -surfaceSize.y,
                0.0f,

                surfaceSize.x*2,
                -surfaceSize.y,
                0.0f,

                surfaceSize.x*2,
                surfaceSize.y,
                0.0f,
        };



        // Each buffer is filled and then rewound to position 0, so GL reads from the first
        // element.
        vertexBuffer = BufferFactory.createFloatBuffer(vertices.length);
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);


        vertexTailBuffer = BufferFactory.createFloatBuffer(verticesTails.length);
        vertexTailBuffer.put(verticesTails);
        ((Buffer) vertexTailBuffer).position(0);


        vertextHeadBuffer = BufferFactory.createFloatBuffer(verticesHead.length);
        vertextHeadBuffer.put(verticesHead);
        ((Buffer) vertextHeadBuffer).position(0);

        vertexBGBuffer = BufferFactory.createFloatBuffer(verticesBG.length);
        vertexBGBuffer.put(verticesBG);
        ((Buffer) vertexBGBuffer).position(0);

        textureBGBuffer = BufferFactory.createFloatBuffer(textureBG.length);
        textureBGBuffer.put(textureBG);
        ((Buffer) textureBGBuffer).position(0);

        indexBuffer = BufferFactory.createShortBuffer(indices.length);
        indexBuffer.put(indices);
        ((Buffer) indexBuffer).position(0);

        indexHeadBuffer = BufferFactory.createShortBuffer(indicesHead.length);
        indexHeadBuffer.put(indicesHead);
        ((Buffer) indexHeadBuffer).position(0);

        colorBuffer = BufferFactory.createFloatBuffer(colors.length);
        colorBuffer.put(colors);
        ((Buffer) colorBuffer).position(0);

        colorHeadBuffer = BufferFactory.createFloatBuffer(colorsHead.length);
        colorHeadBuffer.put(colorsHead);
        ((Buffer) colorHeadBuffer).position(0);
    }

    /**
     * Walks right from the left edge in steps of 2*beamHeight until reaching pos, then returns
     * that cell's center. For w = 1080 and beamHeight 16, pos -1048 stops at l = -1048 and returns
     * -1032. A pos that falls between grid lines moves up to the next line.
     */
    int roundToGridHorz(int pos){
        float l = -surfaceSize.x;
        while(l < pos){
            l+=beamHeight*2;
        }
        return (int) (l + beamHeight);
    }

    /**
     * Same walk, starting from the bottom edge. For example, h = 1920, beamHeight 16 and pos 1824
     * stop after 117 steps and return 1840.
     */
    int roundToGridVert(int pos){
        float l = -surfaceSize.y;
        while(l < pos){
            l+=beamHeight*2;
        }
        return  (int)(l + beamHeight);
    }
}
