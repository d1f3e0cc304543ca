/*
 * Holds one particle: constructor values fix its spawn parameters, while the body fields are
 * mutable state that starts at zero velocity, full opacity 0xFF, the start size, zero rotation,
 * zero scale and a constant gravity of 0.02 along y.
 */
package app.particles

import nl.dionsegijn.konfetti.core.models.Shape
import nl.dionsegijn.konfetti.core.models.Vector

internal class Particle(
    val position: Vector,
    val lifetime: Int,
    val startSize: Float,
    val endSize: Float,
    val shape: Shape,
    var startTime: Long,
    val fadeOut: Boolean,
    val acceleration: Vector,
    val minSpeed: Float,
    val maxSpeed: Float,
    val minRotation: Float,
    val maxRotation: Float,
) {
    val velocity = Vector(0f, 0f)
    val gravity = Vector(0f, 0.02f)
    var currentSize: Float = startSize
    var age: Int = 0
    var alive: Boolean = true
    var currentRotation: Float = 0f
    var alpha: Int = 0xFF
    var currentScale: Float = 0f
}
