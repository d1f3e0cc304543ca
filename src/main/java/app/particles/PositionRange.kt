package app.particles

import nl.dionsegijn.konfetti.core.Position

/** Confetti spawn points spread between two positions. */
fun PositionRange(origin: Position.Relative, area: Position.Relative): Position = origin.between(area)
