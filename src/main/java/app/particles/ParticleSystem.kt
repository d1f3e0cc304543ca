package app.particles

import nl.dionsegijn.konfetti.core.Party

/** A confetti party ready to start on a KonfettiView. */
class ParticleSystem(val party: Party)
