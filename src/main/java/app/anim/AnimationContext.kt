package app.anim

/** A dialog view holder on its way out (app.ui.InsetsStub), under the name the dispatching runnable uses. */
typealias AnimationContext = app.ui.InsetsStub
