package randomness

import kotlin.random.Random

/** The shared random source (Kotlin's default Random). */
object RandomSource {
    @JvmField
    val DEFAULT: Random = Random.Default
}
