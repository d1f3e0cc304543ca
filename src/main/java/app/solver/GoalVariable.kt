package app.solver

/** A layout solver variable with its nine strength levels. */
class GoalVariable {
    val strengthVector = FloatArray(9)
}
