package com.stealthcopter.nexusrevamped.wallpaper.render

import android.graphics.Color
import android.graphics.PointF

import com.stealthcopter.nexusshared.BufferFactory.createFloatBuffer
import com.stealthcopter.nexusshared.BufferFactory.createShortBuffer

import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * a holder, making composition easier
 * note that the order of the color values is: [r,g,b,a], not [a,r,g,b]
 *
 */
class VertexHolder {

    /**
     * There is one buffer per partColor entry, in the same order. They are valid only for the
     * saturation and glow alpha stored below.
     */
    private val cachedTailBuffers: MutableList<FloatBuffer> = mutableListOf()
    private val cachedGlowBuffers: MutableList<FloatBuffer> = mutableListOf()
    private var cachedSaturationTail: Float = 0f
    private var cachedGlowAlpha: Float = 0f

    /**
     * Quad vertices (x, y, z): top left, bottom left, bottom right, top right
     */
    private val verticesHead = floatArrayOf(
        -1.0f, 1.0f, 0.0f, -1f, -1f, 0.0f, 1f, -1f, 0.0f, 1.0f, 1.0f, 0.0f  // V4 - top right
    )
    val vertexHeadBuffer: FloatBuffer

    /**
     * The right edge at x=4 only supplies a positive sign; initialise replaces it with beamHeight
     * * tails.
     */
    private val verticesTails = floatArrayOf(
        -1.0f, 1.0f, 0.0f, -1f, -1f, 0.0f, 4f, -1f, 0.0f, 4f, 1f, 0.0f  // V4 - top right
    )
    val vertexTailBuffer: FloatBuffer

    private val verticesGlow = floatArrayOf(
        // the fifth vertex is the centre
        -1.0f, 1.0f, 0.0f, -1f, -1f, 0.0f, 1f, -1f, 0.0f, 1.0f, 1.0f, 0.0f, 0f, 0f, 0f
    )
    val vertexGlowBuffer: FloatBuffer

    var verticesBG = floatArrayOf(
        -1.0f, 1.0f, 0.0f, -1f, -1f, 0.0f, 1f, -1f, 0.0f, 1.0f, 1.0f, 0.0f  // V4 - top right
    )
    val vertexBGBuffer: FloatBuffer


    /**
     * The order in which to draw the vertices
     */
    val indices = shortArrayOf(0, 1, 2, 0, 2, 3) // Reihenfolge der Zeichnung der Vertices
    /**
     * Four triangles fan round the centre vertex 4, one per edge of the square.
     */
    val indicesGlow = shortArrayOf(0, 1, 4, 1, 2, 4, 2, 3, 4, 0, 3, 4) // Reihenfolge der Zeichnung der Vertices

    val indexBuffer: ShortBuffer
    val indexGlowBuffer: ShortBuffer


    val texturesFPS = IntArray(3)
    private val textureFPS = floatArrayOf( // Mapping coordinates for the vertices
        0.0f,
        0.0f,  // bottom left (V1)
        0.0f,
        1.0f,  // bottom right (V2)
        1.0f,
        1.0f,  // top right (V3)
        1.0f,
        0.0f // top left (V4)
    )
    val textureFPSBuffer: FloatBuffer


    var textureBG = floatArrayOf( // Mapping coordinates for the vertices
        0.0f,
        0.0f,  // bottom left (V1)
        0.0f,
        1.0f,  // bottom right (V2)
        1.0f,
        1.0f,  // top right (V3)
        1.0f,
        0.0f // top left (V4)
    )
    val textureBGBuffer: FloatBuffer


    var bgColor = floatArrayOf(0f, 0f, 0f, 0.0f)

    var partColor = mutableListOf(
        floatArrayOf(1f, 0f, 0f, 1f),
        floatArrayOf(0f, 1f, 0f, 1f),
        floatArrayOf(0f, 0f, 1f, 1f),
        floatArrayOf(1f, 0f, 1f, 1f)
    )

    /**
     * Vertices 0 and 1 form the left edge. setColors gives them alpha while vertices 2 and 3 stay
     * at 0, so the tail fades towards its far end.
     */
    val colors = floatArrayOf( // Colors of the vertices
        1.0f, 0f, 0f, 1f,
        1f, 0f, 0f, 1f,
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f
    )
    val colorBuffer: FloatBuffer


    /**
     * Only the centre vertex gets alpha, so the glow fades from the middle to transparent corners.
     */
    private val colorsGlow = floatArrayOf( // Colors of the vertices
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 1f
    )
    val colorGlowBuffer: FloatBuffer


    /**
     * the height of the head/tails, depending on the surface size
     */
    var beamHeight: Float = 0f


    /**
     * scales the vertices in the vertices* arrays to the surface size and fills the buffers
     *
     * @param surfaceSize
     */
    fun initialise(surfaceSize: PointF, scale: Float, tails: Int, glowSize: Float) {
        // The longer side sets the size, so the beam is the same in portrait and landscape. For
        // example, scale 1 on 1920x1080 gives 1920/57 ≈ 33.7.
        beamHeight = (scale * if (surfaceSize.x > surfaceSize.y) surfaceSize.x else surfaceSize.y) / NexusRenderer.DIV
        for (i in verticesHead.indices) {
            // Only the sign of each entry is read, so calling initialise again rescales without
            // compounding. A zero beamHeight turns every entry to 0 and the sign is lost.
            if (verticesHead[i] > 0) verticesHead[i] = beamHeight
            else if (verticesHead[i] < 0) verticesHead[i] = -beamHeight
            else verticesHead[i] = 0f
        }

        for (i in verticesTails.indices) {
            if (verticesTails[i] > 0) verticesTails[i] = beamHeight
            else if (verticesTails[i] < 0) verticesTails[i] = -beamHeight
            else verticesTails[i] = 0f
        }
        // Indices 6 and 9 are the x values of vertices 2 and 3. For example, beamHeight 33.7 with
        // 10 tails puts the far edge at 337.
        verticesTails[3 * 2] = beamHeight * tails
        verticesTails[3 * 3] = beamHeight * tails

        for (i in verticesGlow.indices) {
            // The glow square's half-width is beamHeight * 4 * glowSize, e.g. 33.7 * 4 * 1.5 ≈
            // 202. The centre vertex stays at 0.
            if (verticesGlow[i] > 0) verticesGlow[i] = beamHeight * 4 * glowSize
            else if (verticesGlow[i] < 0) verticesGlow[i] = -beamHeight * 4 * glowSize
            else verticesGlow[i] = 0f
        }

        // put advances the position. Resetting it lets GL read from the start, and lets the next
        // put of the same-sized array fit instead of overflowing.
        vertexHeadBuffer.put(verticesHead)
        vertexHeadBuffer.position(0)

        vertexTailBuffer.put(verticesTails)
        vertexTailBuffer.position(0)

        vertexGlowBuffer.put(verticesGlow)
        vertexGlowBuffer.position(0)

        indexBuffer.put(indices)
        indexBuffer.position(0)

        indexGlowBuffer.put(indicesGlow)
        indexGlowBuffer.position(0)

        textureFPSBuffer.put(textureFPS)
        textureFPSBuffer.position(0)

        colorBuffer.put(colors)
        colorBuffer.position(0)

        colorGlowBuffer.put(colorsGlow)
        colorGlowBuffer.position(0)
    }


    fun resetGlow(glowSize: Float) {
        for (i in verticesGlow.indices) {
            if (verticesGlow[i] > 0) verticesGlow[i] = beamHeight * 4 * glowSize
            else if (verticesGlow[i] < 0) verticesGlow[i] = -beamHeight * 4 * glowSize
            else verticesGlow[i] = 0f
        }
        vertexGlowBuffer.put(verticesGlow)
        vertexGlowBuffer.position(0)
    }

    /**
     * set the color for all points
     *
     * @param color
     * @param alpha
     */
    fun setColors(color: FloatArray, alpha: Float) {
        // Alpha goes only to vertices 0 and 1; vertices 2 and 3 keep the 0 alpha already in the
        // array.
        colors[4 * 3] = color[0]
        colors[4 * 2] = color[0]
        colors[4 * 1] = color[0]
        colors[4 * 0] = color[0]
        colors[4 * 3 + 1] = color[1]
        colors[4 * 2 + 1] = color[1]
        colors[4 * 1 + 1] = color[1]
        colors[4 * 0 + 1] = color[1]
        colors[4 * 3 + 2] = color[2]
        colors[4 * 2 + 2] = color[2]
        colors[4 * 1 + 2] = color[2]
        colors[4 * 0 + 2] = color[2]
        colors[4 * 1 + 3] = alpha
        colors[4 * 0 + 3] = alpha

        colorBuffer.put(colors)
        colorBuffer.position(0)
    }


    fun setGlowColors(color: FloatArray, alpha: Float) {
        for (i in 0 until 4) {
            colorsGlow[4 * i] = color[0]
            colorsGlow[4 * i + 1] = color[1]
            colorsGlow[4 * i + 2] = color[2]
        }
        // Index 16 starts the centre vertex, the only one given alpha.
        colorsGlow[4 * 4] = color[0]
        colorsGlow[4 * 4 + 1] = color[1]
        colorsGlow[4 * 4 + 2] = color[2]
        colorsGlow[4 * 4 + 3] = alpha

        colorGlowBuffer.put(colorsGlow)
        colorGlowBuffer.position(0)
    }

    /**
     * reset the colors after setColors
     */
    fun resetColorBuff() {
        // Rewrites colorBuffer from colors, dropping anything else put into it since.
        colorBuffer.put(colors)
        colorBuffer.position(0)
    }

    /**
     * rebuild cached color buffers for the given saturation and glow alpha
     */
    fun rebuildColorCaches(saturationTail: Float, glowAlpha: Float) {
        // The getters check only the index and the value, not the colours, so this must run again
        // after partColor changes.
        cachedSaturationTail = saturationTail
        cachedGlowAlpha = glowAlpha
        cachedTailBuffers.clear()
        cachedGlowBuffers.clear()
        for (pc in partColor) {
            val r = pc[0]
            val g = pc[1]
            val b = pc[2]
            val colors = floatArrayOf(
                r, g, b, saturationTail,
                r, g, b, saturationTail,
                r, g, b, 0f,
                r, g, b, 0f
            )
            val buf = createFloatBuffer(16)
            buf.put(colors)
            buf.position(0)
            cachedTailBuffers.add(buf)

            val glowColors = floatArrayOf(
                r, g, b, 0f,
                r, g, b, 0f,
                r, g, b, 0f,
                r, g, b, 0f,
                r, g, b, glowAlpha
            )
            val glowBuf = createFloatBuffer(20)
            glowBuf.put(glowColors)
            glowBuf.position(0)
            cachedGlowBuffers.add(glowBuf)
        }
    }

    /**
     * clear the cached color buffers
     */
    fun invalidateColorCaches() {
        cachedTailBuffers.clear()
        cachedGlowBuffers.clear()
    }

    /**
     * get the appropriate tail color buffer, rebuilding if necessary
     */
    fun getTailColorBuffer(colorIndex: Int, color: FloatArray, saturationTail: Float): FloatBuffer {
        // Floats are compared exactly, and on a hit the color argument is ignored. On a miss the
        // shared colorBuffer is rewritten, so a buffer returned by an earlier miss changes under
        // its caller.
        return if (colorIndex < cachedTailBuffers.size && saturationTail == cachedSaturationTail) {
            cachedTailBuffers[colorIndex]
        } else {
            setColors(color, saturationTail)
            colorBuffer
        }
    }

    /**
     * get the appropriate glow color buffer, rebuilding if necessary
     */
    fun getGlowColorBuffer(colorIndex: Int, color: FloatArray, glowAlpha: Float): FloatBuffer {
        // The same rules as getTailColorBuffer apply, with colorGlowBuffer shared on a miss.
        return if (colorIndex < cachedGlowBuffers.size && glowAlpha == cachedGlowAlpha) {
            cachedGlowBuffers[colorIndex]
        } else {
            setGlowColors(color, glowAlpha)
            colorGlowBuffer
        }
    }


    init {
        // Each buffer holds exactly as many values as its source array.
        vertexHeadBuffer = createFloatBuffer(verticesHead.size)
        vertexTailBuffer = createFloatBuffer(verticesTails.size)
        vertexGlowBuffer = createFloatBuffer(verticesGlow.size)
        vertexBGBuffer = createFloatBuffer(verticesBG.size)


        indexBuffer = createShortBuffer(indices.size)
        indexGlowBuffer = createShortBuffer(indicesGlow.size)

        textureFPSBuffer = createFloatBuffer(textureFPS.size)
        textureBGBuffer = createFloatBuffer(textureBG.size)


        colorBuffer = createFloatBuffer(colors.size)
        colorGlowBuffer = createFloatBuffer(colorsGlow.size)
    }
}

/**
 * An ARGB colour int as the [r, g, b, a] floats (0..1) the vertex colours use.
 */
fun color2float(color: Int): FloatArray = floatArrayOf(
    Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f
)
