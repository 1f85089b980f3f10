package com.stealthcopter.nexusrevamped.wallpaper.render

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.hardware.SensorManager
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.util.DisplayMetrics
import android.view.WindowManager

import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevamped.settings.getBackgroundImage
import com.stealthcopter.nexusrevamped.wallpaper.BitmapHelper
import com.stealthcopter.nexusrevampedpro.R
import com.stealthcopter.nexusshared.GLWallpaperService

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.Random

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.math.asin
import kotlin.math.max

import timber.log.Timber

// Some constants controlling touch on dragging
private const val TOL = 50

/**
 * Declared as both renderer types and holds all scene state in fields. The public methods other
 * than the GL callbacks issue no GL calls themselves; they set fields or flags that onDrawFrame
 * acts on, so GL work stays inside the surface callbacks.
 */
class NexusRenderer(private val context: Context) : GLWallpaperService.Renderer, GLSurfaceView.Renderer {
    /**
     * When true, iteration tops the particle list up to maxpart on every tick instead of using the
     * random spawn chance.
     */
    private val DEBUG_MODE = false

    // Rendering Utilities
    private val vertexHolder = VertexHolder()
    /**
     * Surface size in pixels; its halves are the frustum extents, so world x runs from
     * -surfaceSize.x to surfaceSize.x.
     */
    private val surfaceSize = PointF()

    // Lists containing the particles and touch positions
    private val settings = Settings()
    /**
     * Pending touch positions in world units, appended in pairs by touched and drained by
     * iteration once per frame; touchY is stored with screen orientation and negated when
     * consumed.
     */
    private val touchX = ArrayList<Int>()
    private val touchY = ArrayList<Int>()
    /**
     * Directions given to each burst and edge spawn; createParticles pairs entry i with
     * colorIndices[i], which is padded to at least four, matching the largest array set here.
     */
    private var directions: Array<Particle.Companion.Direction> = arrayOf(Particle.Companion.Direction.LEFT, Particle.Companion.Direction.UP, Particle.Companion.Direction.RIGHT, Particle.Companion.Direction.DOWN)
    /**
     * Live particles; drawn, culled, moved and spawned only from onDrawFrame and the methods it
     * calls.
     */
    private val particles: MutableList<Particle> = ArrayList()

    // Random Generator
    private val rgen = Random()

    // Flags for interactions
    private var refreshTime = 40f
    private var touchEnabled = true
    private var multitouch = false
    private var spawndrag = false
    private var hideExplosions = true
    private var reactBatterySpeed = false
    private var reactBatteryCol = false
    private var parallax = false
    /**
     * Public so callers can request an empty scene; the list is cleared at the start of the next
     * frame rather than here.
     */
    var clearParticles = false
    /**
     * Upper bound on particles for random spawning; touch bursts are added without checking it.
     */
    private var maxpart = 0
    private var displayFPS = false
    private var speedScale = false

    // Rotation Values, Pause Flag, and Reset
    private var rotation = 0f
    /**
     * While true, iteration still marks off-screen particles dead but skips moving, removing and
     * spawning.
     */
    private var pause = false

    // Background
    private var bg = Settings.Companion.Background.BG_NEXUS
    /**
     * File path read from Setting_Background_URI and passed to File in loadBitmap; the string "0"
     * means none was chosen.
     */
    private var bgUri: String? = null

    // Particle Settings
    private var scale = 0f
    /**
     * Spread of particle size around 1; getScale returns a value in the range 1 minus half this to
     * 1 plus half this.
     */
    private var partscale = 0f

    // Glow Settings
    private var glowsize = 1f

    // Limits etc.
    private var spawnProb = 0
    /**
     * Spawn threshold compared against rgen.nextInt(1000 / movement) in iteration; larger means
     * more frequent spawns.
     */
    private var maxSpeed = 0
    private var minSpeed = 0
    /**
     * Speed handed to new particles when reactBatterySpeed is on; batteryEffects moves it between
     * minSpeed and maxSpeed.
     */
    private var curSpeed = 0
    /**
     * Tail length setting; zero skips tail drawing and makes the culling padding zero.
     */
    private var tails = 0

    // Saturations
    private var saturationHead = 0f
    /**
     * Alpha values from 0 to 1, derived from 0 to 255 preference values; a value of 0 skips that
     * part of the particle.
     */
    private var saturationTail = 0f
    private var saturationGlow = 0f
    /**
     * Palette end points for battery coloring: reactBattCol1 is used at level 100 and
     * reactBattCol2 at level 0.
     */
    private var reactBattCol1 = Color.GREEN
    private var reactBattCol2 = Color.RED
    /**
     * Color used to tint the background bitmap; null turns tinting off. sharedPreferenceChanged
     * sets it.
     */
    private var bgTintColor: Int? = 0

    // Image for the background
    private var imScale = 0f
    fun release() {}
    /**
     * Only raises the flag; the background upload itself happens in onDrawFrame through
     * loadGLTexture.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        // Set The Background Image
        reloadTextures = true
    }

    // Tweened sizes
    private var remain = 0f
    /**
     * Half the background quad width in world units; loadGLTexture sets it to twice the surface
     * width for tiled textures, or to the scaled image width for a custom image.
     */
    private var width = 0f
    /**
     * Horizontal translation of the background quad, recomputed by offsetChanged whenever the
     * offset, remain or preview state is applied.
     */
    private var imageOffSetX = 0f
    /**
     * Last scroll offset passed to offsetChanged; multiplied by remain to shift both the
     * background and particle x positions, so particles scroll with the background.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * Particles live in world units tied to the surface size, so they are discarded only when the
     * size really changes; the geometry and the GL state are rebuilt on every call.
     */
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        // Has surface size changed?
        if (surfaceSize.x != width.toFloat() || surfaceSize.y != height.toFloat()) {
            // Create new particle arrays
            surfaceSize.set(width.toFloat(), height.toFloat())
            particles.clear()
        }
        initialise()
        gl.glDisable(GL10.GL_LIGHTING)
        gl.glDisable(GL10.GL_CULL_FACE)
        gl.glDisable(GL10.GL_DEPTH_BUFFER_BIT)
        gl.glDisable(GL10.GL_DEPTH_TEST)
        gl.glEnable(GL10.GL_DITHER)
        gl.glShadeModel(GL10.GL_SMOOTH)
        gl.glEnable(GL10.GL_BLEND)
        // Additive blending as a starting state; drawBackground, onDrawFrame and drawFPS each set
        // their own blend function before drawing.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE)

        // Set the view port
        gl.glViewport(0, 0, surfaceSize.x.toInt(), surfaceSize.y.toInt())
        // The projection is set up once per surface change; the frame code only pushes and pops
        // the model-view matrix on top of it.
        gl.glMatrixMode(GL10.GL_PROJECTION)
        gl.glLoadIdentity()

        // This determines the area that the view uses
        gl.glFrustumf(
            -surfaceSize.x / 2,
            surfaceSize.x / 2,
            -surfaceSize.y / 2,
            surfaceSize.y / 2,
            1f,
            3f
        )
        gl.glMatrixMode(GL10.GL_MODELVIEW)
        gl.glLoadIdentity()
        // Moving the scene to depth 2 doubles the frustum's near-plane extents, so on a 1080 by
        // 1920 surface the visible world spans x from -1080 to 1080 and y from -1920 to 1920, two
        // units per pixel.
        gl.glTranslatef(0f, 0f, -2f)
    }

    /**
     * Requires surfaceSize, scale, tails and glowsize to be set first, because the vertex geometry
     * is built from them; it also forces the background texture and the FPS label to be uploaded
     * again.
     */
    private fun initialise() {
        // Rebuild the worlds
        vertexHolder.initialise(surfaceSize, scale, tails, glowsize)

        // Reload textures
        reloadTextures = true
        isFPSTextureLoaded = false
    }

    // Record of time and frames
    private var time: Long = 0
    /**
     * Counters for the FPS label, advanced only while displayFPS is on and reset after each
     * report.
     */
    private var frames: Long = 0

    // Reported frames
    private var reportedFramerate: Long = 0
    /**
     * Pending flags are handled before anything is drawn, so a settings change takes effect in
     * full within one frame; the particles are then drawn, iteration updates them, and the thread
     * sleeps out the rest of the frame budget.
     */
    override fun onDrawFrame(gl: GL10) {
        val refreshTimeStart = System.currentTimeMillis()

        // Have we changed settings?
        if (reloadTextures) {
            // Must run on the render thread because it creates and uploads GL textures; the flag
            // is cleared only after the upload.
            loadGLTexture(gl)
            reloadTextures = false
        }
        if (resetColorBuf) {
            vertexHolder.resetColorBuff()
            resetColorBuf = false
        }
        if (resetArrays) {
            // initialise raises reloadTextures again, so the background texture is uploaded on the
            // next frame as well.
            initialise()
            resetArrays = false
        }
        if (glowReset) {
            vertexHolder.resetGlow(glowsize)
            glowReset = false
        }
        if (clearParticles) {
            // Done before iteration so that particles spawned later in this frame survive.
            particles.clear()
            clearParticles = false
        }
        drawBackground(gl)

        // Change gl context
        gl.glPushMatrix()
        // Tilt rotation applies only inside this push and pop, so the background drawn above stays
        // level.
        gl.glRotatef(rotation, 0f, 0f, 1f)
        // Particles use normal alpha blending, unlike the additive blend of the background and the
        // FPS label.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)
        for (particle in particles) {
            // Each particle stores an index into partColor, not a color, so a palette change
            // recolors particles already on screen.
            drawParticles(
                gl, particle.x, particle.y, particle.direction, particle.scale, particle.color,
                vertexHolder.partColor[particle.color]
            )
        }
        gl.glPopMatrix()
        // Runs after drawing, so particles created from this frame's touches first appear on the
        // next frame.
        iteration(refreshTime)
        val timeTaken = System.currentTimeMillis() - refreshTimeStart
        try {
            // With refreshTime 40 (25 fps), a frame that took 12 ms sleeps 28 ms; one that took 45
            // ms still sleeps 5 ms.
            if (timeTaken < refreshTime) {
                Thread.sleep((refreshTime - timeTaken).toLong())
            } else {
                Thread.sleep(5)
            }
        } catch (e: InterruptedException) {
            // An interrupted sleep only prints the trace, and the frame goes on to the FPS step.
            e.printStackTrace()
        }

        // Frame Rate Display
        if (displayFPS) {
            // The elapsed time is read after the sleep, so the reported rate reflects the paced
            // frame rate, not only the drawing cost.
            frames++
            time += System.currentTimeMillis() - refreshTimeStart
            // For example, 26 frames over 1040 ms report 25.
            if (time > 1000) {
                reportedFramerate = (1000 * frames / time.toDouble()).toLong()
                // Update text
                loadFPSTexture(gl)
                time = 0
                frames = 0
            }
            drawFPS(gl)
        }
    }

    /**
     * Reuses the head quad and the shared index buffer with the label's texture coordinates,
     * placed toward the top left in world units and scaled ten times; texture slot 0 holds the
     * label.
     */
    private fun drawFPS(gl: GL10) {
        if (displayFPS && isFPSTextureLoaded) {
            // Do the texture
            gl.glEnable(GL10.GL_TEXTURE_2D)
            gl.glPushMatrix()
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE)
            gl.glBindTexture(GL10.GL_TEXTURE_2D, vertexHolder.texturesFPS[0])
            gl.glTranslatef(-surfaceSize.x / 1.5f, surfaceSize.y / 1.5f, 0f)
            gl.glScalef(10f, 10f, 1f)
            gl.glColor4f(1f, 1f, 1f, saturationHead)
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexHolder.vertexHeadBuffer)
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, vertexHolder.textureFPSBuffer)
            gl.glDrawElements(
                GL10.GL_TRIANGLES, vertexHolder.indices.size, GL10.GL_UNSIGNED_SHORT,
                vertexHolder.indexBuffer
            )
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
            gl.glPopMatrix()
            gl.glDisable(GL10.GL_TEXTURE_2D)
        }
    }

    /**
     * With BG_COLOR only the clear color is set and no quad is drawn; every other background draws
     * the quad textured from slot 1, shifted by imageOffSetX.
     */
    private fun drawBackground(gl: GL10) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT)
        gl.glClearColor(0f, 0f, 0f, 1f)
        if (bg == Settings.Companion.Background.BG_COLOR) {
            gl.glClearColor(
                vertexHolder.bgColor[0], vertexHolder.bgColor[1], vertexHolder.bgColor[2], 1f
            )
        } else {
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE)
            // Texture slot 1 of texturesFPS holds the background, and slot 0 holds the FPS label.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, vertexHolder.texturesFPS[1])
            gl.glEnable(GL10.GL_TEXTURE_2D)
            gl.glPushMatrix()
            gl.glTranslatef(imageOffSetX, 0f, 0f)
            gl.glColor4f(1f, 1f, 1f, 1f)
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexHolder.vertexBGBuffer)
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, vertexHolder.textureBGBuffer)
            gl.glDrawElements(
                GL10.GL_TRIANGLES, vertexHolder.indices.size, GL10.GL_UNSIGNED_SHORT,
                vertexHolder.indexBuffer
            )
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
            gl.glDisable(GL10.GL_TEXTURE_2D)
            gl.glPopMatrix()
        }
    }

    // Draws a particle: its head, a tail trailing behind it in the direction of travel,
    // and a glow around it
    private fun drawParticles(
        gl: GL10, particleX: Float, y: Float, dir: Particle.Companion.Direction, scale: Float, colorIndex: Int, color: FloatArray
    ) {
        // Stored positions ignore scrolling; subtracting offsetX times remain moves them with the
        // background. For example, with remain 1080 and offset 0.5, a particle at x 0 is drawn at
        // -540.
        val x = if (parallax) particleX - offsetX * remain else particleX
        gl.glPushMatrix()
        gl.glTranslatef(x, y, 0f)
        gl.glScalef(scale, scale, 1f)
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        // The head takes its color from the current color and needs no color array.
        if (saturationHead > 0f) {
            gl.glColor4f(color[0], color[1], color[2], saturationHead)
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexHolder.vertexHeadBuffer)
            gl.glDrawElements(
                GL10.GL_TRIANGLES, vertexHolder.indices.size, GL10.GL_UNSIGNED_SHORT,
                vertexHolder.indexBuffer
            )
        }
        if (tails > 0) {
            if (saturationTail > 0f) {
                // Lets get a buffer for this color of particle
                val colorBuffer = vertexHolder.getTailColorBuffer(colorIndex, color, saturationTail)
                gl.glPushMatrix()
                // The tail mesh is rotated so it trails opposite to the direction of travel and is
                // pushed two beam heights behind the head. A LEFT particle moves toward negative
                // x, so its tail sits on the positive x side.
                when (dir) {
                    Particle.Companion.Direction.LEFT -> {
                        gl.glTranslatef((2 * vertexHolder.beamHeight).toFloat(), 0f, 0f)
                        gl.glRotatef(0f, 0f, 0f, 1f)
                    }
                    Particle.Companion.Direction.UP -> {
                        gl.glTranslatef(0f, (2 * vertexHolder.beamHeight).toFloat(), 0f)
                        gl.glRotatef(90f, 0f, 0f, 1f)
                    }
                    Particle.Companion.Direction.RIGHT -> {
                        gl.glTranslatef((-2 * vertexHolder.beamHeight).toFloat(), 0f, 0f)
                        gl.glRotatef(180f, 0f, 0f, 1f)
                    }
                    Particle.Companion.Direction.DOWN -> {
                        gl.glTranslatef(0f, (-2 * vertexHolder.beamHeight).toFloat(), 0f)
                        gl.glRotatef(270f, 0f, 0f, 1f)
                    }
                }
                gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer)
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY)
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexHolder.vertexTailBuffer)
                gl.glDrawElements(
                    GL10.GL_TRIANGLES, vertexHolder.indices.size, GL10.GL_UNSIGNED_SHORT,
                    vertexHolder.indexBuffer
                )
                gl.glDisableClientState(GL10.GL_COLOR_ARRAY)
                gl.glPopMatrix()
            }
        }
        if (saturationGlow > 0) {
            // Lets try using a cached color buffer based on alpha
            val col = saturationGlow / starNums
            val glowColBuff = vertexHolder.getGlowColorBuffer(colorIndex, color, col)
            // The color array supplies the glow color, so the current color is set to white to
            // leave it unchanged.
            gl.glColor4f(1f, 1f, 1f, 1f)
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY)
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, glowColBuff)
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexHolder.vertexGlowBuffer)

            // Render the glow several times, rotating in steps of starDeg
            // The matrix is not pushed per pass, so each glRotatef adds to the angle left by
            // the previous one. The glPopMatrix at the end of the method restores it. starDeg
            // is 22.5 and is truncated to 22, so i takes 0, 22, 44, 66 and 88: five passes.
            for (i in 0 until 90 step starDeg.toInt()) {
                gl.glRotatef(i.toFloat(), 0f, 0f, 1f)
                gl.glDrawElements(
                    GL10.GL_TRIANGLES, vertexHolder.indicesGlow.size, GL10.GL_UNSIGNED_SHORT,
                    vertexHolder.indexGlowBuffer
                )
            }
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY)
        }
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
        // Restores the matrix pushed at the top, undoing the translate, scale and the glow
        // rotations together.
        gl.glPopMatrix()
    }

    // Adds a touch to the list
    fun touched(x: Float, y: Float, pointerId: Int, dragX: Float, dragY: Float) {
        // Get touch and translate into value for gl.glFrustumf
        // eg if init at -0.5, 0.5 and we input 0..1 for x and y
        // must set -0.5 < x < 0.5
        if (touchEnabled && (spawndrag || dragX <= TOL && dragY <= TOL) && (multitouch || pointerId == 0)) {
            // && binds tighter than ||, so a touch counts when spawning on drag is on, or when
            // dragX and dragY are both at most TOL (50). With multitouch off, only pointer 0 is
            // accepted.
            touchX.add((2.0f * (x - surfaceSize.x / 2.0f)).toInt())
            // Screen y grows downward; iteration negates this value, so on a 1920-high surface a
            // touch at y 0 is stored as -1920 and becomes 1920, the top edge in world units.
            touchY.add((2.0f * (y - surfaceSize.y / 2.0f)).toInt())
        }
    }

    // Every so often this is invoked. It allows the game to be played, removes particles off screen
    // and adds more when ready
    private fun iteration(refreshTime: Float) {
        // Movement scale, keeps the speed independent of the refresh time
        val movement = refreshTime / 40f
        // Every queued touch becomes a burst at that point; finally empties both lists so no touch
        // is replayed, and a size mismatch between them is caught as an index error.
        try {
            for (i in touchX.indices) {
                createParticles(touchX[i], -touchY[i])
            }
        } catch (e: IndexOutOfBoundsException) {
            Timber.e("Caught Touch Array out of bounds exception")
        } catch (e: NullPointerException) {
            Timber.e("Touch particle null pointer")
        } finally {
            touchX.clear()
            touchY.clear()
        }
        // Mark particles that have left the screen (with some padding) as dead
        val padding = (vertexHolder.beamHeight * tails * 1.4).toInt()
        // Only the bound in the direction of travel is tested; horizontal bounds include the
        // parallax shift because the drawn x differs from the stored x.
        run {
            var i = 0
            while (i < particles.size) {
                val p = particles.getOrNull(i)
                if (p != null) {
                    when (p.direction) {
                        Particle.Companion.Direction.LEFT -> if (p.x + padding - (if (parallax) offsetX * remain else 0f) < -surfaceSize.x) p.dead = true
                        Particle.Companion.Direction.UP -> if (p.y + padding < -surfaceSize.y) p.dead = true
                        Particle.Companion.Direction.RIGHT -> if (p.x - padding - (if (parallax) offsetX * remain else 0f) > surfaceSize.x) p.dead = true
                        Particle.Companion.Direction.DOWN -> if (p.y - padding > surfaceSize.y) p.dead = true
                    }
                }
                i++
            }
        }
        // pause and resume animation
        if (!pause) {
            // Move Particles
            particles.forEach {
                // movement is refreshTime / 40, so at 25 fps it is 1, and at 60 fps (refreshTime
                // about 16.7) it is about 0.42; speed per second stays the same.
                it.tick(movement)
            }
            // Delete old ones
            particles.removeAll { it.dead }

            // Random generator for more particles
            if (DEBUG_MODE) {
                while (particles.size < maxpart) {
                    createEdgeParticles()
                }
            } else {
                // Scaling the bound by 1 / movement keeps spawns per second steady. With spawnProb
                // 37, the chance is 37 in 1000 per frame at 25 fps, and 37 in 2400 per frame at 60
                // fps.
                if (rgen.nextInt((1000 / movement).toInt()) < spawnProb && particles.size < maxpart) {
                    // hideExplosions makes particles enter from the screen edges; otherwise a
                    // burst starts at a random point on screen.
                    if (hideExplosions) {
                        createEdgeParticles()
                    } else {
                        createNewCollision()
                    }
                }
            }
        }
    }

    /**
     * Picks a uniform point across the whole visible world, from -size to size on each axis, and
     * starts a burst there.
     */
    private fun createNewCollision() {
        // Get a suitable number
        val x = (2.0 * surfaceSize.x * Math.random() - surfaceSize.x).toInt()
        val y = (2.0 * surfaceSize.y * Math.random() - surfaceSize.y).toInt()
        createParticles(x, y)
    }

    // Creates a particle for each direction at location x,y indicating an intersection. They are colored randomly
    private fun createParticles(x: Int, y: Int) {
        // Init Particles
        val colorIndices = vertexHolder.partColor.indices.shuffled().toMutableList()
        // Allow particle colors to be reused (if it becomes necessary)
        while (colorIndices.size < 4) {
            // Shuffled distinct indices give a burst's directions different colors when the
            // palette has four or more colors. With two colors this gives, for example, [1, 0, r,
            // r], where r is a random index.
            colorIndices.add(rgen.nextInt(vertexHolder.partColor.size))
        }

        // Setup the scale
        val scale = getScale()
        // The particles of one burst share one scale and one speed.
        val speed = getSpeed(scale)
        // Add a particle per direction
        for (i in directions.indices) {
            // Both coordinates are snapped to the centre of the nearest lane, so burst particles
            // run along the same grid lines as edge spawns.
            particles.add(
                Particle(
                    roundToGridHorz(x).toFloat(),
                    roundToGridVert(y).toFloat(),
                    colorIndices[i],
                    directions[i],
                    speed,
                    scale
                )
            )
        }
    }

    // Creates and adds a new particle randomly
    private fun createEdgeParticles() {
        // Each direction independently gets a new particle with a 50% chance, so a call adds
        // between zero and directions.size particles.
        var x: Float
        var y: Float
        // Get a suitable number
        for (dir in directions) {
            if (rgen.nextInt(100) < 50) {
                val scale = getScale()
                val speed = getSpeed(scale)
                when (dir) {
                    Particle.Companion.Direction.LEFT -> {
                        // A LEFT particle starts 75 units beyond the right edge, shifted by the
                        // parallax offset so it enters from the visible edge rather than the
                        // stored one.
                        x = surfaceSize.x + if (parallax) offsetX * remain else 0f
                        y = randToGridVert().toFloat()
                        x += 75f
                    }
                    Particle.Companion.Direction.UP -> {
                        x = randToGridHorz().toFloat()
                        y = surfaceSize.y
                        y += 75f
                    }
                    Particle.Companion.Direction.RIGHT -> {
                        x = -surfaceSize.x + if (parallax) offsetX * remain else 0f
                        y = randToGridVert().toFloat()
                        x -= 75f
                    }
                    Particle.Companion.Direction.DOWN -> {
                        x = randToGridHorz().toFloat()
                        y = -surfaceSize.y
                        y -= 75f
                    }
                }
                particles.add(
                    Particle(x, y, rgen.nextInt(vertexHolder.partColor.size), dir, speed, scale)
                )
            }
        }
    }

    /*
	 * Checks Settings and constructs a suitable speed value
	 */
    private fun getSpeed(scale: Float): Int {
        // Battery speed takes priority; otherwise speed either follows the particle scale or is
        // drawn at random between minSpeed and maxSpeed.
        return when {
            reactBatterySpeed -> {
                curSpeed
            }
            // With a spread of 0 every particle has scale 1, the middle of the range.
            speedScale && partscale == 0f -> {
                (minSpeed + maxSpeed) / 2
            }
            // Maps the scale linearly from its minimum to its maximum onto minSpeed to maxSpeed.
            // With partscale 0.5 and speeds 10 to 30, scale 1.0 sits in the middle and gives 20.
            // The branch above keeps the divisor from being zero.
            speedScale -> {
                (minSpeed + (maxSpeed - minSpeed) * (scale - getScaleMaxMin(true)) / (getScaleMaxMin(false) - getScaleMaxMin(true))).toInt()
            }
            else -> {
                (minSpeed + (maxSpeed - minSpeed) * rgen.nextFloat()).toInt()
            }
        }
    }

    /**
     * Uniform in the range from 1 - partscale / 2 to 1 + partscale / 2; with partscale 0 every
     * particle has scale 1.
     */
    private fun getScale(): Float {
        return 1 + partscale * (rgen.nextFloat() - 0.5f)
    }

    // Returns the min or max scale value
    private fun getScaleMaxMin(min: Boolean): Float {
        return if (min) 1 - partscale * 0.5f else 1 + partscale * 0.5f
    }

    // Get a suitable y pixel value in the middle of the screen
    private fun randToGridVert() = roundToGridVert((rgen.nextInt((2 * surfaceSize.y).toInt()) - surfaceSize.y).toInt())

    private fun roundToGridVert(y: Int): Int {
        var initY = -surfaceSize.y + 2 * (surfaceSize.y % vertexHolder.beamHeight)
        while (initY < y) {
            initY += vertexHolder.beamHeight * 2
        }
        return (initY + vertexHolder.beamHeight).toInt()
    }

    // Get a suitable x pixel value in the middle of the screen
    private fun randToGridHorz() = roundToGridHorz((rgen.nextInt((2 * surfaceSize.x).toInt()) - surfaceSize.x).toInt())

    /**
     * The grid is anchored at -surfaceSize.x. For width 1080 and beamHeight 30, x 100 steps to 120
     * and returns 150; under parallax the scroll shift is added before snapping.
     */
    private fun roundToGridHorz(x: Int): Int {
        var initX = x
        initX += if (parallax) (offsetX * remain).toInt() else 0
        //^ this line adds the graph offset to the pixel location
        // cos otherwise in parallax we can have everything ending up
        // on the same grid lines
        var ret = -surfaceSize.x
        while (ret < initX) {
            ret += (vertexHolder.beamHeight * 2).toFloat()
        }
        return (ret + vertexHolder.beamHeight).toInt()
    }

    // Update variables for new settings
    fun sharedPreferenceChanged(sharedPreferences: SharedPreferences): Boolean {
        // Update variables
        touchEnabled = sharedPreferences.getBoolean("Setting_TouchInteraction", true)
        multitouch = sharedPreferences.getBoolean("Setting_MutliTouchInteraction", true)
        spawndrag = sharedPreferences.getBoolean("Setting_SpawnOnDrag", false)
        hideExplosions = sharedPreferences.getBoolean("Setting_HideExplosions", true)

        // Retrieve the full height of the screen
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .getDefaultDisplay().getMetrics(metrics)
        // Using the longer side keeps scale the same in portrait and landscape. On a 2400-pixel
        // side, Setting_Scale 50 gives 0.5 and 70 gives 1.2 * 0.5 = 0.6.
        val max = max(metrics.heightPixels, metrics.widthPixels).toFloat()
        scale =
            (1 + (sharedPreferences.getInt("Setting_Scale", 50) - 50) / 100f) * (1200 / max)
        partscale = sharedPreferences.getInt("Setting_Part_Scale", 0) / 100f
        speedScale = sharedPreferences.getBoolean("Setting_Speed_Scale", false)
        // Tilt starts level again until the next accEvent.
        rotation = 0f
        reactBatterySpeed = sharedPreferences.getBoolean("Reaction_Batt_Speed", false)
        reactBatteryCol = sharedPreferences.getBoolean("Reaction_Batt_Col", false)
        if (reactBatteryCol) {
            reactBattCol1 = sharedPreferences.getInt("Setting_ParticleColMax", Color.GREEN)
            reactBattCol2 = sharedPreferences.getInt("Setting_ParticleColMin", Color.RED)
        }
        parallax = sharedPreferences.getBoolean("Setting_Parallax", true)
        // The background type comes from Settings rather than from this preferences object, and
        // may be changed to BG_NEXUS below.
        bg = settings.background
        vertexHolder.bgColor = floatArrayOf(0f, 0f, 0f, 1f)
        if (bg == Settings.Companion.Background.BG_COLOR) {
            vertexHolder.bgColor = color2float(settings.getInt(R.string.pref_bg_color, 0xFF00FFE1.toInt()))
        }
        bgTintColor = if (sharedPreferences.getBoolean("Setting_BG_TINT", false)) {
            settings.getInt(R.string.pref_bg_tint_color, 0xFF00FFE1.toInt())
        } else {
            null
        }
        if (bg == Settings.Companion.Background.BG_CUSTOM) {
            bgUri = sharedPreferences.getString("Setting_Background_URI", "0")
            // Falls back to the stock background when no file was chosen or getBackgroundImage()
            // reports that the file does not exist.
            if (bgUri == "0" || !getBackgroundImage().exists()) {
                bg = Settings.Companion.Background.BG_NEXUS
            }
        }

        // Replaces the whole palette, which also discards any single battery color set earlier by
        // batteryEffects.
        vertexHolder.partColor = settings.colorsFromForeground.map { color2float(it) }.toMutableList()

        // Particle directions
        directions = when (sharedPreferences.getString("Setting_Direction", "0")!!.toInt()) {
            1 -> {
                arrayOf(Particle.Companion.Direction.LEFT, Particle.Companion.Direction.RIGHT)
            }
            2 -> {
                arrayOf(Particle.Companion.Direction.UP, Particle.Companion.Direction.DOWN)
            }
            3 -> {
                arrayOf(Particle.Companion.Direction.LEFT)
            }
            4 -> {
                arrayOf(Particle.Companion.Direction.RIGHT)
            }
            5 -> {
                arrayOf(Particle.Companion.Direction.DOWN)
            }
            6 -> {
                arrayOf(Particle.Companion.Direction.UP)
            }
            else -> {
                arrayOf(Particle.Companion.Direction.LEFT, Particle.Companion.Direction.UP, Particle.Companion.Direction.RIGHT, Particle.Companion.Direction.DOWN)
            }
        }
        // Glow rotation step of 22.5 degrees; drawParticles truncates it to a 22-degree loop step.
        starNums = 4f
        starDeg = 90f / starNums
        maxSpeed = sharedPreferences.getInt("Setting_SpeedMax", 30)
        minSpeed = sharedPreferences.getInt("Setting_SpeedMin", 10)
        curSpeed = maxSpeed
        // With the defaults, 30 * 15 / 12 gives 37 in integer division; bursts add particles in
        // groups, so their chance is quartered to 9.
        spawnProb = curSpeed * sharedPreferences.getInt("Setting_SpawnDensity", 15) / 12
        spawnProb = if (!hideExplosions) {
            spawnProb / 4
        } else {
            spawnProb
        }
        tails = sharedPreferences.getInt("Setting_Tails", 55)
        saturationHead = sharedPreferences.getInt("Setting_Saturation_Head", 180) / 255f
        saturationTail = sharedPreferences.getInt("Setting_Saturation_Tail", 90) / 255f
        saturationGlow = sharedPreferences.getInt("Setting_Saturation_Glow", 50) / 255f
        // Rebuilt here with the same alpha values that drawParticles later asks for.
        vertexHolder.rebuildColorCaches(saturationTail, saturationGlow / starNums)

        // Just reset the arrays
        glowsize = sharedPreferences.getInt("Setting_Glow_Size", 10) / 10f
        // Applied in onDrawFrame; resetArrays below also rebuilds the glow through initialise.
        glowReset = true

        // Milliseconds per frame: 25 fps gives 40, which makes iteration's movement equal to 1.
        refreshTime = 1000f / settings.getInt(R.string.pref_fps, 25)
        displayFPS = settings.getBool(R.string.pref_show_fps, false)

        // Clear
        maxpart = sharedPreferences.getInt("Setting_Max_Particles", 150)
        // All of these are consumed at the start of the next frame, which empties the scene and
        // rebuilds geometry, color buffers and textures.
        clearParticles = true
        resetColorBuf = true
        reloadTextures = true
        resetArrays = true
        isFPSTextureLoaded = false
        // Returns whether either battery reaction is enabled.
        return reactBatterySpeed || reactBatteryCol
    }

    // Flags to reset buffers
    private var resetColorBuf = false
    private var resetArrays = false
    private var glowReset = false
    private var reloadTextures = false
    /**
     * Both stay 0 until sharedPreferenceChanged runs; drawParticles reaches them only when
     * saturationGlow is above 0, which also stays 0 until then.
     */
    private var starNums = 0f
    private var starDeg = 0f


    // Load the bitmap
    private fun loadBitmapFromResource(resource: Int): Bitmap {
        // Get the bitmap (which is immutable)
        val temp = BitmapHelper.loadBitmap(context, resource)
        // Copy it into a new bitmap of the same size
        return Bitmap.createScaledBitmap(temp, temp.width, temp.height, true)
    }

    /**
     * Chooses the background bitmap and its texture coordinates, sets width and remain for
     * scrolling, builds the background quad, uploads the texture to slot 1 and reapplies the
     * current offset. Textures from other sources in this file keep the defaults below unless
     * their case replaces them.
     */
    private fun loadGLTexture(gl: GL10) {
        // Load bitmap Nexus
        var bitmap: Bitmap? = BitmapHelper.convertToMutable(context, loadBitmapFromResource(R.drawable.texture_nexus), true)

        // Possibly replace
        width = surfaceSize.x * 2
        remain = surfaceSize.x * 1
        // The stock texture repeats once per lane pair. On 1080 by 1920 with beamHeight 30, s runs
        // to 72 and t runs to 64 across a quad 4320 by 3840 world units, so one tile covers 60
        // units, the grid spacing.
        vertexHolder.textureBG = floatArrayOf(
            0.0f, 0.0f,
            0.0f, 1.0f * surfaceSize.y / vertexHolder.beamHeight,
            2.0f * surfaceSize.x / vertexHolder.beamHeight, 1.0f * surfaceSize.y / vertexHolder.beamHeight,
            2.0f * surfaceSize.x / vertexHolder.beamHeight, 0.0f
        )
        when (bg) {
            Settings.Companion.Background.BG_COLOR, Settings.Companion.Background.BG_NEXUS -> {}
            // loadBitmap sets imScale, which the width below reads, so it must run first. For a
            // 2000 by 1000 image on a 1080 by 1920 screen, scaleWidth is 3840 and remain is 5520;
            // the image stretches once over the quad.
            Settings.Companion.Background.BG_CUSTOM -> {
                Timber.d("CUSTOMBG $bgUri")
                // An image that cannot be read leaves the stock background in place.
                val custom = loadBitmap(bgUri!!)
                if (custom != null) {
                    bitmap = custom
                    // scaled imwidth
                    val scaleWidth = max(imScale * surfaceSize.y, surfaceSize.x)
                    width = scaleWidth
                    remain = 2 * (scaleWidth - surfaceSize.x)
                    vertexHolder.textureBG = floatArrayOf(
                        0.0f, 0.0f,
                        0.0f, 1.0f,
                        1.0f, 1.0f,
                        1.0f, 0.0f
                    )
                }
            }
            Settings.Companion.Background.BG_NEXUS_DARK -> bitmap = loadBitmapFromResource(R.drawable.texture_nexus_dark)
            Settings.Companion.Background.BG_NEXUS_WHITE -> bitmap = loadBitmapFromResource(R.drawable.texture_nexus_white)
            Settings.Companion.Background.BG_GRID -> bitmap = loadBitmapFromResource(R.drawable.texture_grid)
            Settings.Companion.Background.BG_HONEYCOMB -> {
                bitmap = loadBitmapFromResource(R.drawable.texture_honeycomb)
                // The BitmapHelper result replaces the default tiling coordinates for these
                // textures.
                vertexHolder.textureBG =
                    BitmapHelper.createTextureBG(bitmap, scale, surfaceSize)
            }
            Settings.Companion.Background.BG_CARBON_FIBRE -> bitmap = loadBitmapFromResource(R.drawable.texture_carbonfibre)
            Settings.Companion.Background.BG_BRUSHED_METAL -> {
                bitmap = loadBitmapFromResource(R.drawable.metal7)
                vertexHolder.textureBG =
                    BitmapHelper.createTextureBG(bitmap, scale, surfaceSize)
            }
            Settings.Companion.Background.BG_BOOT -> {
                bitmap = loadBitmapFromResource(R.drawable.texture_boot)
                vertexHolder.textureBG =
                    BitmapHelper.createTextureBG(bitmap, scale, surfaceSize)
            }
            Settings.Companion.Background.BG_GOO -> {
                bitmap = loadBitmapFromResource(R.drawable.texture_goo)
                vertexHolder.textureBG =
                    BitmapHelper.createTextureBG(bitmap, scale, surfaceSize)
            }
            Settings.Companion.Background.BG_CAMO -> {
                bitmap = loadBitmapFromResource(R.drawable.texture_camo)
                vertexHolder.textureBG =
                    BitmapHelper.createTextureBG(bitmap, scale, surfaceSize)
            }
            Settings.Companion.Background.BG_GOO2 -> {
                bitmap = loadBitmapFromResource(R.drawable.texture_goo2)
                vertexHolder.textureBG =
                    BitmapHelper.createTextureBG(bitmap, scale, surfaceSize)
            }
            Settings.Companion.Background.BG_SQUARES -> {
                bitmap = loadBitmapFromResource(R.drawable.texture_squares)
                vertexHolder.textureBG =
                    BitmapHelper.createTextureBG(bitmap, scale, surfaceSize)
            }
        }

        // Tint the background if a tint color is set
        if (bitmap != null && bgTintColor != null) {
            // The SRC_ATOP color filter paints the tint over every pixel in proportion to that
            // pixel's alpha, and the bitmap is redrawn onto itself.
            val bitPaint = Paint(Color.RED)
            bitPaint.colorFilter = PorterDuffColorFilter(bgTintColor!!, PorterDuff.Mode.SRC_ATOP)
            bitmap = BitmapHelper.convertToMutable(context, bitmap, true)
            val canvas = Canvas(bitmap)
            canvas.drawBitmap(bitmap, 0f, 0f, bitPaint)
        }
        // put advances the buffer position, so it is rewound to let GL read from the first
        // coordinate.
        vertexHolder.textureBGBuffer.put(vertexHolder.textureBG)
        vertexHolder.textureBGBuffer.position(0)
        // The quad spans x from 0 to 2 * width and y across the full visible height; offsetChanged
        // supplies the shift that places it on screen.
        vertexHolder.verticesBG = floatArrayOf(
            0.0f, surfaceSize.y, 0.0f,
            0.0f, -surfaceSize.y, 0.0f,
            2.0f * width, -surfaceSize.y, 0.0f,
            2.0f * width, surfaceSize.y, 0.0f
        )
        vertexHolder.vertexBGBuffer.put(vertexHolder.verticesBG)
        vertexHolder.vertexBGBuffer.position(0)
        // Only slot 1 is replaced, so the FPS label texture in slot 0 survives a background
        // change.
        gl.glDeleteTextures(1, vertexHolder.texturesFPS, 1)

        // Create Nearest Filtered Texture and bind it to texture 1
        gl.glGenTextures(1, vertexHolder.texturesFPS, 1)
        gl.glBindTexture(GL10.GL_TEXTURE_2D, vertexHolder.texturesFPS[1])

        // Create Nearest Filtered Texture
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_MIN_FILTER,
            GL10.GL_NEAREST.toFloat()
        )
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_MAG_FILTER,
            GL10.GL_LINEAR.toFloat()
        )
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_WRAP_S,
            GL10.GL_REPEAT.toFloat()
        )
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_WRAP_T,
            GL10.GL_REPEAT.toFloat()
        )

        // Upload the bitmap and position the background
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0)
        // Called with the default arguments, so the stored offsets are reapplied with the new
        // remain and bg.
        offsetChanged()
    }

    /**
     * Defaults reuse the stored offsets. With x 1080 and stock tiling, the quad 0 to 4320 moves to
     * -1080 at offset 0 and to -2160 at offset 1, still covering -1080 to 1080. A custom image in
     * preview is centred: 0 to 7680 becomes -3840 to 3840.
     */
    fun offsetChanged(xOffset: Float = offsetX, yOffset: Float = offsetY) {
        // Update the offset
        offsetX = xOffset
        offsetY = yOffset

        // Move bg
        imageOffSetX = when {
            isPreview || !parallax -> if (bg == Settings.Companion.Background.BG_CUSTOM) {
                -surfaceSize.x - remain / 2f
            } else {
                -surfaceSize.x
            }
            else -> -offsetX * remain - surfaceSize.x
        }
    }

    /**
     * Created on first use and then reused: a 256 by 256 RGB_565 bitmap with its canvas and white
     * bold paint.
     */
    private var bitmapFPS: Bitmap? = null
    private var canvas: Canvas? = null
    private var textPaint: Paint? = null
    private var isFPSTextureLoaded = false
    private var isPreview = false
    /**
     * Redraws the label with the latest reportedFramerate, replaces texture slot 0 and marks it
     * ready for drawFPS; onDrawFrame calls it about once a second.
     */
    private fun loadFPSTexture(gl: GL10) {
        if (bitmapFPS == null) {
            bitmapFPS = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565)
            bitmapFPS!!.eraseColor(Color.BLACK)
            canvas = Canvas(bitmapFPS!!)
            val p = Paint()
            p.textSize = 35f
            p.isFakeBoldText = true
            p.isAntiAlias = true
            p.setARGB(0xff, 0xff, 0xff, 0xff)
            textPaint = p
        }

        // Add in text label
        if (canvas != null) {
            // Painting the bitmap black first erases the previous label before the new text is
            // drawn.
            canvas!!.drawColor(Color.BLACK)
            canvas!!.drawColor(0x00000000)
            val fpsLabel = "FPS $reportedFramerate"
            canvas!!.drawText(fpsLabel, 10f, 35f, textPaint!!)
        }
        gl.glDeleteTextures(1, vertexHolder.texturesFPS, 0)

        // Create Linear Filtered Texture
        gl.glGenTextures(1, vertexHolder.texturesFPS, 0)
        gl.glBindTexture(GL10.GL_TEXTURE_2D, vertexHolder.texturesFPS[0])
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_MIN_FILTER,
            GL10.GL_LINEAR.toFloat()
        )
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_MAG_FILTER,
            GL10.GL_LINEAR.toFloat()
        )
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_WRAP_S,
            GL10.GL_CLAMP_TO_EDGE.toFloat()
        )
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_WRAP_T,
            GL10.GL_REPEAT.toFloat()
        )

        // Use the Android GLUtils to specify a two-dimensional texture image from our bitmap
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmapFPS, 0)
        isFPSTextureLoaded = true
    }

    // Load a bitmap from file
    private fun loadBitmap(filename: String): Bitmap? {
        // bgUri is treated as a plain file path here.
        val file = File(filename)
        // Decode image size only
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        var bitmap: Bitmap? = null
        try {
            // The first pass reads only the dimensions; a missing file returns null, and
            // loadGLTexture keeps the stock bitmap.
            FileInputStream(file).use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (e: FileNotFoundException) {
            Timber.e("FILENOTFOUND")
            return null
        }

        // Scale according to size
        val options = BitmapFactory.Options()
        // The sample size from BitmapHelper.findScale is applied only on the second decode.
        options.inSampleSize = BitmapHelper.findScale(bounds, surfaceSize)
        // Width over height; a 3000 by 1500 image gives 2.0, which loadGLTexture uses to size the
        // background quad.
        imScale = bounds.outWidth / bounds.outHeight.toFloat()

        // Now grab the bitmap
        try {
            // The stream is opened again because the first decode consumed it.
            bitmap = FileInputStream(file).use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return BitmapHelper.scaleBitmap(bitmap)
    }

    /**
     * Takes effect the next time offsetChanged runs, which loadGLTexture also triggers.
     */
    fun setPreview(b: Boolean) {
        isPreview = b
    }

    /**
     * Level is a percentage. With speeds 10 to 30, level 50 sets curSpeed to 20, which applies
     * only to particles spawned afterwards; plugged is only logged.
     */
    fun batteryEffects(level: Float, plugged: Int) {
        Timber.d("Battery level $level $plugged")
        if (reactBatterySpeed) {
            curSpeed = (minSpeed + (maxSpeed - minSpeed) * (level / 100f)).toInt()
        }
        if (reactBatteryCol) {
            val maxRed = Color.red(reactBattCol1).toFloat()
            val maxGreen = Color.green(reactBattCol1).toFloat()
            val maxBlue = Color.blue(reactBattCol1).toFloat()
            val minRed = Color.red(reactBattCol2).toFloat()
            val minGreen = Color.green(reactBattCol2).toFloat()
            val minBlue = Color.blue(reactBattCol2).toFloat()
            // Each channel is interpolated linearly from reactBattCol2 at 0 to reactBattCol1 at
            // 100, then scaled to the 0 to 1 range.
            val red = (minRed + (maxRed - minRed) * level / 100f) / 255f
            val green = (minGreen + (maxGreen - minGreen) * level / 100f) / 255f
            val blue = (minBlue + (maxBlue - minBlue) * level / 100f) / 255f
            if (vertexHolder.partColor.size == 1) {
                vertexHolder.partColor[0] = floatArrayOf(red, green, blue, 1f)
            } else {
                // The palette collapses to this one color, so every later burst or edge spawn uses
                // index 0.
                vertexHolder.partColor.clear()
                vertexHolder.partColor.add(floatArrayOf(red, green, blue, 1f))
            }
            vertexHolder.invalidateColorCaches()
            // The color caches are invalidated here, and the buffers are rebuilt on the render
            // thread at the next frame.
            resetColorBuf = true
        }
    }

    /**
     * Public request to upload the background again on the next frame.
     */
    fun reloadTextures() {
        reloadTextures = true
    }

    /**
     * Accelerometer reading (m/s^2). The scene turns against the sideways tilt so it stays level:
     * x = -g sin(tilt), so x = -4.9 gives 30 degrees.
     */
    fun accEvent(x: Float, y: Float, z: Float) {
        // The ratio is clamped so asin stays defined when the reading exceeds gravity; x = -12
        // clamps to 1 and gives 90 degrees.
        rotation = Math.toDegrees(asin(-(x / SensorManager.GRAVITY_EARTH).coerceIn(-1f, 1f)).toDouble()).toFloat()
    }

    companion object {
        const val MAX_SPEED = 40
        const val MIN_SPEED = 20
        const val DIV = 57f
    }
}
