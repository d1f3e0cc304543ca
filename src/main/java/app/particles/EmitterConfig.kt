package app.particles

/** How long confetti are emitted (ms) and the time between two particles (1/100 gives 100 a second). */
class EmitterConfig {
    var duration: Long = 0L
    var spawnInterval: Float = 0f
}
