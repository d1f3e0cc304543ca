package app.particles

import nl.dionsegijn.konfetti.core.models.Shape

/** Confetti particle shapes (Konfetti). */
object ParticleShape {
    @JvmField
    val DEFAULT: Shape = Shape.Square
}
