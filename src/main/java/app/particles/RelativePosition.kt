package app.particles

/** A point given as fractions of the confetti view's width and height. */
typealias RelativePosition = nl.dionsegijn.konfetti.core.Position.Relative
