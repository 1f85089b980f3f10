/*
 * A particle's velocity is fixed at construction from its direction and speed. tick only adds that
 * velocity, scaled by movement, to the position. dead starts false and nothing here sets it.
 */
package com.stealthcopter.nexusrevamped.wallpaper.render

/**
 * One moving beam. x and y are world units (GL y grows upward); color indexes the renderer's
 * particle colours. Each tick moves it speed * movement units along its direction.
 */
class Particle(
    var x: Float,
    var y: Float,
    val color: Int,
    val direction: Direction,
    speed: Int,
    val scale: Float
) {
    var dead = false
    /**
     * Example: UP with speed 5 gives xVel 0 and yVel -5, so tick(2f) lowers y by 10.
     */
    private val xVel = direction.xStep * speed
    private val yVel = direction.yStep * speed

    /**
     * movement scales the step: speed 20 with movement 0.5 moves 10 units.
     */
    fun tick(movement: Float) {
        x += xVel * movement
        y += yVel * movement
    }

    companion object {
        /**
         * Named as seen on screen by the older particles: UP steps towards -y and DOWN towards +y.
         * The renderer spawns and retires each direction at the matching edges.
         */
        enum class Direction(val xStep: Int, val yStep: Int) {
            LEFT(-1, 0), UP(0, -1), RIGHT(1, 0), DOWN(0, 1)
        }
    }
}
