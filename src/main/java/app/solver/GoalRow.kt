package app.solver

/** A goal row of the layout solver: the variables it tries to minimise. */
class GoalRow {
    val variables = ArrayList<GoalVariable>()
}
