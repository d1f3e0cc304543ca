package app.ui

/**
 * A dialog view holder on its way out (MultiCallback.fadeOut): [impl] is the MultiTypeHolder whose
 * container fades and is then removed (AnimatorEndListener).
 */
class InsetsStub(@JvmField val impl: Any?) {
    /** The holder under the name the dispatching runnable (kind 20) reads. */
    val holder: Any? get() = impl
}
