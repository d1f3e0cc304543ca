package app.particles

import java.util.concurrent.TimeUnit
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter
import nl.dionsegijn.konfetti.core.models.Shape
import nl.dionsegijn.konfetti.core.models.Size

/** A Konfetti party from sizes, colours, shapes, spawn area and emitter timing. */
fun ParticleConfig(sizes: List<Size>, colors: List<Int>, shapes: List<Shape>, position: Position, emitter: EmitterConfig): Party {
    val config = nl.dionsegijn.konfetti.core.emitter.EmitterConfig(Emitter(emitter.duration, TimeUnit.MILLISECONDS))
    // Konfetti's amountPerMs is the time between two particles, as spawnInterval: 1/100 gives 100 a second.
    config.amountPerMs = emitter.spawnInterval
    return Party(size = sizes, colors = colors, shapes = shapes, position = position, emitter = config)
}
