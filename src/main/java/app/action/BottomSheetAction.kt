package app.action

/** The inputs of one resolve step: a resource value, its barrier, ids and the physical terms. */
class BottomSheetAction {
    var resource: Float = 0f
    var barrier: Float = 0f
    var id: Any? = null
    var target: Any? = null
    var variance: Float = 0f
    var mass: Float = 0f
    var w: Float = 0f
}
