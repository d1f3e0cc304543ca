package app.particles

import nl.dionsegijn.konfetti.core.models.Size

/** A confetti particle size in dp with its mass and mass variance (Konfetti Size). */
fun ParticleSize(massVariance: Float, sizeInDp: Int, mass: Int): Size = Size(sizeInDp, mass.toFloat(), massVariance)
