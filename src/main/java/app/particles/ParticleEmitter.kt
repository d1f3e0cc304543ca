/*
 * Resolves emitter positions and random scale factors for particles from one shared Random
 * instance.
 */
package app.particles

import android.graphics.Rect
import app.particles.position.AbsolutePosition
import app.particles.position.BetweenPosition
import app.particles.position.RelativePosition
import app.particles.position.Scale
import app.util2.Position
import java.util.Random

internal class ParticleEmitter(
    private val config: BottomSheetAction,
    private val emitterScale: Float
) {
    private val random = Random()
    private var spawnAccumulator = 0f
    private var spawnRate: Float = 0f

    /**
     * Relative coordinates are fractions of the bounds, so x 0.5 in a 200-wide Rect gives 100. A
     * BetweenPosition resolves both ends recursively and then draws a separate random fraction per
     * axis. From (0,0) to (100,50), the point can therefore land anywhere in that rectangle, not
     * only on the line between the two ends.
     */
    fun resolvePoint(shape: Position, bounds: Rect): AbsolutePosition = when (shape) {
        is AbsolutePosition -> AbsolutePosition(shape.x, shape.y)
        is RelativePosition -> AbsolutePosition(bounds.width() * shape.x.toFloat(), bounds.height() * shape.y.toFloat())
        is BetweenPosition -> {
            val source = resolvePoint(shape.start, bounds)
            val target = resolvePoint(shape.end, bounds)
            AbsolutePosition(
                source.x + (target.x - source.x) * random.nextFloat(),
                source.y + (target.y - source.y) * random.nextFloat()
            )
        }
    }

    // Random factor between 0.5 and 1.5
    fun randomScale(scale: Scale): Float = (random.nextFloat() * 2f - 1f) * 0.5f + 1f
}
